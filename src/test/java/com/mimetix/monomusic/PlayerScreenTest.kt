package com.mimetix.monomusic

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.filter
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.mimetix.monomusic.AppUi.Companion.pass
import com.mimetix.monomusic.AppUi.Companion.shows
import com.mimetix.monomusic.AppUi.Companion.waitDescription
import com.mimetix.monomusic.AppUi.Companion.waitFor
import com.mimetix.monomusic.AppUi.Companion.waitText
import com.mimetix.monomusic.stubs.PacedAudioTrack
import com.mimetix.monomusic.stubs.RawPcmDecoder
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.data.MusicRepository
import com.mimetix.monomusic.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.utils.SettingsManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player screen over a WAV with an .lrc beside it, opened from Explore. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [PacedAudioTrack::class])
class PlayerScreenTest {
    private val setup = AppUi(prepare = {
        RawPcmDecoder.install()
        // The restore at start sends its "open the player" from an IO thread, and under the compose
        // test's effect dispatcher the navigation then runs on that thread and fails; not opening
        // the player at start avoids it (on a device the effect runs on the main thread).
        SettingsManager.setStartInPlayer(false)
    }, fill = { dir ->
        TestLibrary.wav(File(dir, "gamma.wav"), 30.0)
        TestLibrary.wav(File(dir, "delta.wav"), 30.0)
        File(dir, "gamma.lrc").writeText("[00:01.00]first line\n[00:03.00]second line\n[00:05.00]third line\n")
    })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    private val player get() = ViewModelProvider(compose.activity)[PlayerViewModel::class.java]

