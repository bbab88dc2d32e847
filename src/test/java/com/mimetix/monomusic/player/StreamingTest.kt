/*
 * Serves WAV files from a local HTTP server and plays them as remote songs stored the way a
 * Subsonic sync would leave them. The first test checks that the playing song's bytes land in the
 * media cache, and that the next song is downloaded to app storage with its database path switched
 * to the local file. The second test holds a download halfway through: the row keeps its remote
 * path until the file is complete, and a second download of the same song in the meantime changes
 * nothing. The server field lets stopServer stop whichever server a test started.
 */
package com.mimetix.monomusic.player

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.PlayerHarness
import com.mimetix.monomusic.PlayerTest
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.data.toEntity
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.utils.MusicDownloadManager
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.SubsonicSource
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Songs of a remote source stream through the media cache, and the next ones get downloaded ahead. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class StreamingTest : PlayerTest() {
    /**
     * Kept in a field so the After method can stop the server even when the test fails.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun remoteSongStreamsThroughTheCacheAndTheNextIsDownloaded() {
        val served = Files.createTempDirectory("served").toFile()
        val wavs = PlayerHarness.wavs(served, "a", "b", seconds = 3.0)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        // Maps the request path onto the served folder: /a.wav serves a.wav, and anything that is
        // not a file gets 404.
        http.createContext("/") { ex ->
            val file = File(served, ex.requestURI.path.removePrefix("/"))
            if (!file.isFile) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, file.length()); file.inputStream().use { it.copyTo(ex.responseBody) } }
            ex.close()
        }
        http.start()
        val base = "http://127.0.0.1:${http.address.port}/"
        // The library as a sync of an enabled (Subsonic) source left it: two remote songs; auto cache on.
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsManager.init(app)
        SettingsManager.addSubsonicSource(SubsonicSource(name = "home", url = base, user = "u", pass = "p"))
        SettingsManager.setSubsonicEnabled(true)
        SettingsManager.setAutoCacheEnabled(true)
        // Ids 9001 and 9002, each pointing at its own URL on the server.
        val (a, b) = wavs.mapIndexed { i, f ->
            Song(id = 9001L + i, title = f.nameWithoutExtension, artist = "Ann", album = "Net", duration = 3000, format = "wav",
                contentUri = Uri.parse(base + f.name), path = base + f.name, isRemote = true, originSourceId = base, originProvider = "SUBSONIC")
        }
        val dao = AppDatabase.getDatabase(app).songDao()
        // The rows have to exist before playback, because the download ahead updates b's row.
        runBlocking { dao.insertSongs(listOf(a.toEntity(), b.toEntity())) }
        val h = PlayerHarness(Files.createTempDirectory("music").toFile()).also { harness = it }

        h.music.playSong(a, listOf(a, b))
        h.waitUntil("a streams") { h.current() == "a" && h.player.isPlaying && h.player.currentPosition > 500 }
        val cacheDir = File(app.cacheDir, "media_cache")
        // A cache file holding exactly a's bytes shows that a was read through the cache in full.
        h.waitUntil("a's bytes in the media cache") { cacheDir.walk().any { it.name.endsWith(".exo") && it.readBytes().contentEquals(wavs[0].readBytes()) } }

        // Downloads are named by song id, with the file's extension.
        val download = File(app.getExternalFilesDir(null), "downloads/${b.id}.wav")
        // Counts as done only once the whole file is there and b's row points to it.
        h.waitUntil("b downloaded ahead") { download.isFile && download.readBytes().contentEquals(wavs[1].readBytes()) && runBlocking { dao.getSongById(b.id) }?.path == download.path }
        assertEquals(listOf("a", "b"), h.queue())
        // The song being streamed is not downloaded.
        assertEquals(false, File(app.getExternalFilesDir(null), "downloads/${a.id}.wav").exists())
    }

    @Test
    fun aDownloadIsRecordedOnlyOnceItsFileIsWhole() {
        val bytes = ByteArray(64_000) { it.toByte() }
        val halfSent = CountDownLatch(1)
        val release = CountDownLatch(1)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        http.createContext("/stream") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes, 0, bytes.size / 2); ex.responseBody.flush()
            halfSent.countDown()
            // Holds back the rest, for at most 20 s, until the test releases it.
            release.await(20, TimeUnit.SECONDS)
            ex.responseBody.write(bytes, bytes.size / 2, bytes.size / 2)
            ex.close()
        }
        http.start()
        // A stream URL whose last segment has no extension and which ends in a query.
        val url = "http://127.0.0.1:${http.address.port}/stream?id=7"
        val app = ApplicationProvider.getApplicationContext<Application>()
        val song = Song(id = 9101L, title = "s", artist = "", album = "", duration = 0, contentUri = Uri.parse(url), path = url, isRemote = true)
        val dao = AppDatabase.getDatabase(app).songDao()
        runBlocking { dao.insertSongs(listOf(song.toEntity())) }

        var first: Boolean? = null
        // Runs on its own thread, so the test can act while the download is blocked mid-file;
        // first records its result.
        val download = thread { first = runBlocking { MusicDownloadManager.downloadSong(app, song) } }
        assertTrue(halfSent.await(20, TimeUnit.SECONDS))
        // Gives the first download time to write the half it has received.
        Thread.sleep(300)
        // A second call while the first is still writing leaves the song on its remote path.
        runBlocking { MusicDownloadManager.downloadSong(app, song) }
        // The row still holds the remote URL: neither the partial file nor the second call changed
        // it.
        assertEquals(url, runBlocking { dao.getSongById(song.id) }?.path)
        release.countDown()
        download.join(20_000)
        assertEquals(true, first)
        // The URL's last segment has no extension, and the file is saved as .mp3.
        val local = File(app.getExternalFilesDir(null), "downloads/${song.id}.mp3")
        assertArrayEquals(bytes, local.readBytes())
        // Only now, with every byte written, does the row point to the local file.
        assertEquals(local.path, runBlocking { dao.getSongById(song.id) }?.path)
    }
}
