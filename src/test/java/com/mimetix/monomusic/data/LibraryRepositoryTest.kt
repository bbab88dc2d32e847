/*
 * Exercises MusicRepository on the real Room database that AppDatabase.getDatabase returns, under
 * Robolectric with a bare Application. Rows come either from a scan of temporary WAV files
 * registered with FolderMediaStore or from SongEntity rows inserted straight into the DAO. Reads
 * go through the same paging source the screens use, loading one refresh page and keeping only
 * titles, so each assertion is about which songs appear and in what order. The database singleton
 * is reset after every test, and the migration test relies on that by writing a version 18 file
 * before its first getDatabase call.
 */
package com.mimetix.monomusic.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.paging.PagingSource
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.db.SongEntity
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.utils.PinyinUtils
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library's database rules, driven through MusicRepository as the Library screen's view models call it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = TestLibrary.resetDatabase()

    private fun repository() = AppDatabase.getDatabase(context).let { MusicRepository(context, it.songDao(), it) }

    /**
     * Fills every non-null column with fixed values, so a test names only what it checks. The
     * format is the upper-cased extension ("cello.mp3" gives "MP3"). Remote rows get the same
     * origin that titles passes as enabled. The pinyin columns are built the way sort keys are
     * built.
     */
    private fun entity(id: Long, title: String, artist: String, album: String, path: String, date: Long,
                       quality: String = "STANDARD", favorite: Boolean = false, blacklisted: Boolean = false,
                       remote: Boolean = false) = SongEntity(
        id = id, title = title, artist = artist, album = album, duration = 2000, path = path, contentUri = "file://$path",
        albumArtUri = null, isFavorite = favorite, isBlacklisted = blacklisted, dateModified = date, quality = quality,
        size = 1, bitrate = 128, sampleRate = 44100, bitDepth = 16, format = path.substringAfterLast('.').uppercase(),
        fileSize = 1, isRemote = remote, originSourceId = if (remote) "http://127.0.0.1:1/dav/" else null,
        titlePinyin = PinyinUtils.getPinyinForSort(title), artistPinyin = PinyinUtils.getPinyinForSort(artist)
    )

    private suspend fun MusicRepository.titles(
        filter: SongFilter, query: String = "", sort: SortOption = SortOption.TITLE, folder: String? = null,
        artist: String? = null, album: String? = null, remote: Boolean = false
    ): List<String> {
        // Passes as enabled the one remote origin that entity gives remote rows, so remote = true
        // can show them.
        val source = getSongsPaging(filter, query, sort, folder, artist, album, remote, listOf("http://127.0.0.1:1/dav/"))
        // Loads a single refresh page of up to 50 rows with no placeholders; the cast fails loudly
        // if the source returns an error instead of a page.
        val page = source.load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page
        return page.data.map { it.toSong().title }
    }

    @Test
    fun rescanKeepsFavouriteBlacklistAndCustomFieldsOfChangedFiles() = runBlocking {
        val dir = Files.createTempDirectory("music").toFile()
        // Each 1.5 s WAV holds 66,150 frames, or 44 + 132,300 = 132,344 bytes, above both the 1000
        // duration floor and the 10,000 size floor set below.
        val gamma = TestLibrary.wav(File(dir, "gamma.wav"), 1.5)
        val delta = TestLibrary.wav(File(dir, "delta.wav"), 1.5)
        FolderMediaStore.register(dir)
        SettingsManager.init(context)
        SettingsManager.setMinScanDuration(1000)
        SettingsManager.setMinScanSize(10_000)
        val repository = repository()
        repository.loadLocalMusic {}
        val first = repository.getAllSongsOnce().associateBy { it.title }
        val g = first.getValue("gamma")
        val d = first.getValue("delta")
        // User state that must survive the files changing: a favourite, custom title, artist,
        // album and lyrics, and a blacklist entry.
        repository.updateFavoriteStatus(g.id, true)
        repository.updateSongMetadata(g, "Gamma Ray", "Gina", "Waves", null, "[00:01.00]la")
        repository.updateBlacklistStatus(listOf(d.id), true)

        // Both files change (size and time), so the rescan rewrites their rows from the media store.
        TestLibrary.wav(gamma, 2.5).setLastModified(gamma.lastModified() + 60_000)
        TestLibrary.wav(delta, 2.5).setLastModified(delta.lastModified() + 60_000)
        // The rewritten files are 2.5 s long (220,544 bytes) and 60 s newer, so this scan treats
        // both as changed.
        repository.loadLocalMusic {}

        val second = repository.getAllSongsOnce().associateBy { it.id }
        // The ids are unchanged, so changed files update their rows in place instead of being
        // dropped and re-added.
        assertEquals(setOf(g.id, d.id), second.keys)
        second.getValue(g.id).let {
            // The duration comes from the new file (2500 ms), while the fields the user edited
            // keep their values.
            assertTrue(it.duration > 2400)
            assertEquals(listOf("Gamma Ray", "Gina", "Waves", "[00:01.00]la", "true"),
                listOf(it.title, it.artist, it.album, it.customLyrics, it.isFavorite.toString()))
        }
        assertTrue(second.getValue(d.id).isBlacklisted)
        // Only the edited title is listed: the blacklisted delta is left out of ALL, and the
        // custom title replaces "gamma".
        assertEquals(listOf("Gamma Ray"), repository.titles(SongFilter.ALL))
    }

    @Test
    fun pagingFiltersSortsSearchesAndDrillsDown() = runBlocking {
        val repository = repository()
        // Each filter below keeps a different subset of these rows: Cello is the favourite, alpha
        // is lossless, Bravo sits one folder deeper, Delta is remote and Echo is blacklisted. The
        // dates 100 to 500 fix the DATE_ADDED order.
        AppDatabase.getDatabase(context).songDao().insertSongsIgnore(listOf(
            entity(1, "Cello", "Ann", "First", "/m/one/cello.mp3", 300, favorite = true),
            entity(2, "alpha", "Bob", "Second", "/m/two/alpha.flac", 100, quality = "LOSSLESS"),
            entity(3, "Bravo", "Ann", "First", "/m/one/sub/bravo.mp3", 200),
            entity(4, "Delta", "Bob", "Second", "/dav/delta.mp3", 400, remote = true),
            entity(5, "Echo", "Ann", "First", "/m/one/echo.mp3", 500, blacklisted = true)
        ))

        // Echo shows in none of these listings because it is blacklisted, and Delta shows only
        // with remote = true; the titles sort without regard to case.
        assertEquals(listOf("alpha", "Bravo", "Cello"), repository.titles(SongFilter.ALL))
        // Newest date first: Delta 400, Cello 300, Bravo 200, alpha 100, with Echo's 500 absent.
        assertEquals(listOf("Delta", "Cello", "Bravo", "alpha"), repository.titles(SongFilter.ALL, sort = SortOption.DATE_ADDED, remote = true))
        assertEquals(listOf("Cello", "Bravo", "alpha"), repository.titles(SongFilter.ALL, sort = SortOption.DATE_ADDED))
        // Ann's songs precede Bob's, and within Ann Cello comes before Bravo, so ties within an
        // artist are not put in title order.
        assertEquals(listOf("Cello", "Bravo", "alpha"), repository.titles(SongFilter.ALL, sort = SortOption.ARTIST))
        // LOCAL drops Delta even with remote sources enabled; CLOUD keeps only it.
        assertEquals(listOf("alpha", "Bravo", "Cello"), repository.titles(SongFilter.LOCAL, remote = true))
        assertEquals(listOf("Delta"), repository.titles(SongFilter.CLOUD, remote = true))
        assertEquals(listOf("Cello"), repository.titles(SongFilter.FAVORITE))
        assertEquals(listOf("alpha"), repository.titles(SongFilter.HIGH_QUALITY))
        assertEquals(listOf("Bravo"), repository.titles(SongFilter.ALL, query = "bra"))
        // The query also matches albums without regard to case: "second" finds both songs on album
        // Second, and Delta is included because remote is true.
        assertEquals(listOf("alpha", "Delta"), repository.titles(SongFilter.ALL, query = "second", remote = true))
        // The folder filter is not recursive: Bravo in /m/one/sub is left out, and Echo stays
        // hidden.
        assertEquals(listOf("Cello"), repository.titles(SongFilter.FOLDER, folder = "/m/one"))
        assertEquals(listOf("Bravo", "Cello"), repository.titles(SongFilter.ARTIST, artist = "Ann"))
        assertEquals(listOf("alpha"), repository.titles(SongFilter.ALBUM, album = "Second"))

        // Folders, artists and albums list what the drill-downs open.
        assertEquals(listOf("one", "sub", "two"), repository.getAllFolders().map { it.name })
        // Ann counts 2 (Cello and Bravo, without the blacklisted Echo), and Bob counts 2 (alpha
        // and the remote Delta, counted here though no remote flag is passed).
        val artists = repository.getArtistsPaging(SortOption.TITLE, "").load(PagingSource.LoadParams.Refresh(null, 60, false))
        assertEquals(listOf("Ann" to 2, "Bob" to 2), (artists as PagingSource.LoadResult.Page).data.map { it.artist to it.songCount })
        val albums = repository.getAlbumsPaging(SortOption.TITLE, "sec").load(PagingSource.LoadParams.Refresh(null, 60, false))
        assertEquals(listOf("Second"), (albums as PagingSource.LoadResult.Page).data.map { it.album })
        // The blacklisted Echo is absent from the album's songs, and Cello precedes Bravo.
        assertEquals(listOf("Cello", "Bravo"), repository.getSongsInAlbum("First").map { it.title })

        // Edited artist, title and album move the song to where the user put it.
        repository.updateSongMetadata(repository.getSongById(2)!!, "Zulu", "Ann", "First", null, null)
        // The edit moves alpha into Ann's list under its new title, last because its date is still
        // 100. The search then finds the new title, and album Second keeps only Delta, which stays
        // hidden without remote.
        assertEquals(listOf("Cello", "Bravo", "Zulu"), repository.titles(SongFilter.ARTIST, artist = "Ann", sort = SortOption.DATE_ADDED))
        assertEquals(listOf("Zulu"), repository.titles(SongFilter.ALL, query = "zu"))
        assertEquals(emptyList<String>(), repository.titles(SongFilter.ALBUM, album = "Second"))
    }

    @Test
    fun playlistsAreCreatedFilledRenamedAndDeleted() = runBlocking {
        val repository = repository()
        AppDatabase.getDatabase(context).songDao().insertSongsIgnore(listOf(
            entity(1, "Cello", "Ann", "First", "/m/one/cello.mp3", 300),
            entity(2, "alpha", "Bob", "Second", "/m/two/alpha.flac", 100)
        ))
        val mix = repository.createPlaylist("Mix")
        val other = repository.createPlaylist("Other")
        // Song 2 is added again below; titles are compared as sets, so this checks membership, not
        // how a repeat is stored.
        repository.addSongsToPlaylist(mix, listOf(2, 1))
        repository.addSongToPlaylist(mix, 2)
        repository.addSongToPlaylist(other, 1)
        repository.renamePlaylist(mix, "Road Mix")

        assertEquals(setOf("Road Mix", "Other"), repository.getAllPlaylistsFlow().first().map { it.name }.toSet())
        assertEquals(setOf("alpha", "Cello"), repository.getSongsInPlaylistFlow(mix).first().map { it.title }.toSet())
        // Deleting one playlist empties its song list and leaves the other playlist and its songs
        // alone.
        repository.deletePlaylist(mix)
        assertEquals(listOf("Other"), repository.getAllPlaylistsFlow().first().map { it.name })
        assertEquals(emptyList<Song>(), repository.getSongsInPlaylistFlow(mix).first())
        assertEquals(listOf("Cello"), repository.getSongsInPlaylistFlow(other).first().map { it.title })
    }

    @Test
    fun version18DatabaseMigratesTo20KeepingSongs() = runBlocking {
        // The path Room opens for this database; mkdirs lets the file be created here first.
        val file = context.getDatabasePath("mono_music_db").apply { parentFile!!.mkdirs() }
        // Builds the version 18 schema by hand, so Room has to migrate the file when it opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `songs` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `duration` INTEGER NOT NULL, `path` TEXT NOT NULL, `contentUri` TEXT NOT NULL, `albumArtUri` TEXT, `isFavorite` INTEGER NOT NULL, `isAvailable` INTEGER NOT NULL, `isBlacklisted` INTEGER NOT NULL, `lyricOffset` INTEGER NOT NULL, `lastPlayedTime` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `quality` TEXT NOT NULL, `size` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL, `bitDepth` INTEGER NOT NULL, `format` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `customTitle` TEXT, `customArtist` TEXT, `customAlbum` TEXT, `customCoverUri` TEXT, `customLyrics` TEXT, `metadataVersion` INTEGER NOT NULL, `isWebDav` INTEGER NOT NULL, `paletteColors` TEXT, `generatedColor` INTEGER NOT NULL, `qualityTag` TEXT, `qualityDetail` TEXT, `titlePinyin` TEXT, `artistPinyin` TEXT, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `remoteId` TEXT, `originProvider` TEXT, `originSourceId` TEXT, `owner` TEXT, `isPublic` INTEGER NOT NULL, `songCount` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `coverArt` TEXT, `description` TEXT)")
            db.execSQL("CREATE TABLE `playlist_song_cross_ref` (`playlistId` INTEGER NOT NULL, `songId` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `songId`))")
            // One template for both rows, whose five placeholders are id, title, path, isFavorite
            // and isWebDav.
            val row = "?, ?, 'Ann', 'First', 2000, ?, 'file:///x', NULL, ?, 1, 0, 0, 0, 100, 'STANDARD', 1, 128, 44100, 16, 'MP3', 1, NULL, NULL, NULL, NULL, NULL, 0, ?, NULL, 0, NULL, NULL, 'x', 'ann'"
            db.execSQL("INSERT INTO songs VALUES ($row)", arrayOf<Any>(1, "Local", "/m/local.mp3", 1, 0))
            db.execSQL("INSERT INTO songs VALUES ($row)", arrayOf<Any>(2, "Remote", "http://127.0.0.1:1/dav/remote.mp3", 0, 1))
            // use closes the file before Room opens it.
            db.version = 18
        }

        // This is the first getDatabase since the reset, so it opens the hand-made file and
        // migrates it.
        val songs = AppDatabase.getDatabase(context).songDao().getAllSongsOnce().associateBy { it.title }
        assertEquals(setOf("Local", "Remote"), songs.keys)
        assertEquals(listOf(false, null, true), songs.getValue("Local").let { listOf(it.isRemote, it.originProvider, it.isFavorite) })
        // The row flagged isWebDav, with an http path, comes out remote with provider WEBDAV and
        // no origin source.
        assertEquals(listOf(true, "WEBDAV", null), songs.getValue("Remote").let { listOf(it.isRemote, it.originProvider, it.originSourceId) })
    }
}
