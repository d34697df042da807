/*
 * Renders a proxy lane's header. It shows the lane's head hop name when there is one. Otherwise it
 * shows a localized empty-lane placeholder in half-transparent ink.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

internal class LaneHeaderContent(
    private val lane: ProxyLane,
    private val proxies: ProxiesUi,
    private val colors: WfColors,
) {
    @Composable
    fun LaneHeader() {
        val head = lane.head()
        // A null head means the lane has nothing to name, so the placeholder keeps the header from
        // being blank.
        if (head != null) {
            HopName(lookup = proxies.proxyLookup, name = head)
        } else {
            Text(
                text = Localizer.translate("proxies.laneEmpty"),
                color = colors.ink.copy(alpha = 0.5f),
                fontSize = 12.sp,
            )
        }
    }
}
