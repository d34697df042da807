/*
 * Draws the collapsible header rows of a proxy list in Compose, one kind per model layer and one
 * per ProxyLane. Both kinds feed headerWithSide with an icon, a title, a mode label with a
 * ready/total count, the selected node's name, a delay, an active flag, a side click handler that
 * exists only when editable, and a timestamp. Layer headers read all their data from model by
 * layer key and build their own toggle and dot handler. Lane headers read from the lane object and
 * take their select and toggle callbacks from the caller.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.clickableWithIndication
import com.norletor.app.shared.ui.theme.AppTheme

private class ProxiesUi(
    val model: ProxiesModel,
    val editable: Boolean,
    private val activeKeys: List<String>,
    private val history: List<Pair<List<String>, Long>>,
    val expanded: SnapshotStateMap<String, Boolean>,
    private val drafts: SnapshotStateMap<String, Map<String, String>>,
    val collapsed: SnapshotStateMap<String, Boolean>,
    private val onGroupAction: (String) -> Unit,
    private val onAddItem: (String, String, List<String>) -> Unit,
    private val onEditItem: (String, String, String) -> Unit,
    private val onDeleteItem: (String) -> Unit,
) {
    @Composable
    private fun LayerHeader(groupKey: String, layer: String, index: Int, isCollapsed: Boolean) {
        val colors = AppTheme.colors
        val members = model.layerMembers(layer)
        // Members that already have a measured delay.
        val ready = members.count { model.delayOf(it) != null }
        // The same selection string feeds both the muted header text and the Dots row, so the two
        // always show the same node.
        val selected = model.selectedIn(layer)
        // The remembered toggle lambda captures isCollapsed, so it is rebuilt whenever the
        // collapsed state changes and passes setPenState the current value.
        Column(
            modifier = Modifier.fillMaxWidth().clickableWithIndication(
                onClick = remember(this, groupKey, index, isCollapsed) {
                    { setPenState(this, groupKey, index, isCollapsed) }
                },
            ),
        ) {
            // With mode "Auto" and 3 of 5 members already delayed, the subtitle reads "Auto
            // (3/5)".
            headerWithSide(
                model.layerIcon(layer),
                model.layerName(layer),
                "${model.layerMode(layer)} ($ready/${members.size})",
                {
                    BasicText(
                        selected,
                        style = TextStyle(color = colors.textMuted, fontSize = 12.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                model.delayOf(layer),
                activeKeys.contains(layer),
                if (editable) {
                    // The side click handler is created only when editable; read-only headers pass
                    // null.
                    remember(this@ProxiesUi, layer) { { notifyClicked(this@ProxiesUi, layer) } }
                } else {
                    null
                },
                timestampOf(layer),
            )
            // The dots are skipped when the header is collapsed or the layer has no members.
            if (!isCollapsed && members.isNotEmpty()) {
                Dots(model.sortedNodes(members), selected, true, makeActionHandler(layer, groupKey), layer)
            }
        }
    }

    @Composable
    private fun LaneHeader(
        groupKey: String,
        lane: ProxyLane,
        isCollapsed: Boolean,
        onSelect: (String) -> Unit,
        onToggle: () -> Unit,
    ) {
        val colors = AppTheme.colors
        // The checks run in order, so an empty lane shows modeEmpty and a one-member lane shows
        // modeSingle even when isManual is true.
        val mode = when {
            lane.members.isEmpty() -> Localizer.translate("proxies.modeEmpty")
            lane.members.size == 1 -> Localizer.translate("proxies.modeSingle")
            lane.isManual -> Localizer.translate("proxies.modeManual")
            else -> Localizer.translate("proxies.modeAuto")
        }
        // Members that already have a measured delay.
        val ready = lane.members.count { model.delayOf(it) != null }
        // For groupKey "g" and lane id "x" the key is "lane:g:x". It serves both as the
        // active-list key and as a remember key.
        val laneKey = "lane:$groupKey:${lane.id}"
        Column(modifier = Modifier.fillMaxWidth().clickableWithIndication(onClick = onToggle)) {
            // The delay shown is that of the selected node, or null when none is selected. Because
            // && binds tighter than ||, the lane counts as active if laneKey is listed, or if a
            // non-null tag is listed. The timestamp uses the tag first and falls back to the
            // selected node.
            headerWithSide(
                lane.icon,
                lane.title,
                "$mode ($ready/${lane.members.size})",
                {
                    BasicText(
                        lane.selectedNode.orEmpty(),
                        style = TextStyle(color = colors.textMuted, fontSize = 12.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                lane.selectedNode?.let { model.delayOf(it) },
                activeKeys.contains(laneKey) || lane.tag != null && activeKeys.contains(lane.tag),
                if (editable) {
                    // Keying on lane and groupKey rebuilds the dispatch lambda whenever the lane
                    // object or its group changes.
                    remember(lane, this@ProxiesUi, laneKey, groupKey) {
                        { dispatchNode(lane, this@ProxiesUi, laneKey, groupKey) }
                    }
                } else {
                    null
                },
                timestampOf(lane.tag ?: lane.selectedNode),
            )
            if (!isCollapsed && lane.members.isNotEmpty()) {
                // Selection and toggling come from the caller, unlike LayerHeader, which builds
                // its own handlers.
                Dots(lane.members, lane.selectedNode, false, onSelect)
            }
        }
    }
}
