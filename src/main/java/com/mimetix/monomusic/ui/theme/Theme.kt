/*
 * Defines dark and light Material color schemes and a theme wrapper. The wrapper picks one scheme
 * from a stored theme mode and replaces its primary color with a stored accent color. Both
 * settings are collected as state, so a change recomposes the themed content.
 */
package com.mimetix.monomusic.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

val SodaGreen = Color(0xFF2ECC71)
val SodaBlack = Color(0xFF000000)
val SodaWhite = Color(0xFFFFFFFF) // Pure white

val DarkColorScheme = darkColorScheme(
    primary = SodaGreen,
    onPrimary = Color.Black,
    secondary = Color(0xFF1DB954),
    background = SodaBlack,
    onBackground = Color.White,
    surface = SodaBlack,
    onSurface = Color.White
)

val LightColorScheme = lightColorScheme(
    primary = SodaGreen,
    onPrimary = Color.White,
    secondary = Color(0xFF1DB954),
    background = SodaWhite,
    onBackground = Color.Black,
    surface = SodaWhite,
    onSurface = Color.Black
)

@Composable
fun MonoMusicTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The stored value becomes a Color on each recomposition, overriding SodaGreen as primary in
    // either scheme.
    val accentColorValue by com.mimetix.monomusic.utils.SettingsManager.accentColor.collectAsState()
    val accentColor = Color(accentColorValue)
    
    val themeMode by com.mimetix.monomusic.utils.SettingsManager.themeMode.collectAsState()
    // SYSTEM defers to darkTheme, which defaults to the device setting; LIGHT and DARK ignore it.
    val isDark = when (themeMode) {
        com.mimetix.monomusic.utils.SettingsManager.ThemeMode.SYSTEM -> darkTheme
        com.mimetix.monomusic.utils.SettingsManager.ThemeMode.LIGHT -> false
        com.mimetix.monomusic.utils.SettingsManager.ThemeMode.DARK -> true
    }

    // copy keeps the other slots of the base scheme, so only primary follows the accent; onPrimary
    // stays black in dark mode and white in light mode.
    val colorScheme = if (isDark) {
        DarkColorScheme.copy(primary = accentColor)
    } else {
        LightColorScheme.copy(primary = accentColor)
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
