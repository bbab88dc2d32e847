/*
 * Tests the app's first start under Robolectric at a fixed 360×780 dp xhdpi screen. The test goes
 * from the permission screen through the system's answer (replayed by hand through Robolectric's
 * shadows) into Explore, checks its sections, switches tabs on the bottom bar, plays a song from
 * the recommendations and finally drives the stack-style recommendation card. Throughout, UI waits
 * go through the AppUi helpers, while the activity's ViewModels are read directly to confirm what
 * the screen shows.
 */
package com.mimetix.monomusic

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTouchInput
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.mimetix.monomusic.AppUi.Companion.pass
import com.mimetix.monomusic.AppUi.Companion.screenTexts
import com.mimetix.monomusic.AppUi.Companion.shows
import com.mimetix.monomusic.AppUi.Companion.waitFor
import com.mimetix.monomusic.AppUi.Companion.waitText
import com.mimetix.monomusic.AppUi.Companion.waitDescription
import com.mimetix.monomusic.ui.ExploreViewModel
import com.mimetix.monomusic.ui.PlayerViewModel
import com.mimetix.monomusic.utils.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start: permission screen, then Explore over the scanned library and the bottom bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class MainAppTest {
    private val setup = AppUi(grant = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes setup the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Matches only selectable nodes, so a bottom-bar item is clicked and not another text with the
     * same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick().also { pass(400) }

    @Test
    fun permissionThenExploreShowsTheLibraryAndTheBottomBarMovesBetweenScreens() {
        // Built with grant = false, the run must open on the permission screen and not on Explore.
        compose.waitText("需要访问您的音乐")
        assertFalse(compose.shows("为你推荐"))
        // The system's answer to the request, as it arrives when the user allows it.
        compose.onNodeWithText("授予权限").performClick()
        pass(200)
        // Robolectric records the activity's last requestPermissions call; its request code and
        // permissions are replayed in the answer below.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        // Granted on the application shadow before the callback, so a permission check made while
        // handling the result agrees with PERMISSION_GRANTED.
        shadowOf(setup.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Android 11+: the all-files offer comes first; declining it enters the app.
        try {
            // Either outcome ends the wait: the all-files offer appearing, or the permission
            // screen disappearing where no offer is made.
            waitFor(what = "leaving the permission screen") { compose.shows("暂不开启") || !compose.shows("需要访问您的音乐") }
        } catch (e: IllegalStateException) {
            // Rethrown with the visible texts appended and the original as cause, so a timeout
            // shows which screen the app was stuck on.
            throw IllegalStateException("${e.message}; on screen: ${compose.screenTexts()}", e)
        }
        if (compose.shows("暂不开启")) compose.onNodeWithText("暂不开启").performClick()

        compose.waitText("最近添加")
        val explore = ViewModelProvider(compose.activity)[ExploreViewModel::class.java]
        // The greeting must both be on screen and differ from "你好，听点音乐吧", i.e. it has moved past
        // that value.
        waitFor(what = "greeting") { compose.shows(explore.greeting.value) && explore.greeting.value != "你好，听点音乐吧" }
        compose.waitText("最近添加")
        compose.waitText("首歌曲 ·", substring = true)
        // The first scrollable node is Explore's list; its lazy items enter the semantics tree
        // only once scrolled to, hence each scroll before a wait.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        list.performScrollToNode(hasText("常听歌手"))
        listOf("Ann", "Bob").forEach { compose.waitText(it) }
        list.performScrollToNode(hasText("文件夹"))
        compose.waitText("sub")
        list.performScrollToNode(hasText("为你推荐"))

        tab("音乐库")
        compose.waitText("歌单")
        tab("设置")
        compose.waitText("远程音源")
        tab("发现")
        compose.waitText("最近添加")

        // A song in the recommendations opens the player with it.
        pass(400)
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("为你推荐"))
        // The swipe brings the songs under the "为你推荐" heading into view; onLast then skips an
        // earlier "Beta" elsewhere on the screen.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeUp() }
        pass(500)
        compose.onAllNodesWithText("Beta").onLast().performClick()
        val player = ViewModelProvider(compose.activity)[PlayerViewModel::class.java]
        compose.waitDescription("播放队列")
        waitFor(what = "current song") { player.currentSong.value?.title == "Beta" }
        // While the player is open the bottom bar's "音乐库" is not on screen.
        assertFalse(compose.shows("音乐库"))

        // Elsewhere the mini player shows the song.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitText("音乐库")
        tab("设置")
        // The mini player is one clickable node whose merged texts include both title and artist.
        compose.onNode(hasText("Beta") and hasText("Bob") and hasClickAction()).assertExists()

        // The stack style: a tap on its right side brings the next card up; a later tap in its middle plays the top card.
        SettingsManager.setExploreRecommendStyle(SettingsManager.RecommendStyle.STACK)
        tab("发现")
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToKey("recommended")
        pass(500)
        // In the list itself: the stack is its one clickable item without text, the top card's title a plain text.
        val inList = hasParent(hasScrollToIndexAction())
        // With no Text key on the node itself, a clickable card cannot match; only the stack
        // container does.
        val stack = compose.onNode(inList and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        fun onTop(title: String) = compose.onAllNodes(inList and hasText(title) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        var taps = 0
        do {
            stack.performTouchInput { click(Offset(width * 0.9f, centerY)) }
            pass(400)
        } while (!onTop("Alpha") && ++taps < 4)
        stack.performTouchInput { click(center) }
        waitFor(what = "Alpha played from the stack") { player.currentSong.value?.title == "Alpha" }
    }
}
