/*
 * Shows one small caption that lists the reasons a lane is invalid after the localized
 * "proxies.invalid" label.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme
import kotlin.collections.joinToString

internal class LaneDetailInvalidContent(
    private val lane: ProxyLane
) {
    @Composable
    operator fun invoke() {
        // Reasons are joined with the ideographic comma; with no reasons the caption ends with the
        // label, a colon and a space.
        val notes = lane.rejected.joinToString(separator = "、")
        val hint = "${Localizer.translate("proxies.invalid")}: $notes"
        // Primary text color at half alpha dims the caption.
        val tone = AppTheme.colors.textPrimary.copy(alpha = 0.5f)
        val c = tone
        Text(
            text = hint,
            color = c,
            fontSize = 12.sp
        )
    }
}
