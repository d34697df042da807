/*
 * Desktop StatusBarIcons composable that emits no UI: the desktop has no status bar whose icon
 * colour could follow the theme.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable

@Suppress("UNUSED_PARAMETER")
@Composable
fun StatusBarIcons(dark: Boolean) {
}
