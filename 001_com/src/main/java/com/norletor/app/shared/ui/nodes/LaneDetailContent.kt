/*
 * Lists a lane's child item names as rows drawn by renderNodeModifiedStatic. Labels, icon, badge
 * and latency come from the ProxiesUi lookup, while the caller supplies the select action.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.Unit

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
        showRowList(items) { child ->
            val name = p.getProxyLookup().nameOf(child)
            val icon = p.getProxyLookup().iconOf(child)
            val badge = p.getProxyLookup().badgeOf(child)
            // A row counts as current only when its name equals the lane's header; the lookup's
            // selection state is not consulted.
            val current = child == l.getHeader()
            val delay = p.getProxyLookup().latencyOf(child)
            // Only the group-scoped "m:groupKey:child" entry marks the overlay; a plain child name
            // in the names set does not.
            val detected = p.getNames().contains("m:$groupKey:$child")
            val chosen = p.getChecked().contains(child)
            val activate: (() -> Unit)? = if (p.getExpandable()) {
                { p.getOnNodeSelected().invoke(groupKey, child) }
            } else null
            // When onSelect is null, no row gets a select action.
            val select = onSelect?.let { cb -> { cb(child) } }
            renderNodeModifiedStatic(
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
