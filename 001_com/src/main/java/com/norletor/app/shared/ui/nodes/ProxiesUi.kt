/*
 * Turns a proxy group into a flat list of keyed SlotItem rows, reading group structure from
 * nodeLookup and open or closed flags from shared snapshot maps. buildGroupCard always emits a
 * header, and only when the group is open adds the member area and, for a non-empty resolved
 * chain, a penetration section. buildMemberArea chooses a failover lane layout or
 * subscription-grouped rows that buildRows splits into pairs.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.platform.currentMillis
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.SlotItem
import com.norletor.app.shared.ui.components.clickableWithIndication
import androidx.compose.foundation.combinedClickable
import com.norletor.app.shared.ui.theme.AppTheme

internal class ProxiesUi(
    val nodeLookup: ProxyResolver,
    private val keyPrefix: String,
    val clickEnabled: Boolean,
    val ids: Set<String>,
    val names: List<String>,
    private val history: List<Pair<List<String>, Long>>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val defaultDetails: SnapshotStateMap<String, Map<String, String>>,
    private val penStates: SnapshotStateMap<String, Boolean>,
    val expanded: SnapshotStateMap<String, Boolean>,
    val nodeToggles: SnapshotStateMap<String, Boolean>,
    private val onSelect: (String) -> Unit,
    val onPairSelected: (String, String) -> Unit,
    val onTest: (String, String, List<String>) -> Unit,
    private val onPick: (String, String?, String) -> Unit,
    private val onGroupAction: (String) -> Unit,
    private val hidden: Set<String>,
    private val onMenuAction: (String) -> Unit,
    private val enabled: Boolean
) {
    // Key under which a group's open state is kept in the shared expandedGroups map.
    private fun stateKey(node: String): String = "$keyPrefix|$node"

    /**
     * Every key starts with "c:" plus the node, so items of different groups never collide; a
     * closed group yields only the header item.
     */
    fun buildGroupCard(node: String, preLatency: Boolean): List<SlotItem> {
        val prefix = "c:$node"
        val open = expandedStates[stateKey(node)] == true
        val headerKey = "$prefix:h"
        val out = mutableListOf<SlotItem>()
        out.add(SlotItem(key = headerKey, weight = 0.dp, content = { groupHeader(node, preLatency, open) }))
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
        out.add(SlotItem(key = "$prefix:pen", weight = 10.dp, content = { GroupCardContent(showLevels, this@ProxiesUi, node)() }))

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
                entries.add(SlotItem(key = "$pfx:lane$index", weight = listPadding, content = { MemberAreaContent(members, this@ProxiesUi, node, lane)() }))
            }
            // Lane detail follows a divider only in nested cards and only when findMember returned
            // a lane.
            if (nested && lane != null) {
                entries.add(SlotItem(key = "$pfx:lanediv", weight = 8.dp, content = { Divider() }))
                entries += laneDetail(node, lane, "$pfx:ld", 10.dp)
            }
            return entries
        }
        val selected = nodeLookup.selectedChild(node)
        // Members are sorted by priority before grouping, so each subscription group keeps that
        // order.
        val groups = nodeLookup.sortByPriority(nodeLookup.membersOf(node)).let { nodeLookup.groupBySubscription(it) }
        groups.forEachIndexed { gi, group ->
            val basePfx = "$pfx:s:${group.id}"
            // Unnamed groups render as plain rows; named ones get a toggle whose state lives in
            // expanded under node::label.
            if (group.subscriptionName.isEmpty()) {
                val weight = if (gi == 0) lanePadding else 12.dp
                entries += buildRows(node, group.nodes, selected, basePfx, weight, expandable)
            } else {
                val subKey = "$node::${group.id}"
                val open = expanded[subKey] == true
                val headerKey = "$basePfx:t"
                // The first toggle sits 8dp tighter than lanePadding, floored at zero: 12dp gives
                // 4dp and 6dp gives 0dp.
                val weight = if (gi == 0) (lanePadding - 8.dp).coerceAtLeast(0.dp) else 12.dp
                entries.add(SlotItem(key = headerKey, weight = weight, content = {
                    SectionTitle(
                        group,
                        gi > 0,
                        "s:$node:${group.id}",
                        { expanded[subKey] = !open },
                        { onTest("s:$node:${group.id}", node, group.nodes) }
                    )
                }))
                if (open) {
                    val moreKey = "$basePfx:dots"
                    // An open subgroup becomes a single Expanded item instead of paired rows.
                    entries.add(SlotItem(key = moreKey, weight = 0.dp, content = {
                        Dots(group.nodes, selected, false, createHandler(node, expandable), node)
                    }))
                } else {
                    entries += buildRows(node, group.nodes, selected, basePfx, 4.dp, expandable)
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
            out.add(SlotItem(key = "$baseKey:r$i", weight = listPadding, content = { GridRowsContent(members, this@ProxiesUi, node, expandable)() }))
        }
        return out
    }

    private fun toggleExpanded(node: String) {
        // A missing entry counts as closed, so the first call opens the group; closing drops its
        // collapsed flag and default details so they reset on reopening.
        val open = !(expandedStates[stateKey(node)] == true)
        expandedStates[stateKey(node)] = open
        if (!open) {
            collapsed.remove(node)
            defaultDetails.remove(node)
        }
    }

    internal fun collapseNode(node: String) {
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
    internal fun createHandler(group: String, expandable: String?): ((String) -> Unit)? {
        if (!nodeLookup.isPlainSelector(group)) return null
        return { name -> onPick(group, expandable, name) }
    }

    /*
     * Builds the flat row lists a proxy screen renders, where each SlotItem pairs a unique string key
     * and a top padding with a composable body. penetrationLevels walks a chain's members level by
     * level, and it hands failover members to laneDetail to show their chosen sub-group.
     * subscriptionCard does the same for one subscription. Expansion and selection flags live in
     * Compose snapshot maps keyed by strings built from the prefixes, so a toggle inside a row changes
     * the map and makes the lists rebuild.
     */
    private val protocolExpanded = mutableStateMapOf<String, Boolean>()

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
    LayerHeader(uid, member, level, unlocked)
})
if (unlocked) {
    list.addAll(buildMemberArea(member, eid, uid, nested = false, lanePadding = 6.dp))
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

private fun laneDetail(parent: String, group: ProxyLane, prefix: String, pad: Dp): List<SlotItem> { val uid = "$parent:${group.id}"
// The toggle writes the negation of the value captured here, so the first tap on an unset entry
// collapses the lane.
val sel = checked[uid] ?: true
val gname = group.failoverRef ?: parent
val gd = group.failoverRef
// Rows become clickable only for an enabled group that has a description, and selection reports
// that description as the group name.
val onSel: ((String) -> Unit)? = if (group.dispatcher && gd != null) { name ->
    onPick(gd, null, name)
} else null
val list = mutableListOf(SlotItem("$prefix:h", pad) {
    LaneHeader(parent, group, sel, onSel) { checked[uid] = !sel }
})
if (sel) {
    // Two lanes per row, with 6.dp above the first row and 8.dp above the rest. Five members give
    // rows r0, r1 and r2, and r2 holds one lane.
    group.members.chunked(2).forEachIndexed { index, chunk ->
        list.add(SlotItem("$prefix:r$index", if (index == 0) 6.dp else 8.dp) {
            LaneDetailContent(chunk, this@ProxiesUi, group, gname, onSel)()
        })
    }
}
// This note is added even when the lane is collapsed.
if (group.rejected.isNotEmpty()) {
    list.add(SlotItem("$prefix:inv", 6.dp) {
        LaneDetailInvalidContent(group)()
    })
}
return list
}

/**
 * The header is always present, and the node rows, in nodeLookup priority order and two per row,
 * appear only while the card is expanded.
 */
fun subscriptionCard(subscription: ViewSubscription, timestamp: Long): List<SlotItem> { val key = "sub:${subscription.id}"
val isExpanded = expandedStates[stateKey(key)] == true
val sortedNodes = nodeLookup.sortByPriority(subscription.nodes)
val list = mutableListOf(SlotItem("$key:h", 0.dp) {
    subscriptionHeader(subscription, sortedNodes, isExpanded, timestamp) { toggleExpanded(key) }
})
if (isExpanded) {
    sortedNodes.chunked(2).forEachIndexed { index, chunk ->
        list.add(SlotItem("$key:r$index", AppTheme.spacingMedium) {
            GridRowsContent(chunk, this@ProxiesUi, key, null)()
        })
    }
}
return list
}

    /*
     * Renders the header of one proxy group as a Compose layout, reading every label, icon, count and
     * child list from the ProxyResolver passed to ProxiesUi. groupHeader lays out an icon beside a title
     * line, a badge and a route row, then optionally lists the group's children sorted by priority.
     * Taps, double-taps and badge clicks are routed to handlers keyed by the group's name.
     */
    /**
     * Holds the state lookup and flags shared by every header it draws; clickEnabled decides whether
     * the badge gets a click handler, and names is the set of groups whose badge shows its toggle.
     */

    /**
     * showToggle adds the inline action beside the name, and showRemove hides the child list when
     * true.
     */
    @Composable
    private fun groupHeader(name: String, showToggle: Boolean, showRemove: Boolean) {
        val appColors = AppTheme.colors
        val childNames = nodeLookup.membersOf(name)
        // Children whose priority is non-null are counted as alive, so a group with five members
        // of which three have a priority shows "(3/5)".
        val aliveChildren = childNames.count { nodeLookup.priority(it) != null }
        // Read once here so the child list below marks the group's current selection.
        val active = nodeLookup.selectedChild(name)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        interactionSource = null,
                        indication = null,
                        onClick = remember(this@ProxiesUi, name) { { notifyIfEnabled(name) } },
                        onDoubleClick = remember(this@ProxiesUi, name) { { delegate(name) } },
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon comes first in the row, and the weighted column beside it takes all the
                // remaining width.
                largeIcon(nodeLookup.iconFor(name))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted inner row takes the spare width, which keeps the badge
                        // pinned at the row's end.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = nodeLookup.displayName(name),
                                color = appColors.ink,
                                fontSize = 16.sp,
                                maxLines = 1,
                            )
                            // When shown, the inline action calls notifyRemoved for this group.
                            if (showToggle) {
                                DrillButton(remember(this@ProxiesUi, name) { { notifyRemoved(name) } })
                            }
                            // With fill false the type label only shrinks and ellipsizes when
                            // space runs out, and never stretches to take up spare width.
                            Text(
                                text = nodeLookup.typeLabel(name),
                                modifier = Modifier.weight(1f, fill = false),
                                color = appColors.ink.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                text = "($aliveChildren/${childNames.size})",
                                color = appColors.ink.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                            )
                        }
                        // The badge shows its toggle only for groups listed in names.
                        LatencyTag(
                            value = nodeLookup.priority(name),
                            loading = name in names,
                            onClick =
                                if (clickEnabled) {
                                    remember(this@ProxiesUi, name) { { notifySelected(name) } }
                                } else {
                                    null
                                },
                            background = appColors.paper.copy(alpha = 0.5f),
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    routeRow(
                        nodeLookup.selectionChain(name),
                        nodeLookup.testMeta(name),
                        nodeLookup.balanceLabel(name),
                    )
                }
            }
            // The children are listed only when removal mode is off and the group has at least one
            // member; the list is keyed by the group name.
            if (!showRemove && childNames.isNotEmpty()) {
                Dots(
                    items = nodeLookup.sortByPriority(childNames),
                    current = active,
                    group = true,
                    onClick = createHandler(name, null),
                    name = name,
                )
            }
        }
    }

    /*
     * Draws the collapsible header rows of a proxy list in Compose, one kind per model layer and one
     * per ProxyLane. Both kinds feed headerWithSide with an icon, a title, a mode label with a
     * ready/total count, the selected node's name, a delay, an active flag, a side click handler that
     * exists only when editable, and a timestamp. Layer headers read all their data from model by
     * layer key and build their own toggle and dot handler. Lane headers read from the lane object and
     * take their select and toggle callbacks from the caller.
     */

    @Composable
    private fun LayerHeader(groupKey: String, layer: String, index: Int, isCollapsed: Boolean) {
        val colors = AppTheme.colors
        val members = nodeLookup.membersOf(layer)
        // Members that already have a measured delay.
        val ready = members.count { nodeLookup.priority(it) != null }
        // The same selection string feeds both the muted header text and the Dots row, so the two
        // always show the same node.
        val selected = nodeLookup.selectedChild(layer)
        // The remembered toggle lambda captures isCollapsed, so it is rebuilt whenever the
        // collapsed state changes and passes setPenState the current value.
        Column(
            modifier = Modifier.fillMaxWidth().clickableWithIndication(
                onClick = remember(this, groupKey, index, isCollapsed) {
                    { setPenState(groupKey, index, isCollapsed) }
                },
            ),
        ) {
            // With mode "Auto" and 3 of 5 members already delayed, the subtitle reads "Auto
            // (3/5)".
            HeaderWithSide(
                nodeLookup.iconFor(layer),
                nodeLookup.displayName(layer),
                "${nodeLookup.typeLabel(layer)} ($ready/${members.size})",
                {
                    BasicText(
                        selected.orEmpty(),
                        style = TextStyle(color = colors.textMuted, fontSize = 12.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                nodeLookup.priority(layer),
                names.contains(layer),
                if (clickEnabled) {
                    // The side click handler is created only when editable; read-only headers pass
                    // null.
                    remember(this@ProxiesUi, layer) { { notifyClicked(layer) } }
                } else {
                    null
                },
                timestampOf(layer),
            )
            // The dots are skipped when the header is collapsed or the layer has no members.
            if (!isCollapsed && members.isNotEmpty()) {
                Dots(nodeLookup.sortByPriority(members), selected, true, createHandler(layer, groupKey), layer)
            }
        }
    }

    @Composable
    private fun LaneHeader(
        groupKey: String,
        lane: ProxyLane,
        isCollapsed: Boolean,
        onSelect: ((String) -> Unit)?,
        onToggle: () -> Unit,
    ) {
        val colors = AppTheme.colors
        // The checks run in order, so an empty lane shows modeEmpty and a one-member lane shows
        // modeSingle even when isManual is true.
        val mode = when {
            lane.members.isEmpty() -> Localizer.translate("proxies.modeEmpty")
            lane.members.size == 1 -> Localizer.translate("proxies.modeSingle")
            lane.dispatcher -> Localizer.translate("proxies.modeManual")
            else -> Localizer.translate("proxies.modeAuto")
        }
        // Members that already have a measured delay.
        val ready = lane.members.count { nodeLookup.priority(it) != null }
        // For groupKey "g" and lane id "x" the key is "lane:g:x". It serves both as the
        // active-list key and as a remember key.
        val laneKey = "lane:$groupKey:${lane.id}"
        Column(modifier = Modifier.fillMaxWidth().clickableWithIndication(onClick = onToggle)) {
            // The delay shown is that of the selected node, or null when none is selected. Because
            // && binds tighter than ||, the lane counts as active if laneKey is listed, or if a
            // non-null tag is listed. The timestamp uses the tag first and falls back to the
            // selected node.
            HeaderWithSide(
                lane.icon,
                lane.name,
                "$mode ($ready/${lane.members.size})",
                {
                    BasicText(
                        lane.selected.orEmpty(),
                        style = TextStyle(color = colors.textMuted, fontSize = 12.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                lane.selected?.let { nodeLookup.priority(it) },
                names.contains(laneKey) || lane.failoverRef != null && names.contains(lane.failoverRef),
                if (clickEnabled) {
                    // Keying on lane and groupKey rebuilds the dispatch lambda whenever the lane
                    // object or its group changes.
                    remember(lane, this@ProxiesUi, laneKey, groupKey) {
                        { dispatchNode(lane, laneKey, groupKey) }
                    }
                } else {
                    null
                },
                timestampOf(lane.failoverRef ?: lane.selected),
            )
            if (!isCollapsed && lane.members.isNotEmpty()) {
                // Selection and toggling come from the caller, unlike LayerHeader, which builds
                // its own handlers.
                Dots(lane.members, lane.selected, false, onSelect)
            }
        }
    }

    /*
     * Draws a header row for a node entry: an icon on the left, a flexible middle column with title,
     * subtitle and caller-supplied trailing content, and a fixed-width right column with a count badge
     * and a per-second throughput line.
     */

    /**
     * Only the right column uses count, highlighted and onClick, passing them straight to
     * LatencyTag; trailing is placed unchanged under the title row.
     */
    @Composable
    private fun HeaderWithSide(
        icon: NodeIcon,
        title: String,
        subtitle: String,
        trailing: @Composable () -> Unit,
        count: Int?,
        highlighted: Boolean,
        onClick: (() -> Unit)?,
        speedBytes: Long,
    ) {
        val colors = AppTheme.colors

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        ) {
            largeIcon(icon)

            // With weight(1f), this column takes whatever width is left after the icon, the two
            // spacedBy gaps and the fixed 64dp right column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = title,
                        color = colors.ink,
                        fontSize = 16.sp,
                        maxLines = 1,
                    )
                    // fill = false lets the subtitle shrink and ellipsize when space runs short,
                    // without stretching to fill the row; the title has no weight, so it is
                    // measured first.
                    Text(
                        text = subtitle,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.ink.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // The 12dp end padding keeps the trailing content from running up against the
                // right column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) { trailing() }
            }

            // The fixed 64dp width keeps the middle column's width steady as the speed text
            // changes length.
            Column(
                modifier = Modifier.width(64.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LatencyTag(
                    value = count,
                    loading = highlighted,
                    onClick = onClick,
                    background = colors.paper.copy(alpha = 0.5f),
                )
                // speedBytes is formatted by formatBytes and then given a literal "/s" suffix.
                Text(
                    text = formatBytes(speedBytes) + "/s",
                    color = colors.ink.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }

    /*
     * Draws the header of one subscription in the proxies list: its title, node count, last-update
     * subtitle, status item, list and visibility toggles, and a dots strip when collapsed. Each header
     * reads the view state held by the ProxiesUi instance: node priorities, active list keys, hidden
     * ids and the two enable flags. The toggles send user actions back through the instance's notify
     * methods.
     */
    /**
     * clickEnabled switches on both the ratio-style node count and the list toggle, while enabled
     * controls only the visibility toggle.
     */

  // Header of one subscription: name, node count, update note, status and toggles.
  @Composable
  private fun subscriptionHeader(subscription: ViewSubscription, list: List<String>, expanded: Boolean, reference: Long, onClick: () -> Unit) {
    val subh = AppTheme.colors
    // The time is read once, so the relative update time and subscriptionState are measured from
    // the same instant.
    val now = currentMillis()
    // This prefixed key is both looked up in names and passed to notifyListAction for the
    // subscription's whole list.
    val key = "sub:${subscription.id}"
    // Example: with clickEnabled set and 5 nodes, 3 of them with a non-null priority, the text is
    // "3/5"; otherwise it is just "5".
    val countText = if (clickEnabled) "${list.count { nodeLookup.priority(it) != null }}/${list.size}" else "${list.size}"
    val state = subscription.toUsage(now, reference)
    val subtitle = buildString {
      // The update note appears only when updatedAt is positive, so a zero or negative timestamp
      // gives no relative time.
      if (subscription.updatedAt > 0) append(Localizer.format("proxies.updated", "time" to formatRelativeTime(now, subscription.updatedAt)))
      // The separator goes in only when the update note came first, so the subtitle never starts
      // with " · ".
      autoUpdateSummary(subscription)?.let { append(if (isNotEmpty()) " · " else "").append(it) }
    }
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().clickable(null, null, onClick = onClick)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
          // A blank name falls back to the id, and a disabled subscription is drawn at half alpha.
          Text(if (subscription.name.isBlank()) subscription.id else subscription.name, color = if (subscription.enabled) subh.ink else subh.ink.copy(alpha = 0.5f), fontSize = 16.sp, maxLines = 1)
          Text("($countText)", color = subh.ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
          if (!subscription.enabled) Text(Localizer.translate("proxies.subDisabled"), color = subh.ink.copy(alpha = 0.7f), fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.border(1.dp, subh.ink.copy(alpha = 0.3f), AppTheme.pillShape).padding(horizontal = 8.dp, vertical = 1.dp))
        }
        val listActive = names.contains(key)
        // The toggle is disabled when list is empty.
        val listToggleEnabled = clickEnabled && list.isNotEmpty()
        // Keys on the instance, key and list rebuild the lambda when any of them changes, so it
        // never keeps an old list.
        val onListToggle = remember(this@ProxiesUi, key, list) { { notifyListAction(key, list) } }
        iconTestButton(listActive, listToggleEnabled, onListToggle)
        val isHidden = hidden.contains(subscription.id)
        val onVisibilityToggle = remember(this@ProxiesUi, subscription) { { notifyUnsubscribed(subscription) } }
        iconRefreshButton(isHidden, enabled, onVisibilityToggle)
      }
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium)) {
        Text(subtitle, color = subh.ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (state != null) UsageColumn(state)
      }
      // The dots strip is shown only while collapsed and only when there are nodes.
      if (!expanded) {
        if (list.isNotEmpty()) Dots(list, null, true, null)
      }
    }
  }

    /*
     * Renders a section header for a list of proxy entries. The class holds a click-enable flag and a
     * list of names that its composable reads. SectionTitle draws the entry's name in a full-width
     * clickable row, with a badge beside it that reflects whether a given rule appears in those names.
     */
    /**
     * The names list is the set that each title's source rule is looked up in, and clickEnabled
     * decides whether the badge gets its click handler.
     */
    @Suppress("FunctionName")
    // Section title row with an optional spacer above it and a marker on the right
    // that shows whether the source rule is in [names].
    @Composable
    private fun SectionTitle(
        title: ProxyEntry,
        withSpacer: Boolean,
        sourceRule: String,
        onAction: () -> Unit,
        onClickSourceRule: () -> Unit,
    ) {
        val colors = AppTheme.colors
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When withSpacer is true, a Divider and a 4dp gap come before the row. When it is
            // false, the row sits at the top of the column.
            if (withSpacer) {
                Divider()
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickableWithIndication(null, null, onClick = onAction),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the badge leaves, so a long name is
                // cut to one line with an ellipsis and does not push the badge out of view.
                Text(
                    text = title.subscriptionName,
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                // The badge flag is an exact list match: sourceRule "a" with names ["a", "b"]
                // gives true, and an empty list always gives false. When clickEnabled is false,
                // the handler passed is null.
                LatencyTag(
                    null,
                    names.contains(sourceRule),
                    if (clickEnabled) onClickSourceRule else null,
                    colors.paper.copy(alpha = 0.5f),
                )
            }
        }
    }

    /*
     * Renders proxy lanes in Compose as summary cards, a wrapped grid of route tags, and a large node
     * icon. ProxiesUi holds the lane lookup, the set of active tags, the list of expanded names and a
     * click flag, and its composables read these shared values. laneCard asks nodeLookup for a
     * transport label and priority and passes them to MemberCard. routeRow hands the hops and labels
     * to RouteRowContent along with this instance.
     */
    /**
     * A tag in ids is drawn as active; a tag counts as expanded when names holds it bare or in the
     * form "m:<key>:<tag>".
     */

    @Composable
    internal fun laneCard(key: String, lane: ProxyLane, selected: Boolean, modifier: Modifier) {
        val firstTag = lane.selected
        // A lane without a tag gets a dimmed placeholder card showing its name and an empty-mode
        // message. The early return means nodeLookup is never queried with a null tag.
        if (firstTag == null) {
            val colors = AppTheme.colors
            val shape = AppTheme.cardShape
            Column(
                modifier = modifier
                    .clip(shape)
                    .background(colors.paper.copy(alpha = 0.6f))
                    .border(1.dp, colors.ink.copy(alpha = 0.05f), shape)
                    .padding(AppTheme.spacingLarge),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(lane.name, color = colors.ink.copy(alpha = 0.6f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(Localizer.translate("proxies.modeEmpty"), color = colors.ink.copy(alpha = 0.36f), fontSize = 12.sp, maxLines = 1)
            }
            return
        }
        val name = lane.name
        val icon = lane.icon
        val meta = nodeLookup.transportLabel(firstTag)
        val priority = nodeLookup.priority(firstTag)
        val isActive = ids.contains(firstTag)
        // With key "a" and tag "b", either "m:a:b" or "b" in names marks the item as expanded.
        val isExpanded = names.contains("m:$key:$firstTag") || names.contains(firstTag)
        // When clickEnabled is false, onTest is null and the item gets no handler. Otherwise
        // remember, keyed on this instance, key and tag, keeps one lambda across recompositions,
        // and that lambda calls notifyPair with the pair.
        MemberCard(
            name = name,
            icon = icon,
            subtitle = meta,
            selected = selected,
            latency = priority,
            testing = isExpanded,
            onTest = if (clickEnabled) remember(this, key, firstTag) { { notifyPair(key, firstTag) } } else null,
            onSelect = null,
            modifier = modifier,
            unsupported = isActive,
        )
    }

    @Composable
    private fun routeRow(
        tags: List<String>,
        key: String?,
        activeTag: String? = null,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp, bottom = 4.dp),
        ) {
            // Passing this ProxiesUi lets the row content read the same lookup.
            with(RouteRowContent(activeTag, this@ProxiesUi, tags, key)) { RouteRow() }
        }
    }

    @Composable
    private fun largeIcon(icon: NodeIcon) {
        // Nothing is drawn for icons without an image.
        if (!icon.hasSvg) return
        // A 52dp box with 2dp of top padding holds the 46dp icon, aligned to the top centre.
        Box(
            modifier = Modifier
                .size(52.dp)
                .padding(top = 2.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            NodeIconView(icon, width = 46.dp, height = 46.dp)
        }
    }

    /*
     * Draws proxy names as rows of round dots and sends user actions to the callbacks given at
     * construction. The class holds no state of its own: its maps are Compose SnapshotStateMap
     * instances, so writes such as setPenState's trigger recomposition of any reader. Dots highlights
     * the entry equal to current and sends taps to its onClick only when clickEnabled is true. The
     * small helper methods each forward to one callback, sometimes reordering or fixing arguments.
     */
    /**
     * clickEnabled gates every dot's clickable modifier and the onSelect call in notifyIfEnabled, but
     * not the other helpers.
     */

    /**
     * Lays out one dot per item, wrapping onto new lines as width runs out, with 4dp gaps both
     * ways.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun Dots(
        items: List<String>,
        current: String?,
        group: Boolean,
        onClick: ((String) -> Unit)?,
        name: String? = null,
    ) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (group) 14.dp else 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With current left null, no dot is selected, because nodeName is a non-null String
            // and never equals null.
            items.forEach { nodeName ->
                val selected = nodeName == current
                val color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outline
                }
                // A selected dot is 32dp with a 4dp shadow tinted by the primary colour at 45% and
                // 55% alpha. Other dots are 16dp with no elevation and use the outline colour.
                Box(
                    modifier = Modifier
                        .shadow(
                            elevation = if (selected) 4.dp else 0.dp,
                            shape = CircleShape,
                            ambientColor = color.copy(
                                alpha = 0.45f,
                            ),
                            spotColor = color.copy(
                                alpha = 0.55f,
                            ),
                        )
                        .size(
                            if (selected) 32.dp else 16.dp,
                        )
                        .background(
                            color = color,
                            shape = CircleShape,
                        )
                        .then(
                            if (clickEnabled) {
                                // When clickEnabled is false, the plain Modifier adds nothing, so
                                // the dot draws but ignores taps.
                                Modifier.clickable { onClick?.invoke(nodeName) }
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    // Only the selected dot shows a white 16dp check mark centred inside its 32dp
                    // circle.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(
                                16.dp,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * The callback receives payload second and value third, so the argument order differs from
     * this method's parameter order.
     */
    private fun emitAction(
        key: String,
        value: String,
        payload: String,
    ) = onPick(key, payload, value)

    /**
     * Passes null as the second argument, which separates it from emitAction's full form.
     */
    private fun emitPartial(
        key: String,
        value: String,
    ) = onPick(key, null, value)

    /**
     * Unlike notifySelected and notifyClicked, this one calls onSelect only while clickEnabled is
     * true.
     */
    private fun notifyIfEnabled(key: String) {
        if (clickEnabled) {
            onSelect(key)
        }
    }

    private fun delegate(key: String) = toggleExpanded(key)

    private fun notifyRemoved(key: String) = onGroupAction(key)

    private fun notifySelected(key: String) = onSelect(key)

    private fun setPenState(
        key: String,
        group: Int,
        expand: Boolean,
    ) {
        // Stores the inverse of expand under a composite key. For example, key "a", group 2,
        // expand true gives penStates["pen:a:2"] = false.
        penStates["pen:$key:$group"] = !expand
    }

    private fun notifyClicked(key: String) = onSelect(key)

    // Selects the node's target when it has one, otherwise adds its single proxy.
    private fun dispatchNode(
        group: ProxyLane,
        key: String,
        value: String,
    ) {
        // When the target is present, let returns onSelect's Unit result, which is non-null, so
        // the elvis branch and group.selected are skipped.
        group.failoverRef?.let { target ->
            onSelect(target)
        } ?: group.selected?.let { provider ->
            onTest(key, value, listOf(provider))
        }
    }

    private fun notifyListAction(
        key: String,
        value: List<String>,
    ) {
        // The same key is passed as both the first and second argument, along with the whole list.
        onTest(key, key, value)
    }

    /**
     * Only the subscription's id reaches onMenuAction.
     */
    private fun notifyUnsubscribed(subscription: ViewSubscription) = onMenuAction(
        subscription.id,
    )

    /**
     * Forwards both strings to onPairSelected in the same order they arrive.
     */
    private fun notifyPair(
        key: String,
        value: String,
    ) = onPairSelected(key, value)
}
