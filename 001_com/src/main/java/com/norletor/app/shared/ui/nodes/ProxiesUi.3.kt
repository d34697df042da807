/*
 * Renders the header of one proxy group as a Compose layout, reading every label, icon, count and
 * child list from the ProxyState passed to ProxiesUi. groupHeader lays out an icon beside a title
 * line, a badge and a route row, then optionally lists the group's children sorted by priority.
 * Taps, double-taps and badge clicks are routed to handlers keyed by the group's name.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.components.combinedClickableWithIndication
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Holds the state lookup and flags shared by every header it draws; clickEnabled decides whether
 * the badge gets a click handler, and names is the set of groups whose badge shows its toggle.
 */
private class ProxiesUi(
    private val nodeLookup: ProxyState,
    private val clickEnabled: Boolean,
    private val names: List<String>,
    private val history: List<Pair<List<String>, Long>>,
) {
    /**
     * showToggle adds the inline action beside the name, and showRemove hides the child list when
     * true.
     */
    @Composable
    private fun groupHeader(name: String, showToggle: Boolean, showRemove: Boolean) {
        val appColors = AppTheme.getColors()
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
                    .combinedClickableWithIndication(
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
                                showAction(remember(this@ProxiesUi, name) { { notifyRemoved(name) } })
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
                        showCountBadge(
                            priority = nodeLookup.priority(name),
                            showToggle = name in names,
                            onClick =
                                if (clickEnabled) {
                                    remember(this@ProxiesUi, name) { { notifySelected(name) } }
                                } else {
                                    null
                                },
                            color = appColors.paper.copy(alpha = 0.5f),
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
                renderListStatic(
                    children = nodeLookup.sortByPriority(childNames),
                    selected = active,
                    showIndicator = true,
                    onSelectChild = makeActionHandler(name, null),
                    scrollKey = name,
                )
            }
        }
    }

}
