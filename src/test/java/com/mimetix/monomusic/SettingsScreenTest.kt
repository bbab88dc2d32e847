/*
 * Checks that the settings screen shows values stored before the app started and that changes made
 * on it are stored. Each change is made through the UI and verified through SettingsManager's
 * values. A final SettingsManager.init rereads storage as a restart would.
 */
package com.mimetix.monomusic

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.filter
import com.mimetix.monomusic.AppUi.Companion.pass
import com.mimetix.monomusic.AppUi.Companion.waitFor
import com.mimetix.monomusic.AppUi.Companion.waitText
import com.mimetix.monomusic.utils.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screen shows the stored values and stores changes where the app reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class SettingsScreenTest {
    /**
     * These stored values are what the screen is expected to show: dark theme, immersive layout,
     * 2000 MB cache, fade on.
     */
    private val setup = AppUi(prepare = {
        SettingsManager.setThemeMode(SettingsManager.ThemeMode.DARK)
        SettingsManager.setPlayerLayout(SettingsManager.PlayerLayout.IMMERSIVE)
        SettingsManager.setCacheLimit(2000L)
        SettingsManager.setFadeEnabled(true)
        SettingsManager.setBlurIntensity(1f)
    })
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * A getter, so every use looks the list up again instead of holding a node from an earlier
     * composition.
     */
    private val list get() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    private fun choose(row: String, option: String) {
        list.performScrollToNode(hasText(row))
        compose.onNodeWithText(row).performClick()
        compose.waitText(option)
        // Restricting to clickable nodes picks the option in the opened choice, not a plain text
        // with the same words.
        compose.onNode(hasText(option) and hasClickAction()).performClick()
        pass(300)
    }

    @Test
    fun storedValuesShowChangesAreStoredAndTheThemeFollows() {
        compose.waitText("最近添加")
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        pass(400)
        compose.waitText("远程音源")
        listOf("深色", "沉浸").forEach { compose.waitText(it) }
        list.performScrollToNode(hasText("淡入淡出"))
        val fade = compose.onNodeWithText("淡入淡出")
        // The row's switch is its toggleable child; its ToggleableState must be On from
        // setFadeEnabled(true).
        assertEquals(ToggleableState.On, fade.onChildren().filter(isToggleable()).onFirst().fetchSemanticsNode().config.getOrNull(SemanticsProperties.ToggleableState))
        list.performScrollToNode(hasText("缓存上限"))
        compose.waitText("2000 MB")

        choose("主题模式", "浅色")
        waitFor(what = "light theme stored") { SettingsManager.themeMode.value == SettingsManager.ThemeMode.LIGHT }
        compose.waitText("浅色")

        list.performScrollToNode(hasText("主题色"))
        val swatches = compose.onAllNodes(hasClickAction())
        // Sizes are in pixels: at xhdpi (density 2), 56 px is a 28 dp swatch, and left > 100 px
        // skips swatches near the left edge; the first match must be the colour asserted below.
        val index = swatches.fetchSemanticsNodes().indexOfFirst { it.size.width == 56 && it.size.height == 56 && it.boundsInWindow.left > 100 }
        swatches[index].performClick()
        pass(300)
        assertEquals(0xFF1DB954.toInt(), SettingsManager.accentColor.value)

        choose("播放界面布局", "经典")
        list.performScrollToNode(hasText("淡入淡出"))
        // A click flips fade from on to off, which the reread below expects as false.
        compose.onNodeWithText("淡入淡出").performClick()
        list.performScrollToNode(hasText("文件夹路径"))
        // The folder path field is expected to be the only text-input node on screen at this
        // point.
        compose.onNode(hasSetTextAction()).performTextInput("/music/skip")
        compose.onNode(hasText("添加") and hasClickAction()).performClick()
        compose.waitText("/music/skip")

        // What the screen stored is what the app reads after a restart.
        SettingsManager.init(setup.app)
        assertEquals(SettingsManager.ThemeMode.LIGHT, SettingsManager.themeMode.value)
        assertEquals(0xFF1DB954.toInt(), SettingsManager.accentColor.value)
        assertEquals(SettingsManager.PlayerLayout.CLASSIC, SettingsManager.playerLayout.value)
        assertEquals(false, SettingsManager.fadeEnabled.value)
        assertTrue("/music/skip" in SettingsManager.excludedFolders.value)
    }
}
