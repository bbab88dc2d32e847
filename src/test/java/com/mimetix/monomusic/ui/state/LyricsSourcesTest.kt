/*
 * Checks which lyrics source wins for a song and how loaded lyrics track the current song, by
 * calling MediaEffectDelegate directly on hand-built Song objects. Each Song points at a real file
 * in a temporary folder, and that file is built or tagged here. lyricsOf starts a load through
 * updateMediaEffects and then runs the main looper until the delegate reports that song's id as
 * loaded. The delegate's coroutines run on Dispatchers.Main, so nothing loads unless that looper
 * is idled.
 */
package com.mimetix.monomusic.ui.state

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.TestLibrary
import com.mimetix.monomusic.data.LyricLine
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.utils.SettingsManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Where the player's lyrics come from: MediaEffectDelegate as PlayerViewModel drives it for the current song. */
@RunWith(RobolectricTestRunner::class)
class LyricsSourcesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dir = Files.createTempDirectory("lyrics").toFile()
    /**
     * Under Robolectric, Dispatchers.Main runs on the main looper, so the delegate's work here
     * only advances when lyricsOf idles that looper; SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The repository sits on the test database, which tearDown resets after each test.
     */
    private val delegate = AppDatabase.getDatabase(app).let { MediaEffectDelegate(app, scope, MusicRepository(app, it.songDao(), it)) }

    @After
    fun tearDown() {
        scope.cancel()
        TestLibrary.resetDatabase()
        dir.deleteRecursively()
    }

    /**
     * Every song() call takes a fresh id, so calling it twice for one file gives two songs to the
     * delegate; copy() keeps the id and so counts as the same song.
     */
    private var nextId = 1L
    private fun song(file: File, title: String = file.nameWithoutExtension, artist: String = "Ann", custom: String? = null, offset: Long = 0) =
        Song(nextId++, title, artist, "First", 2000, Uri.fromFile(file), path = file.path, customLyrics = custom, lyricOffset = offset)

    /**
     * Returns whatever lyrics hold once the song's id is marked loaded, or after 10 s if it never
     * is; a timeout does not fail here, it surfaces only through the caller's assertion.
     */
    private fun lyricsOf(song: Song): List<LyricLine> {
        delegate.updateMediaEffects(song, SettingsManager.ThemeMode.DARK, false) {}
        val end = System.currentTimeMillis() + 10_000
        while (delegate.currentLoadedLyricsId != song.id && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        return delegate.lyrics.value
    }

    private fun texts(song: Song) = lyricsOf(song).map { it.content }

    @Test
    fun customLyricsThenLrcBesideTheFileThenEmbeddedTags() {
        // Sources are added in rising priority and each assertion expects the newest to win:
        // embedded tag, then a same-name .lrc, then "Title - Artist.lrc", then the song's custom
        // lyrics.
        val mp3 = id3WithUslt(TestLibrary.fixture("alpha.mp3", dir), "[00:01.00]from the tag")
        assertEquals(listOf("from the tag"), texts(song(mp3)))

        File(dir, "alpha.lrc").writeText("[00:00.50]same name\n[00:01.50]second")
        assertEquals(listOf("same name", "second"), texts(song(mp3)))
        // "Title - Artist.lrc" is preferred to the same-name file.
        File(dir, "Alpha - Ann.lrc").writeText("[00:00.20]by title")
        // With title "Alpha" and the default artist "Ann", the expected name is exactly "Alpha -
        // Ann.lrc".
        assertEquals(listOf("by title"), texts(song(mp3, title = "Alpha")))
        assertEquals(listOf("custom"), texts(song(mp3, title = "Alpha", custom = "[00:00.10]custom")))

        // A GBK-encoded .lrc beside a WAV is read in its encoding.
        val wav = TestLibrary.wav(File(dir, "gamma.wav"), 1.0)
        // The file holds GBK bytes, not UTF-8, so the expected text only appears if the reader
        // detects that encoding.
        File(dir, "gamma.lrc").writeBytes("[00:00.30]你好".toByteArray(charset("GBK")))
        assertEquals(listOf("你好"), texts(song(wav)))
    }

    @Test
    fun flacVorbisLyricsAndOffsetShiftTheLines() {
        val flac = flacWithComments(File(dir, "beta.flac"), "TITLE=Beta", "LYRICS=[00:01.00]one\n[00:02.00]two")
        val first = song(flac)
        // Line times are in milliseconds: [00:01.00] becomes 1000.
        assertEquals(listOf(1000L, 2000L), lyricsOf(first).map { it.time })
        // The offset of the same song reparses the lines without another read.
        flac.delete()
        // The file is already deleted, so these lines can only come from the earlier load: an
        // offset of 500 turns 1000 and 2000 into 1500 and 2500.
        assertEquals(listOf(1500L, 2500L), lyricsOf(first.copy(lyricOffset = 500)).map { it.time })
        assertEquals(listOf("one", "two"), delegate.lyrics.value.map { it.content })
    }

    @Test
    fun lyricsFollowTheCurrentSongBackAndForth() {
        val wav = TestLibrary.wav(File(dir, "delta.wav"), 1.0)
        // a and b share one file and differ only in id and custom lyrics, so any mix-up shows in
        // the text.
        val a = song(wav, custom = "[00:00.10]song a")
        val b = song(wav, custom = "[00:00.10]song b")
        assertEquals(listOf("song a"), texts(a))
        // Back to A before B's lyrics have loaded.
        delegate.updateMediaEffects(b, SettingsManager.ThemeMode.DARK, false) {}
        assertEquals(listOf("song a"), texts(a))
        // B's load, begun before, does not land on A later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("song a"), delegate.lyrics.value.map { it.content })
        // No song for a moment, then the same song again.
        delegate.updateMediaEffects(null, SettingsManager.ThemeMode.DARK, false) {}
        assertEquals(listOf("song a"), texts(a))
    }

    /** Puts an ID3v2.3 tag with one USLT frame (UTF-8) in front of [file]'s bytes. */
    private fun id3WithUslt(file: File, lyrics: String): File {
        // USLT body: encoding byte 3 (UTF-8), language "eng", a zero byte that ends an empty
        // description, then the lyrics.
        val body = ByteArrayOutputStream().apply { write(3); write("eng".toByteArray()); write(0); write(lyrics.toByteArray()) }.toByteArray()
        // ID3v2.3 frame header: id, a plain big-endian 4-byte size, and two zero flag bytes.
        val frame = ByteBuffer.allocate(10 + body.size).put("USLT".toByteArray()).putInt(body.size).putShort(0).put(body).array()
        val size = frame.size
        // The tag size is syncsafe, seven bits per byte: a 200-byte frame gives 0, 0, 1, 72.
        val header = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
            (size shr 21 and 0x7F).toByte(), (size shr 14 and 0x7F).toByte(), (size shr 7 and 0x7F).toByte(), (size and 0x7F).toByte())
        val audio = file.readBytes()
        // The tag goes in front of the existing audio bytes, overwriting the file in place.
        file.writeBytes(header + frame + audio)
        return file
    }

    /** A FLAC stream header: STREAMINFO, then a VORBIS_COMMENT block with [comments]. */
    private fun flacWithComments(file: File, vararg comments: String): File {
        // Vorbis comment lengths are little-endian, unlike the big-endian FLAC block headers.
        val le = { n: Int -> ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array() }
        val vorbis = ByteArrayOutputStream().apply {
            val vendor = "test".toByteArray()
            write(le(vendor.size)); write(vendor); write(le(comments.size))
            comments.forEach { val c = it.toByteArray(); write(le(c.size)); write(c) }
        }.toByteArray()
        val out = ByteArrayOutputStream().apply {
            write("fLaC".toByteArray())
            // A STREAMINFO block header with length 34, then 34 zero bytes.
            write(byteArrayOf(0, 0, 0, 34)); write(ByteArray(34))
            // The high bit marks this as the last metadata block, type 4 is VORBIS_COMMENT, and
            // three bytes carry its length big-endian.
            write(byteArrayOf(0x84.toByte(), (vorbis.size shr 16).toByte(), (vorbis.size shr 8).toByte(), vorbis.size.toByte()))
            write(vorbis)
        }
        // Only metadata is written, with no audio frames after it.
        file.writeBytes(out.toByteArray())
        return file
    }
}
