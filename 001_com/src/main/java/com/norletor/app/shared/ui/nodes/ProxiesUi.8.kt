/*
 * Renders proxy lanes in Compose as summary cards, a wrapped grid of route tags, and a large node
 * icon. ProxiesUi holds the lane lookup, the set of active tags, the list of expanded names and a
 * click flag, and its composables read these shared values. laneCard asks nodeLookup for a
 * transport label and priority and passes them to showSubscriptionItem. routeRow measures the
 * available width, builds the row layout with buildRouteRows and hands it to RouteRowContent along
 * with this instance.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * A tag in ids is drawn as active; a tag counts as expanded when names holds it bare or in the
 * form "m:<key>:<tag>".
 */
internal class ProxiesUi(
    private val nodeLookup: ProxyState,
    private val clickEnabled: Boolean,
    private val ids: Set<String>,
    private val names: List<String>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
) {

    @Composable
    private fun laneCard(key: String, lane: ProxyLane, selected: Boolean, modifier: Modifier) {
        val firstTag = lane.tag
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
                Text(Localizer.tr("proxies.modeEmpty"), color = colors.ink.copy(alpha = 0.36f), fontSize = 12.sp, maxLines = 1)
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
        // When clickEnabled is false, onClick is null and the item gets no handler. Otherwise
        // remember, keyed on this instance, key and tag, keeps one lambda across recompositions,
        // and that lambda calls notifyPair with the pair.
        showSubscriptionItem(
            label = name,
            icon = icon,
            meta = meta,
            selected = selected,
            priority = priority,
            expanded = isExpanded,
            onClick = if (clickEnabled) remember(this, key, firstTag) { { notifyPair(key, firstTag) } } else null,
            onTest = null,
            modifier = modifier,
            active = isActive,
        )
    }

    @Composable
    private fun routeRow(
        tags: List<String>,
        key: String,
        activeTag: String? = null,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp, bottom = 4.dp),
        ) {
            val density = LocalDensity.current
            val bodyFontPx = with(density) { 12.sp.toPx() }
            // Each cell takes an equal share of the width left after the gaps, with a floor of
            // 52dp. For example, with 3 columns, 8dp gaps and a 360dp width, a cell is (360 − 16)
            // / 3 ≈ 114.7dp.
            val cellWidthPx = with(density) {
                ((maxWidth - ((RouteGridCols - 1) * RouteGridGap)) / RouteGridCols)
                    .coerceAtLeast(52.dp)
                    .toPx()
            }
            // The rows are cached across recompositions and rebuilt when the scope, activeTag,
            // cell width or font size changes.
            val rows = remember(this, activeTag, cellWidthPx, bodyFontPx) {
                with(density) {
                    // All measures are converted to pixels here, and the total width comes from
                    // the pixel constraints rather than the dp value.
                    buildRouteRows(
                        totalW = constraints.maxWidth.toFloat(),
                        spacingW = RouteGridGap.toPx(),
                        gapY = RouteGridGap.toPx(),
                        horizontalPadding = 28.dp.toPx(),
                        bodyFontPx = bodyFontPx,
                        cellWidthPx = cellWidthPx,
                        entries = tags,
                        activeTag = activeTag,
                    )
                }
            }
            // Passing this ProxiesUi as owner lets the row content call back into the same
            // instance.
            RouteRowContent(
                rows = rows,
                key = key,
                owner = this@ProxiesUi,
            )
        }
    }

    @Composable
    private fun largeIcon(icon: NodeIcon) {
        // Nothing is drawn for icons without an image.
        if (!icon.hasImage) return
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
}
