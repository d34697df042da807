/*
 * Hands each member row's drawing to ProxiesUi.memberRow, passing this group's key and a current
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
        showRowList(nodes) { item ->
            val isCurrentLane = item.getKey() == l?.getKey()
            p.memberRow(
                member = item,
                isCurrent = isCurrentLane,
                groupKey = groupKey,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
