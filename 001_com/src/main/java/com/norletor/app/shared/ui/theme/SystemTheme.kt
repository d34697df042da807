/*
 * Tells composable code whether the desktop system is in dark mode by reading the current value of
 * SystemThemeMonitor's dark-mode state.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.runtime.Composable

/** Reading the state inside composition subscribes the caller to later theme changes. */
@Composable
fun isSystemInDarkTheme(): Boolean = SystemThemeMonitor.darkModeState.value
