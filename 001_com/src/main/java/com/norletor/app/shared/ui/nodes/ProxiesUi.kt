/*
 * Turns a proxy group into a flat list of keyed SlotItem rows, reading group structure from
 * nodeLookup and open or closed flags from shared snapshot maps. buildGroupCard always emits a
 * header, and only when the group is open adds the member area and, for a non-empty resolved
 * chain, a penetration section. buildMemberArea chooses a failover lane layout or
 * subscription-grouped rows that buildRows splits into pairs.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.ui.components.SlotItem
import com.norletor.app.shared.ui.theme.AppTheme

internal class ProxiesUi(
    val nodeLookup: ProxyState,
    private val keyPrefix: String,
    val version: Boolean,
    val inFlight: Set<String>,
    val nodeNames: List<String>,
    private val history: List<Pair<List<String>, Long>>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val defaultDetails: SnapshotStateMap<String, Map<String, String>>,
    private val penStates: SnapshotStateMap<String, Boolean>,
    val expanded: SnapshotStateMap<String, Boolean>,
    val nodeToggles: SnapshotStateMap<String, Boolean>,
    private val onNodeAction: (String) -> Unit,
    val onSelect: (String, String) -> Unit,
    val onTest: (String, String, List<String>) -> Unit,
    private val onPick: (String, String?, String) -> Unit,
    private val onGroupAction: (String) -> Unit,
    private val hiddenNodes: Set<String>,
    private val onMenuAction: (String) -> Unit,
    private val clickEnabled: Boolean
) {

    // Key under which a group's open state is kept in the shared expandedGroups map.
    private fun stateKey(node: String): String = "$keyPrefix|$node"

    /**
     * Every key starts with "c:" plus the node, so items of different groups never collide; a
     * closed group yields only the header item.
     */
    fun buildGroupCard(node: String, preLatency: Boolean): List<SlotItem> {
        val prefix = "c:$node"
        val open = expandedGroups[stateKey(node)] == true
        val headerKey = "$prefix:h"
        val out = mutableListOf<SlotItem>()
        out.add(SlotItem(key = headerKey, weight = 0.dp, content = { GroupCardHeader(node, preLatency, open) }))
        if (!open) return out

        out += buildMemberArea(node, prefix, expandable = null, nested = true, lanePadding = 12.dp)

        // Missing details fall back to an empty map so resolveChain still runs; an empty chain
        // ends the card right after the members.
        val details = defaultDetails[node] ?: emptyMap()
        val chain = nodeLookup.resolveChain(node, details)
        if (chain.isEmpty()) return out

        // A true collapsed flag, flipped by collapseNode, adds the penetration levels under the
        // pen item.
        val showLevels = collapsed[node] == true
        out.add(SlotItem(key = "$prefix:pen", weight = 10.dp, content = { GroupCardContent(showLevels, node) }))

        if (showLevels) {
            out += penetrationLevels(node, chain, prefix)
        }

        return out
    }

    private fun buildMemberArea(
        node: String,
        pfx: String,
        expandable: String?,
        nested: Boolean,
        lanePadding: Dp
    ): List<SlotItem> {
        val entries = mutableListOf<SlotItem>()
        if (nodeLookup.isFailoverGroup(node)) {
            val binding = nodeLookup.membersFor(node)
            val lane = nodeLookup.findMember(node, binding)
            // Members go two per row, so five members give lane0, lane1 and lane2; only the first
            // row uses the caller's lanePadding, and later rows use the theme's medium spacing.
            binding.chunked(2).forEachIndexed { index, members ->
                val atTop = index == 0
                val listPadding = if (atTop) lanePadding else AppTheme.spacingMedium
                entries.add(SlotItem(key = "$pfx:lane$index", weight = listPadding, content = { LaneGrid(members, node, lane) }))
            }
            // Lane detail follows a divider only in nested cards and only when findMember returned
            // a lane.
            if (nested && lane != null) {
                entries.add(SlotItem(key = "$pfx:lanediv", weight = 8.dp, content = { SectionDivider() }))
                entries += laneDetail(node, lane, "$pfx:ld", 10.dp)
            }
            return entries
        }
        val selected = nodeLookup.selectedChild(node)
        // Members are sorted by priority before grouping, so each subscription group keeps that
        // order.
        val groups = nodeLookup.sortByPriority(nodeLookup.membersOf(node)).let { nodeLookup.groupBySubscription(it) }
        groups.forEachIndexed { gi, group ->
            val basePfx = "$pfx:s:${group.label}"
            // Unnamed groups render as plain rows; named ones get a toggle whose state lives in
            // expanded under node::label.
            if (group.name.isEmpty()) {
                val weight = if (gi == 0) lanePadding else 12.dp
                entries += buildRows(node, group.members, selected, basePfx, weight, expandable)
            } else {
                val subKey = "$node::${group.label}"
                val open = expanded[subKey] == true
                val headerKey = "$basePfx:t"
                // The first toggle sits 8dp tighter than lanePadding, floored at zero: 12dp gives
                // 4dp and 6dp gives 0dp.
                val weight = if (gi == 0) (lanePadding - 8.dp).coerceAtLeast(0.dp) else 12.dp
                entries.add(SlotItem(key = headerKey, weight = weight, content = {
                    SubGroupToggle(
                        group,
                        gi > 0,
                        "s:$node:${group.label}",
                        { expanded[subKey] = !open },
                        { onTest("s:$node:${group.label}", node, group.members) }
                    )
                }))
                if (open) {
                    val moreKey = "$basePfx:dots"
                    // An open subgroup becomes a single Expanded item instead of paired rows.
                    entries.add(SlotItem(key = moreKey, weight = 0.dp, content = {
                        Expanded(group.members, selected, false, createHandler(node, expandable), node)
                    }))
                } else {
                    entries += buildRows(node, group.members, selected, basePfx, 4.dp, expandable)
                }
            }
        }
        return entries
    }

    private fun buildRows(
        node: String,
        option: List<String>,
        selected: String?,
        baseKey: String,
        lanePadding: Dp,
        expandable: String?
    ): List<SlotItem> {
        val out = mutableListOf<SlotItem>()
        option.chunked(2).forEachIndexed { i, members ->
            val atTop = i == 0
            val listPadding = if (atTop) lanePadding else AppTheme.spacingMedium
            out.add(SlotItem(key = "$baseKey:r$i", weight = listPadding, content = { Row(members, node, expandable) }))
        }
        return out
    }

    private fun toggleExpanded(node: String) {
        // A missing entry counts as closed, so the first call opens the group; closing drops its
        // collapsed flag and default details so they reset on reopening.
        val open = !(expandedGroups[stateKey(node)] == true)
        expandedGroups[stateKey(node)] = open
        if (!open) {
            collapsed.remove(node)
            defaultDetails.remove(node)
        }
    }

    private fun collapseNode(node: String) {
        val next = !(collapsed[node] == true)
        // Turning the flag on clears every penStates entry keyed pen:node:, so the shown levels
        // start without any saved state.
        if (next) penStates.keys.filter { it.startsWith("pen:$node:") }.forEach { penStates.remove(it) }
        collapsed[node] = next
    }

    // Sums the recorded values of every history entry whose member list contains the node.
    private fun timestampOf(node: String?): Long =
        if (node == null) 0L else history.sumOf { (members, at) -> if (node in members) at else 0L }

    /**
     * Returns null when the group is not a plain selector; otherwise the callback forwards the
     * group, expandable and picked name to onPick.
     */
    private fun createHandler(group: String, expandable: String?): ((String) -> Unit)? {
        if (!nodeLookup.isPlainSelector(group)) return null
        return { name -> onPick(group, expandable, name) }
    }
}
