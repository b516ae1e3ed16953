/*
 * Wraps content in a Material theme whose light or dark colour scheme follows the stored theme
 * mode, recomposing when that setting changes.
 */
package io.github.galvotra.ethernetplusplus

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import core.SettingsStore
import core.ThemeMode

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val themeMode by SettingsStore.themeMode.collectAsState()
    val dark = when (themeMode) {
        // SYSTEM defers to the device's current dark setting, so the theme follows it too.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
