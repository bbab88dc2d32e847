/*
 * Checks what the system around the app sees and triggers: the media notification and its
 * favourite action, the home-screen widget's text and buttons, playback started by a view or send
 * intent, and restoring the last song and position at start. Each notification or widget action is
 * replayed by taking the Intent saved inside its PendingIntent and passing it to the playback
 * service's onStartCommand.
 */
package com.mimetix.monomusic.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.res.Resources
import android.appwidget.AppWidgetManager
import android.app.Application
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.db.AppDatabase
import com.mimetix.monomusic.stubs.FolderMediaStore
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.mimetix.monomusic.PlayerHarness
import com.mimetix.monomusic.PlayerTest
import com.mimetix.monomusic.R
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.utils.MusicWidgetProvider
import com.mimetix.monomusic.utils.SettingsManager
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What the system around the app sees and does: notification, widget, opened and shared files, a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class SessionTest : PlayerTest() {
    @Test
    fun notificationFavouriteAndWidgetButtons() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "a", "b")
        val h = PlayerHarness(dir).also { harness = it }
        val widgets = shadowOf(AppWidgetManager.getInstance(h.app))
        // Created before the first song plays; the wait for the widget to show a checks that
        // playback updates it.
        val widgetId = widgets.createWidget(MusicWidgetProvider::class.java, R.layout.music_widget)
        val songs = h.scan(2)
        h.music.playSong(songs[0], songs)
        h.waitUntil("a playing") { h.player.isPlaying && h.current() == "a" }

        // The last posted notification first, falling back to the one the service put in the
        // foreground.
        fun notification(): Notification? = shadowOf(h.app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
            ?: shadowOf(h.service).lastForegroundNotification
        // The favourite action is found by either of its two titles, since the title switches once
        // the song is marked.
        fun favourite() = notification()?.actions?.firstOrNull { it.title == "喜欢" || it.title == "取消喜欢" }
        h.waitUntil("notification for a with its favourite button") {
            notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == "a" && favourite()?.title == "喜欢"
        }
        // startId is 1 here and 2 for the widget presses; the service is driven directly with the
        // saved intent.
        h.service.onStartCommand(shadowOf(favourite()!!.actionIntent).savedIntent, 0, 1)
        // The title switches to the other one once a is a favourite.
        h.waitUntil("favourite shown") { favourite()?.title == "取消喜欢" }

        fun widget(id: Int) = widgets.getViewFor(widgetId)!!.findViewById<View>(id)!!
        // A tap sends the PendingIntent the RemoteViews put on the button (Robolectric drops the send itself).
        val pendingIntentTag = Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android")
        // Takes the PendingIntent from the button's tag and passes its saved intent to the
        // service.
        fun press(id: Int) = h.service.onStartCommand(shadowOf(widget(id).getTag(pendingIntentTag) as PendingIntent).savedIntent, 0, 2)
        h.waitUntil("widget shows a") { (widget(R.id.widget_title) as TextView).text == "a" }
        assertEquals("Unknown Artist", (widget(R.id.widget_artist) as TextView).text)
        press(R.id.widget_next)
        // The widget's title follows the song the button switched to.
        h.waitUntil("b from the widget") { h.current() == "b" && (widget(R.id.widget_title) as TextView).text == "b" }
        press(R.id.widget_prev)
        h.waitUntil("a again") { h.current() == "a" }
        press(R.id.widget_play_pause)
        h.waitUntil("paused from the widget") { !h.player.isPlaying }
        press(R.id.widget_play_pause)
        h.waitUntil("playing again") { h.player.isPlaying }
    }

    @Test
    fun openedAndSharedFilesPlay() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "opened", "shared")
        val opened = Uri.parse("content://media/external/audio/media/1")
        // The view intent is given when the harness starts, like a launch from another app.
        val h = PlayerHarness(dir, Intent(Intent.ACTION_VIEW, opened)).also { harness = it }
        h.waitUntil("opened file plays") { h.player.isPlaying && h.current() == "opened" }
        h.scan(2) // the library changes while it plays: the opened file, not part of it, stays
        h.idle(1000)
        assertEquals(listOf("opened"), h.queue())

        val shared = Uri.parse("content://media/external/audio/media/2")
        // The send intent carries the file in EXTRA_STREAM, with an audio type.
        h.activityController.newIntent(Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, shared))
        h.waitUntil("shared file plays") { h.player.isPlaying && h.current() == "shared" }
    }

    @Test
    fun lastSongAndPositionComeBackAtStart() {
        val dir = Files.createTempDirectory("music").toFile()
        PlayerHarness.wavs(dir, "a", "b")
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<Application>()
        // What the previous run left: the library in the database, song b (media store id 2) at 7 s.
        FolderMediaStore.register(dir)
        SettingsManager.init(app)
        SettingsManager.setMinScanDuration(500)
        val db = AppDatabase.getDatabase(app)
        // Loaded straight through the repository, so the library is already in the database before
        // the harness starts.
        runBlocking { MusicRepository(app, db.songDao(), db).loadLocalMusic {} }
        // Saved under b's media store id; the harness then starts as a fresh launch.
        SettingsManager.saveLastPlaybackState(2L, 7_000L)
        val h = PlayerHarness(dir).also { harness = it }
        // A window starting at 7 s, because the restored song may play on before the check runs.
        h.waitUntil("b back at 7 s") { h.current() == "b" && h.player.currentPosition in 7_000..9_000 }
    }
}
