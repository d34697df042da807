/*
 * Hands each member row's drawing to ProxiesUi.laneCard, passing this group's key and a current
 * flag computed by comparing keys.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Renders each group member as a row, marking the one whose key matches the current lane.
internal class MemberAreaContent(
    private val members: List<ProxyLane>,
    private val proxies: ProxiesUi,
    private val groupKey: String,
    private val lane: ProxyLane?
) {
    @Composable
    operator fun invoke() {
        val nodes = members
        val p = proxies
        val l = lane
        GridRow(nodes) { item ->
            val isCurrentLane = item.id == l?.id
            p.laneCard(
                lane = item,
                selected = isCurrentLane,
                key = groupKey,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
