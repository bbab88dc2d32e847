/*
 * Checks that SettingsManager reads stored preferences when init runs, and that its setters write
 * back to the same preferences file.
 */
package com.mimetix.monomusic.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs with a plain Application, so no app start code runs before init.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsArePersistedAndLoadedAtInit() {
        val prefs = context.getSharedPreferences("monomusic_settings", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the values are on disk before init reads them.
        prefs.edit().putString("player_layout", "IMMERSIVE").putString("eq_bands", "[3,-2]").commit()
        SettingsManager.init(context)
        assertEquals(SettingsManager.PlayerLayout.IMMERSIVE, SettingsManager.playerLayout.value)
        // Band lists of another length are interpolated to ten levels.
        assertEquals(listOf(3, 2, 2, 1, 1, 0, 0, -1, -1, -2), SettingsManager.eqBands.value)

        // 0xFF3366FF is above Int.MAX_VALUE, so toInt() yields a negative Int, and the stored
        // value must match it.
        SettingsManager.setAccentColor(0xFF3366FF.toInt())
        assertEquals(0xFF3366FF.toInt(), prefs.getInt("accent_color", 0))
    }
}
