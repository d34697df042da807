/*
 * Lists a lane's child item names as rows drawn by MemberCard. Labels, icon, badge
 * and latency come from the ProxiesUi lookup, while the caller supplies the select action.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LaneDetailContent(
    private val items: List<String>,
    private val proxies: ProxiesUi,
    private val lane: ProxyLane,
    private val groupKey: String,
    private val onSelect: ((String) -> Unit)?
) {
    @Composable
    operator fun invoke() {
        val p = proxies
        val l = lane
        GridRow(items) { child ->
            val name = p.nodeLookup.displayName(child)
            val icon = p.nodeLookup.iconFor(child)
            val badge = p.nodeLookup.transportLabel(child)
            // A row counts as current only when its name equals the lane's header; the lookup's
            // selection state is not consulted.
            val current = child == l.selected
            val delay = p.nodeLookup.priority(child)
            // Only the group-scoped "m:groupKey:child" entry marks the overlay; a plain child name
            // in the names set does not.
            val detected = p.names.contains("m:$groupKey:$child")
            val chosen = p.ids.contains(child)
            val activate: (() -> Unit)? = if (p.clickEnabled) {
                { p.onPairSelected(groupKey, child) }
            } else null
            // When onSelect is null, no row gets a select action.
            val select = onSelect?.let { cb -> { cb(child) } }
            MemberCard(
                name,
                icon,
                badge,
                current,
                delay,
                detected,
                activate,
                select,
                Modifier.weight(1f),
                chosen
            )
        }
    }
}
