/*
 * Shows the fingerprint field of the current settings as 13sp monospace text in the theme's ink
 * colour.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.ui.theme.WfColors

@Composable
private fun FingerprintText(colors: WfColors, state: MutableState<ContentFilterSettingsState>) {
    val settings = readSettings(state)
    // The string is shown as is: nothing here splits or groups it, so any wrapping comes from
    // Text's defaults.
    Text(
        settings.fingerprint,
        color = colors.ink,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
    )
}
