package com.mimetix.monomusic

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.Song
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.player.MusicCacheManager
import com.mimetix.monomusic.player.PlaybackService
import com.mimetix.monomusic.stubs.BoundServices
import com.mimetix.monomusic.stubs.FolderMediaStore
import com.mimetix.monomusic.stubs.RawPcmDecoder
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A playback test: the harness it opened is closed after it and the database forgotten. */
abstract class PlayerTest {
    protected var harness: PlayerHarness? = null

    @After
    fun close() {
        harness?.close()
        TestLibrary.resetDatabase()
    }
}

/**
 * The app as a user starts it for playback tests: the media store stand-in over [dir], the raw PCM
 * decoder stand-in, the real PlaybackService bound, and MainActivity launched (with [intent] if given),
 * its MusicViewModel and PlayerViewModel taken from the activity as its screens take them.
 */
class PlayerHarness(val dir: File, intent: Intent? = null) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val service: PlaybackService
    val activityController: ActivityController<MainActivity>
    val music: MusicViewModel
    val playerVm: PlayerViewModel

    init {
        RawPcmDecoder.install()
        MusicCacheManager.release() // a new run of the app has no media cache open yet (tests share one JVM)
        FolderMediaStore.register(dir)
        SettingsManager.init(app)
        SettingsManager.setMinScanDuration(500)
        SettingsManager.setMinScanSize(1000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        service = BoundServices.start(PlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        activityController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val provider = ViewModelProvider(activityController.get())
        music = provider[MusicViewModel::class.java]
        playerVm = provider[PlayerViewModel::class.java]
    }

    /** The player behind the service's session, as the notification and the widget see it. */
    val player: Player get() = service.sessions.single().player

    /** Scans the folder as the refresh button does and returns the library sorted by title. */
    fun scan(count: Int): List<Song> {
        music.refreshMusic(isManual = true)
        val db = AppDatabase.getDatabase(app)
        val repository = MusicRepository(app, db.songDao(), db)
        var songs = emptyList<Song>()
        waitUntil("library of $count") { songs = runBlocking { repository.getAllSongsOnce() }; songs.size == count }
        return songs.sortedBy { it.title }
    }

    fun queue(): List<String> = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }

    fun current(): String? = player.currentMediaItem?.mediaMetadata?.title?.toString()

    /** Runs the main looper in 50 ms steps (background threads get real time too) until [done]. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; player: ${current()} of ${queue()}, state ${player.playbackState}, playing ${player.isPlaying}, at ${player.currentPosition}, error ${player.playerError?.cause?.stackTraceToString()?.take(1500)}")
            idle(50)
            Thread.sleep(10)
        }
    }

    /** Ends the app's run: the activity, then the service with its session. */
    fun close() {
        activityController.pause().stop().destroy()
        service.onDestroy()
        idle(100)
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    companion object {
        fun wavs(dir: File, vararg names: String, seconds: Double = 20.0) = names.map { TestLibrary.wav(File(dir, "$it.wav"), seconds) }
    }
}