    private fun openPlayer() {
        compose.waitText("最近添加", seconds = 60)
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("为你推荐"))
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeUp() }
        pass(500)
        compose.onAllNodesWithText("gamma").onLast().performClick()
        compose.waitDescription("播放队列")
        waitFor(what = "current song") { player.currentSong.value?.title == "gamma" }
        compose.waitText("00:30")
    }

    /** Opens a sheet with [button], waits for [text] in it and closes it with back. */
    private fun sheet(button: String, text: String) {
        compose.onNodeWithContentDescription(button).performClick()
        compose.waitText(text, substring = true)
        Espresso.pressBack()
        waitFor(what = "closing $text") { !compose.shows(text, substring = true) }
    }

    @Test
    fun classicLayoutShowsTheSongProgressAndLyricsBehindTheCover() {
        SettingsManager.setPlayerLayout(SettingsManager.PlayerLayout.CLASSIC)
        openPlayer()
        compose.waitText(player.currentSong.value!!.artist)

        // The cover opens the full lyrics (the .lrc beside the file).
        compose.onNodeWithContentDescription(player.currentSong.value!!.album).performClick()
        compose.waitText("second line")
        compose.waitText("third line")
        compose.waitText("00:30")

        // Swiping the cover pager up plays the other song of the queue (compose's own wait runs the
        // frames the pager's settling needs).
        waitFor(what = "both songs queued") { player.currentPlaylist.value.size == 2 }
        compose.onNodeWithText(player.currentSong.value!!.artist).performTouchInput { swipeUp(startY = centerY, endY = centerY - 600, durationMillis = 100) }
        compose.waitUntil(20_000) { player.currentSong.value?.title == "delta" }
    }

    private fun button(text: String) = compose.onNodeWithText(text).onParent().onChildren()
        .filter(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    @Test
    fun miniPlayerOpensThePlayerWhoseLyricsSeekSelectAndTakeAnOffset() {
        SettingsManager.setPlayerLayout(SettingsManager.PlayerLayout.CLASSIC)
        // Played as a list's tap plays it, once the scan has stored it.
        val db = AppDatabase.getDatabase(setup.app)
        var songs = emptyList<com.mimetix.monomusic.data.Song>()
        waitFor(60, "scan") { songs = runBlocking { MusicRepository(setup.app, db.songDao(), db).getAllSongsOnce() }; songs.size == 2 }
        compose.activityRule.scenario.onActivity { ViewModelProvider(it)[MusicViewModel::class.java].playSong(songs.first { it.title == "gamma" }, songs) }
        waitFor(what = "current song") { player.currentSong.value?.title == "gamma" }
        if (!compose.shows("00:30")) compose.onAllNodes(hasText("gamma") and hasClickAction()).onLast().performClick()
        compose.waitText("00:30")
        compose.waitDescription("暂停")
        compose.onNodeWithContentDescription("暂停").performClick()
        waitFor(what = "paused") { !player.isPlaying.value }

        // The cover opens the lyrics; a line shows its time, whose play button seeks there.
        compose.onNodeWithContentDescription(player.currentSong.value!!.album).performClick()
        compose.waitText("second line")
        compose.onNodeWithText("second line").performClick()
        compose.waitText("00:03")
        button("00:03").onFirst().performClick()
        // The position is published while playing.
        compose.onNodeWithContentDescription("播放").performClick()
        waitFor(what = "seek to the line") { player.currentPosition.value in 2900L..4500L }
        compose.onNodeWithContentDescription("暂停").performClick()
        // A tap on the middle of the slider (the 24 dp strip right above the times) seeks to the middle.
        val timesRow = compose.onNodeWithText("00:30").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(centerX, timesRow.top - 24.dp.toPx())) }
        waitFor(what = "seek by the slider") { player.currentPosition.value in 13_000L..17_000L }

        // The more sheet steps the lyric offset by 0.5 s and shows it; its timer entry opens the timer sheet.
        val times = player.lyrics.value.map { it.time }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitText("+0.5s")
        compose.onNodeWithText("+0.5s").performClick()
        compose.waitText("歌词偏移 +0.5s")
        waitFor(what = "lines moved by the offset") { player.lyrics.value.map { it.time } == times.map { it + 500 } }
        compose.onNodeWithText("睡眠定时").performClick()
        compose.waitText("30 分钟后停止播放")
        Espresso.pressBack()
        pass(500)
        if (compose.shows("睡眠定时")) Espresso.pressBack()
        waitFor(what = "more sheet closed") { !compose.shows("睡眠定时") }

        // Selecting two lines and sharing renders them into a PNG handed to a share chooser; then the
        // queue, effects and album sheets open from the player.
        compose.onNodeWithText("first line").performTouchInput { longClick() }
        compose.waitText("已选 1 句")
        compose.onNodeWithText("third line").performClick()
        compose.waitText("已选 2 句")
        // The share button (no label) sits right of the count in the selection bar.
        val count = compose.onNodeWithText("已选 2 句", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("right of the count") {
            count.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom && it.boundsInRoot.left > count.right
        }).onFirst().performClick()
        var chooser: Intent? = null
        waitFor(what = "share chooser") { chooser = shadowOf(compose.activity).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val image = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val png = File(compose.activity.cacheDir, "share/${image.lastPathSegment}")
        assertEquals(1080, BitmapFactory.decodeFile(png.path).width)

        sheet("播放队列", "播放队列 (2)")
        sheet("音效", "启用均衡器")
        sheet("专辑", "2 首歌曲")
    }

    @Test
    fun immersiveLayoutShowsLyricsBesideTheCover() {
        SettingsManager.setPlayerLayout(SettingsManager.PlayerLayout.IMMERSIVE)
        SettingsManager.setImmersiveSideMode(SettingsManager.ImmersiveSideMode.LYRICS)
        openPlayer()
        compose.waitText(player.currentSong.value!!.artist)
        compose.waitText("second line")
        compose.waitDescription("更多")
        // The setting switches the open player back to the classic layout (lyrics behind the cover).
        compose.runOnUiThread { SettingsManager.setPlayerLayout(SettingsManager.PlayerLayout.CLASSIC) }
        waitFor(what = "classic layout") { !compose.shows("second line") }
    }
}
