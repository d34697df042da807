/*
 * Renders a list of proxy item names as rows, each drawn by MemberCard. For every
 * row it gathers display data from the ProxiesUi lookup, the checked set and the names set, all
 * keyed by the item name and this group's key.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class GridRowsContent(
    private val items: List<String>,
    private val proxies: ProxiesUi,
    private val groupKey: String,
    private val laneName: String?
) {
    @Composable
    operator fun invoke() {
        val p = proxies
        GridRow(items) { itemName ->
            val name = p.nodeLookup.displayName(itemName)
            val icon = p.nodeLookup.iconFor(itemName)
            val badge = p.nodeLookup.transportLabel(itemName)
            // Selection is asked of the lookup for this group key, so the same item name can be
            // selected in one group and not in another.
            val selected = p.nodeLookup.isSelectedFor(groupKey, itemName)
            val latency = p.nodeLookup.priority(itemName)
            val checked = p.ids.contains(itemName)
            // A node is marked either by its group-scoped key or by its plain name
            val hasOverlay = p.names.run { contains("m:$groupKey:$itemName") || contains(itemName) }
            // A play action exists only when ProxiesUi reports expandable; it passes the group key
            // and item name to the node-selected callback, and otherwise null is passed.
            val onPlay: (() -> Unit)? = if (p.clickEnabled) {
                { p.onPairSelected(groupKey, itemName) }
            } else null
            // The handler is built from groupKey and laneName; when it is null the row gets no
            // select action, otherwise selecting calls it with this row's item name.
            val handler = proxies.createHandler(groupKey, laneName)
            val onSelect = handler?.let { h -> { h(itemName) } }
            MemberCard(
                name,
                icon,
                badge,
                selected,
                latency,
                hasOverlay,
                onPlay,
                onSelect,
                Modifier.weight(1f),
                checked
            )
        }
    }
}
