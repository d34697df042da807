/*
 * Shows the content filter's current status as a small translated caption. The caption uses the
 * success color only when the status is exactly "running" and uses muted ink3 for every other
 * status.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

private class ContentFilterStatusLabel(
    private val colors: WfColors,
    private val settings: MutableState<ContentFilterSettingsState?>,
) {
    @Composable
    fun StatusText(scope: RowScope) {
        val s = readSettings(settings)
        // The translation key is built from the raw status string, so "running" gives
        // "filter.status.running". Any other value, including an unknown one, still gets a key but
        // is colored ink3.
        Text(
            Localizer.translate("filter.status.${s.status}"),
            color = if (s.status == "running") colors.success else colors.ink3,
            fontSize = 12.sp,
        )
    }
}
