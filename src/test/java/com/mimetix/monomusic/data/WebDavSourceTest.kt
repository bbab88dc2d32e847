/*
 * Tests the app's WebDAV support against a live WebDAV server on loopback. The server's root is a
 * temp folder holding an mp3, a matching .lrc file and a cover png, behind a fixed user and
 * password. Each test registers a source through SettingsManager and then goes through one app
 * entry point: the settings screen's connection test, the repository's sync and its diff against
 * stored rows, cancelling a sync, the lyrics and cover lookup beside a song, Coil image loading,
 * downloading, or the metadata parse stage. WebDAV sources are cleared before each test and the
 * database is reset after it, because the settings object is shared across tests.
 */
package com.mimetix.monomusic.data

import android.app.Application
import android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM
import android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import coil.decode.DataSource
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.mimetix.monomusic.LoopbackServers
import com.mimetix.monomusic.MusicApplication
import com.mimetix.monomusic.RemoteServers
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.db.AppDatabase
import androidx.media3.session.MediaSessionService
import com.mimetix.monomusic.player.AudioVisualizerManager
import com.mimetix.monomusic.player.MusicController
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.state.MediaEffectDelegate
import com.mimetix.monomusic.utils.MusicDownloadManager
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.WebDavSource
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** WebDAV sources against `rclone serve webdav` on loopback, through the app's own entry points. */
@RunWith(RobolectricTestRunner::class)
class WebDavSourceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh temp folder per test instance becomes the server's root, so each path under it maps
     * to the same path under url.
     */
    private val dir: File = Files.createTempDirectory("dav").toFile()
    /**
     * Set in startServer from what LoopbackServers.webDav returns and destroyed in stopServer; it
     * is lateinit because the process does not exist until the server has started.
     */
    private lateinit var server: Process
    /**
     * Songs and images are addressed by appending paths such as album/alpha.mp3 to it, so it has
     * to end in a slash.
     */
    private lateinit var url: String
    /**
     * Only the connection test starts the playback service; in every other test this stays null,
     * which the safe call in stopServer allows for.
     */
    private var playback: PlaybackService? = null
    /**
     * Lazy, so a test that never touches the library never opens the database.
     */
    private val db by lazy { AppDatabase.getDatabase(context) }
    private val repository by lazy { MusicRepository(context, db.songDao(), db) }

    @Before
    fun startServer() {
        // Sources left by an earlier test would otherwise still be listed and would take part in
        // the sync.
        SettingsManager.webDavSources.value.forEach { SettingsManager.removeWebDavSource(it.id) }
        TestLibrary.fixture("alpha.mp3", dir, "album/alpha.mp3")
        // Two timed lines, at 0.5 s and 1.2 s; the lyrics test expects only their text.
        File(dir, "album/alpha.lrc").writeText("[00:00.50]First line\n[00:01.20]Second line\n")
        RemoteServers.png(File(dir, "album/cover.png"))
        // Destructures the server process and its base URL; the credentials given here are the
        // ones addSource uses by default.
        LoopbackServers.webDav(dir, "alice", "secret").let { (process, base) -> server = process; url = base }
    }

    @After
    fun stopServer() {
        server.destroy()
        // Releases the media session, whose id Media3 keeps unique for the whole JVM.
        playback?.onDestroy()
        TestLibrary.resetDatabase()
    }

    /**
     * Registers a source that points at this server; passing a wrong pass or another name builds a
     * source the server refuses.
     */
    private fun addSource(pass: String = "secret", name: String = "NAS") =
        WebDavSource(name = name, url = url, user = "alice", pass = pass).also { SettingsManager.addWebDavSource(it) }

    /**
     * A Song row as a scan of this server would store it: marked remote, its path the full URL,
     * and originSourceId equal to url, the same URL the registered source carries.
     */
    private fun remoteSong(id: Long = 7L) = "${url}album/alpha.mp3".let {
        Song(id, "alpha", "", "", 0L, Uri.parse(it), path = it, isRemote = true, originSourceId = url, originProvider = "WEBDAV")
    }

    @Test
    fun connectionTestFromTheSettingsScreenAcceptsOnlyTheRightPassword() {
        // Started before the view model is built, and kept in playback so that stopServer can
        // release its media session.
        playback = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        val viewModel = LibraryViewModel(context, repository, MusicController(context, AudioVisualizerManager()))
        val results = mutableListOf<Pair<Boolean, String>>()
        // The second call is made only after the first has answered, so results stays in call
        // order.
        viewModel.testWebDavConnection(url, "alice", "secret") { ok, message -> results += ok to message }
        RemoteServers.await { results.size == 1 }
        viewModel.testWebDavConnection(url, "alice", "wrong") { ok, message -> results += ok to message }
        RemoteServers.await { results.size == 2 }
        // The right password yields true with the success message; the wrong one yields false,
        // with the server's HTTP 401 in the message.
        assertEquals(listOf(true to "连接成功", false to "连接失败: HTTP 401"), results)
    }

    @Test
    fun syncScansDiffsAndReportsItsProgressAndResult() = runBlocking {
        addSource()
        // A row a former scan stored under this source, no longer on the server: the diff drops it.
        db.songDao().insertSongs(listOf(remoteSong().copy(path = "${url}gone.mp3").toEntity()))
        val loading = mutableListOf<Boolean>()
        val errors = mutableListOf<String>()
        // loading receives true at the start of the run and false at the end; errors collects any
        // message the sync reports.
        repository.loadRemoteMusic({ loading += it }, { errors += it }, CoroutineScope(Dispatchers.IO))
        assertEquals(listOf(true, false), loading)
        assertEquals(emptyList<String>(), errors)
        // The stale row is gone, and metadata progress is back to null after the run.
        assertEquals(emptyList<Song>(), repository.getAllSongsOnce())
        assertEquals(null, repository.metadataSyncProgress.value)

        // A source refusing the password fails after its retries, and the sync says which one.
        SettingsManager.removeWebDavSource(SettingsManager.webDavSources.value.single().id)
        addSource(pass = "wrong", name = "Locked")
        // Only the source URL is passed, yet the failure names the source, Locked.
        val result = repository.syncRemoteMusic(listOf(url))
        assertEquals("部分源同步失败: Locked", result.exceptionOrNull()?.message)
    }

    @Test
    fun aSyncCancelledMidwayLetsTheNextOneRun() = runBlocking {
        // A server that holds its answer until released, so the sync is cancelled while it waits.
        val requested = CountDownLatch(1)
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system pick a free port. The handler counts down requested before it
        // blocks, so the test knows the sync is inside the request.
        slow.createContext("/") { ex -> requested.countDown(); release.await(20, TimeUnit.SECONDS); ex.sendResponseHeaders(500, -1); ex.close() }
        slow.start()
        try {
            val source = WebDavSource(name = "Slow", url = "http://127.0.0.1:${slow.address.port}/", user = "alice", pass = "secret")
            SettingsManager.addWebDavSource(source)
            val loading = mutableListOf<Boolean>()
            val sync = launch(Dispatchers.IO) { repository.loadRemoteMusic({ loading += it }, {}, CoroutineScope(Dispatchers.IO)) }
            assertTrue(requested.await(20, TimeUnit.SECONDS))
            // Cancelled while the request is still pending; releasing afterwards lets the handler
            // thread answer and finish.
            sync.cancel()
            release.countDown()
            sync.join()
            // With the slow source removed, the second run has nothing to wait on.
            SettingsManager.removeWebDavSource(source.id)
            repository.loadRemoteMusic({ loading += it }, {}, CoroutineScope(Dispatchers.IO))
            // The cancelled run still reported its false, and the second run reported its own true
            // and false, so cancelling left nothing behind that blocks the next sync.
            assertEquals(listOf(true, false, true, false), loading)
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun lyricsAndCoverBesideTheSongComeWithTheSourceCredentials() = runBlocking {
        addSource()
        val song = remoteSong()
        // The row has to exist so that the cover found beside the song can be stored on it.
        db.songDao().insertSongs(listOf(song.toEntity()))
        val updates = mutableListOf<Song>()
        // With a SupervisorJob, one failing child does not cancel its siblings in this scope.
        val delegate = MediaEffectDelegate(context, CoroutineScope(SupervisorJob() + Dispatchers.Main), repository)
        // The callback receives the song once it has been updated with its cover.
        delegate.updateMediaEffects(song, SettingsManager.ThemeMode.DARK, false) { updates += it }
        RemoteServers.await(message = "lyrics and cover") { delegate.lyrics.value.isNotEmpty() && updates.isNotEmpty() }
        // Only the text of each line is kept; the timestamps are parsed off.
        assertEquals(listOf("First line", "Second line"), delegate.lyrics.value.map { it.content })
        // customCoverUri holds a local file path, and that file's bytes must equal the png served
        // next to the mp3.
        val cover = File(updates.single().customCoverUri!!)
        assertArrayEquals(File(dir, "album/cover.png").readBytes(), cover.readBytes())
        // Waited on separately, because the row may be updated after the callback has already run.
        RemoteServers.await(message = "cover stored") { runBlocking { repository.getSongById(song.id)?.customCoverUri } == cover.path }
    }

    @Test
    fun imageLoaderFetchesServerImagesWithTheSourceCredentials() {
        addSource()
        // The application's own loader, so the request goes through the same setup the app uses.
        val loader = (context as MusicApplication).newImageLoader()
        var result: ImageResult? = null
        CoroutineScope(Dispatchers.IO).launch {
            // The request carries only the server URL, with no headers added by the test.
            result = loader.execute(ImageRequest.Builder(context).data("${url}album/cover.png").build())
        }
        RemoteServers.await(message = "image") { result != null }
        // NETWORK means the image was fetched from the server and not from a memory or disk cache;
        // an error result casts to null and fails the check.
        assertEquals(DataSource.NETWORK, (result as? SuccessResult)?.dataSource)
    }

    @Test
    fun downloadSavesTheRemoteFileToAppStorage() = runBlocking {
        addSource()
        val song = remoteSong()
        db.songDao().insertSongs(listOf(song.toEntity()))
        // downloadSong must report success here.
        assertTrue(MusicDownloadManager.downloadSong(context, song))
        // After the download, the song's row points to a file under the app's external files
        // folder, and that file holds the same bytes as the served mp3.
        val local = File(repository.getSongById(song.id)!!.path!!)
        assertTrue(local.path, local.path.startsWith(context.getExternalFilesDir(null)!!.path))
        assertArrayEquals(File(dir, "album/alpha.mp3").readBytes(), local.readBytes())
    }

    @Test
    fun parseStageWritesTheTagsTheRetrieverReadsIntoTheLibrary() = runBlocking {
        addSource()
        val song = remoteSong()
        db.songDao().insertSongs(listOf(song.toEntity()))
        // Robolectric has no media decoder: its retriever answers with the tags registered for the URL.
        mapOf(METADATA_KEY_TITLE to "Alpha", METADATA_KEY_ARTIST to "Ann", METADATA_KEY_ALBUM to "First", METADATA_KEY_DURATION to "2000")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(song.path!!, key, value) }
        // Parsing runs in the given scope; the test then polls the database for metadataVersion 1
        // as the sign that the row was written.
        repository.webDavDataSource.startDeepParsing(listOf(song.id), CoroutineScope(Dispatchers.IO))
        RemoteServers.await(message = "parsed song") { runBlocking { repository.getSongById(song.id)!!.metadataVersion == 1 } }
        // The duration tag, the string 2000, comes back as the Long 2000.
        assertEquals(listOf("Alpha", "Ann", "First", 2000L), repository.getSongById(song.id)!!.let { listOf(it.title, it.artist, it.album, it.duration) })
        // Waited on as well, because progress may clear after the row is written.
        RemoteServers.await(message = "progress cleared") { repository.metadataSyncProgress.value == null }
    }
}
