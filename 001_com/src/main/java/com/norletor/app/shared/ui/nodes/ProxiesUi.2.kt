/*
 * Builds the flat row lists a proxy screen renders, where each SlotItem pairs a unique string key
 * and a top padding with a composable body. penetrationLevels walks a chain's members level by
 * level, and it hands failover members to laneDetail to show their chosen sub-group.
 * subscriptionCard does the same for one subscription. Expansion and selection flags live in
 * Compose snapshot maps keyed by strings built from the prefixes, so a toggle inside a row changes
 * the map and makes the lists rebuild.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.ui.components.SlotItem
import com.norletor.app.shared.ui.theme.AppTheme

class ProxiesUi(private val groups: List<ProxyGroup>, private val nodes: List<ProxyNode>, private val searchState: SearchBarState, private val subscriptions: List<Subscription> = emptyList(), private val nodeLatencies: Map<String, Long> = emptyMap(), val nodeLookup: ProxyResolver, val onSelect: (String, String) -> Unit, private val onTestDelay: (String) -> Unit, private val onUpdateSubscription: (String) -> Unit, private val onEditSubscription: (String) -> Unit, private val onDeleteSubscription: (String) -> Unit, private val onSetSubscriptionEnabled: (String, Boolean) -> Unit) {
    private val names = groups.map { it.name }
    private val filteredGroups: List<ProxyGroup>
    private val filteredNodes: List<ProxyNode>
    private val selectableNodes: List<String>
    private val showDelegateTable: Boolean
    private val showChain: Boolean
    private val chains: List<Pair<List<String>, Long>>
    private val bestChain: Long?
    private val collapsed = mutableStateMapOf<String, Boolean>()
    private val expandedStates = mutableStateMapOf<String, Boolean>()
    private val protocolExpanded = mutableStateMapOf<String, Boolean>()
    private val penStates = mutableStateMapOf<String, Boolean>()
    /**
     * Keyed by "parent:groupKey" as laneDetail builds it. A missing entry reads as selected.
     */
    val checked = mutableStateMapOf<String, Boolean>()
    private val allProxiesExpanded = mutableStateOf(false)
    private val delegateDetailExpanded = mutableStateOf(false)
    private val penStaticExpanded = mutableStateOf(true)
    private val chainExpanded = mutableStateOf(true)

    /**
     * Rows always start with a divider, and every level after the first gets its own divider. For
     * example, prefix "p" with members [a, b] yields p:pdiv, p:L1:h, then p:L2:div, p:L2:h, plus
     * any member-area and lane rows.
     */
    private fun penetrationLevels(uid: String, members: List<String>, prefix: String): List<SlotItem> { val list = mutableListOf(SlotItem("$prefix:pdiv", 8.dp) {
    HorizontalDivider()
})
members.forEachIndexed { index, member -> val level = index + 1
val eid = "$prefix:L$level"
if (index > 0) {
    list.add(SlotItem("$eid:div", AppTheme.spacingMedium) {
        HorizontalDivider()
    })
}
// Levels count from 1. A level with no entry in penStates counts as unlocked, so its member area
// shows until a false is stored.
val unlocked = penStates["pen:$uid:$level"] ?: true
list.add(SlotItem("$eid:h", 10.dp) {
    PenetrationHeader(uid, member, level, unlocked)
})
if (unlocked) {
    list.addAll(buildMemberArea(member, eid, uid, single = false, pad = 6.dp))
}
if (nodeLookup.isFailoverGroup(member)) {
    nodeLookup.findMember(member, nodeLookup.membersFor(member))?.let { sub ->
        list.add(SlotItem("$eid:ldiv", AppTheme.spacingMedium) {
            HorizontalDivider()
        })
        list.addAll(laneDetail(member, sub, "$eid:ld", 10.dp))
    }
}
}
return list
}

private fun laneDetail(parent: String, group: ProxyGroup, prefix: String, pad: Dp): List<SlotItem> { val uid = "$parent:${group.key}"
// The toggle writes the negation of the value captured here, so the first tap on an unset entry
// collapses the lane.
val sel = checked[uid] ?: true
val gname = group.description ?: parent
val gd = group.description
// Rows become clickable only for an enabled group that has a description, and selection reports
// that description as the group name.
val onSel: ((String) -> Unit)? = if (group.enabled && gd != null) { name ->
    onSelect(gd, name)
} else null
val list = mutableListOf(SlotItem("$prefix:h", pad) {
    NodeHeader(parent, group, sel, onSel) { checked[uid] = !sel }
})
if (sel) {
    // Two lanes per row, with 6.dp above the first row and 8.dp above the rest. Five members give
    // rows r0, r1 and r2, and r2 holds one lane.
    group.members.chunked(2).forEachIndexed { index, chunk ->
        list.add(SlotItem("$prefix:r$index", if (index == 0) 6.dp else 8.dp) {
            LaneGrid(chunk, onSel, group.enabled, gname, nodeLookup)
        })
    }
}
// This note is added even when the lane is collapsed.
if (group.invalidTags.isNotEmpty()) {
    list.add(SlotItem("$prefix:inv", 6.dp) {
        InvalidTagsNote(group)
    })
}
return list
}

/**
 * The header is always present, and the node rows, in nodeLookup priority order and two per row,
 * appear only while the card is expanded.
 */
fun subscriptionCard(subscription: ViewSubscription, timestamp: Long): List<SlotItem> { val key = "sub:${subscription.id}"
val isExpanded = expandedSubscriptions[stateKey(key)] == true
val sortedNodes = nodeLookup.sortByPriority(subscription.nodes)
val list = mutableListOf(SlotItem("$key:h", 0.dp) {
    SubscriptionHeader(subscription, sortedNodes, isExpanded, timestamp) { onToggle(key) }
})
if (isExpanded) {
    sortedNodes.chunked(2).forEachIndexed { index, chunk ->
        list.add(SlotItem("$key:r$index", AppTheme.spacingMedium) {
            SubscriptionNodes(chunk, key)
        })
    }
}
return list
}

}
