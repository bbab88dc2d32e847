/*
 * Runs a supysonic server as a child process over a temporary music folder, then checks Subsonic
 * sources through the app's settings, sync, playback and lyrics code. Each test gets a fresh
 * server whose library has two songs, a cover and a lyrics file. Through the server's own API,
 * Alpha is starred and a playlist Mix is made holding Beta then Alpha. Tests add the source
 * through SettingsManager, then either ping it, sync it with the repository's sync methods, or let
 * a MusicViewModel start the sync. After each test the server process is destroyed, the playback
 * service released and the database singleton reset.
 */
package com.mimetix.monomusic.data

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.RemoteServers
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import androidx.media3.session.MediaSessionService
import com.mimetix.monomusic.player.AudioVisualizerManager
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.screens.SubsonicPingTest
import com.mimetix.monomusic.ui.state.MediaEffectDelegate
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Subsonic sources against Debian's supysonic on loopback, through the app's own entry points. */
@RunWith(RobolectricTestRunner::class)
class SubsonicSourceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val music: File = Files.createTempDirectory("subsonic").toFile()
    private lateinit var server: Process
    private lateinit var url: String
    private var playback: PlaybackService? = null
    /**
     * Lazy, so the database opens only in tests that use it, after the server is up.
     */
    private val db by lazy { AppDatabase.getDatabase(context) }
    private val repository by lazy { MusicRepository(context, db.songDao(), db) }

    @Before
    fun startServer() {
        // Removes every stored Subsonic source first, so a test sees only the sources it adds.
        SettingsManager.subsonicSources.value.forEach { SettingsManager.removeSubsonicSource(it.id) }
        TestLibrary.fixture("alpha.mp3", music)
        TestLibrary.fixture("beta.flac", music)
        RemoteServers.png(File(music, "cover.png"))
        // supysonic serves lyrics from the tags or from a .txt beside the file.
        File(music, "alpha.txt").writeText("[00:00.50]Ann sings\n[00:01.20]the end\n")
        RemoteServers.supysonic(music, "alice", "secret").let { (process, base) -> server = process; url = base }
        // An empty query with songCount 10 lists this two-song library; the title-to-id map feeds
        // the star and playlist calls.
        val ids = JSONObject(RemoteServers.api(url, "alice", "secret", "search3", "query" to "", "songCount" to "10"))
            .getJSONObject("subsonic-response").getJSONObject("searchResult3").getJSONArray("song")
            .let { songs -> (0 until songs.length()).associate { songs.getJSONObject(it).run { getString("title") to getString("id") } } }
        RemoteServers.api(url, "alice", "secret", "star", "id" to ids.getValue("Alpha"))
        // Beta is given before Alpha, so the synced playlist's order can be checked.
        RemoteServers.api(url, "alice", "secret", "createPlaylist", "name" to "Mix", "songId" to ids.getValue("Beta"), "songId" to ids.getValue("Alpha"))
    }

    @After
    fun stopServer() {
        server.destroy()
        // Releases the media session, whose id Media3 keeps unique for the whole JVM.
        playback?.onDestroy()
        TestLibrary.resetDatabase()
    }

    private fun addSource(pass: String = "secret") =
        SubsonicSource(name = "Supysonic", url = url, user = "alice", pass = pass).also { SettingsManager.addSubsonicSource(it) }

    /**
     * Returns the status, content type and body bytes; use closes the response.
     */
    private fun get(link: String) = WebDavManager.sharedClient.newCall(Request.Builder().url(link).build()).execute()
        .use { Triple(it.code, it.header("Content-Type"), it.body!!.bytes()) }

    @Test
    fun pingFromTheSettingsScreenAcceptsOnlyTheRightPassword() = runBlocking {
        val testing = mutableStateOf(true)
        // run() is expected to clear testing and report through a toast, whose success text names
        // the server type.
        SubsonicPingTest(SubsonicManager.getService(addSource()), testing, context).run()
        assertEquals("连接成功: Legacy Subsonic", ShadowToast.getTextOfLatestToast())
        assertFalse(testing.value)
        SubsonicPingTest(SubsonicManager.getService(addSource(pass = "wrong")), testing, context).run()
        // With the wrong password, the toast carries the server's error message.
        assertEquals("连接失败: Wrong username or password.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEditedSourceIsTestedWithItsNewPassword() = runBlocking {
        val testing = mutableStateOf(true)
        val source = addSource(pass = "wrong")
        SubsonicPingTest(SubsonicManager.getService(source), testing, context).run()
        assertEquals("连接失败: Wrong username or password.", ShadowToast.getTextOfLatestToast())
        SettingsManager.updateSubsonicSource(source.copy(pass = "secret"))
        // The service is obtained again from the source as now stored, so the ping uses the
        // updated password.
        SubsonicPingTest(SubsonicManager.getService(SettingsManager.subsonicSources.value.single()), testing, context).run()
        assertEquals("连接成功: Legacy Subsonic", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addingASourceSyncsSongsFavouritesPlaylistsAndCovers() = runBlocking {
        addSource()
        // Starts the playback service through a binding, and stopServer releases it.
        playback = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        // The view model is not kept: creating it is what starts syncing the new source, and the
        // poll below waits for the outcome.
        MusicViewModel(context, repository, MusicController(context, AudioVisualizerManager()))
        // Polls with a limit of 60 until a playlist exists and both songs are stored.
        RemoteServers.await(60, "synced playlist") {
            runBlocking { repository.getAllPlaylistsFlow().first().isNotEmpty() && repository.getAllSongsOnce().size == 2 }
        }
        val songs = repository.getAllSongsOnce().associateBy { it.title }
        assertEquals(listOf("Ann", "First", "MP3"), songs.getValue("Alpha").let { listOf(it.artist, it.album, it.format) })
        assertEquals(listOf("Bob", "Second", "FLAC"), songs.getValue("Beta").let { listOf(it.artist, it.album, it.format) })
        // Only Alpha was starred on the server.
        assertEquals(listOf(true, false), listOf(songs.getValue("Alpha").isFavorite, songs.getValue("Beta").isFavorite))
        val playlist = repository.getAllPlaylistsFlow().first().single()
        assertEquals("Mix", playlist.name)
        // The playlist keeps the server's order, Beta then Alpha.
        assertEquals(listOf("Beta", "Alpha"), repository.getSongsInPlaylistFlow(playlist.id).first().map { it.title })

        // The cover URL and the stream path are fetched with the app's shared client, and the
        // bytes must equal the files in the music folder, so neither is re-encoded on the way.
        val (coverCode, coverType, cover) = get(songs.getValue("Alpha").albumArtUri.toString())
        assertEquals(200 to "image/png", coverCode to coverType)
        assertArrayEquals(File(music, "cover.png").readBytes(), cover)
        val (streamCode, streamType, audio) = get(songs.getValue("Beta").path!!)
        assertEquals(200 to "audio/flac", streamCode to streamType)
        assertArrayEquals(File(music, "beta.flac").readBytes(), audio)
    }

    @Test
    fun syncByAlbumsAndByArtistsReportTheirProgress() = runBlocking {
        addSource()
        val albums = mutableListOf<Triple<Int, Int, Boolean>>()
        repository.syncSubsonicByAlbums({ a, s, done -> albums += Triple(a, s, done) })
        // The last report from album sync is 2 albums, 2 songs, done.
        assertEquals(Triple(2, 2, true), albums.last())
        val artists = mutableListOf<List<Any>>()
        repository.syncSubsonicByArtists { artist, album, song, done -> artists += listOf(artist, album, song, done) }
        // Artist sync ends at 2 artists, 2 albums, 2 songs, done.
        assertEquals(listOf(2, 2, 2, true), artists.last())
        assertEquals(setOf("Ann" to "First", "Bob" to "Second"), repository.getAllSongsOnce().map { it.artist to it.album }.toSet())
    }

    @Test
    fun lyricsOfASubsonicSongComeFromTheServer() = runBlocking {
        addSource()
        repository.syncSubsonicAllSongs({ _, _, _ -> })
        val alpha = repository.getAllSongsOnce().single { it.title == "Alpha" }
        // A Main-dispatcher scope for the delegate, which publishes lyrics into its lyrics state.
        val delegate = MediaEffectDelegate(context, CoroutineScope(SupervisorJob() + Dispatchers.Main), repository)
        delegate.updateMediaEffects(alpha, SettingsManager.ThemeMode.DARK, false) {}
        RemoteServers.await(message = "lyrics") { delegate.lyrics.value.isNotEmpty() }
        // The times come from alpha.txt: [00:00.50] is 500 ms and [00:01.20] is 1200 ms.
        assertEquals(listOf(500L to "Ann sings", 1200L to "the end"), delegate.lyrics.value.map { it.time to it.content })
    }
}
