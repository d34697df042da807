/*
 * Builds the on-screen form of a proxy route. splitHops divides the hop names into the node's own
 * hops, an upstream detour chain and a trailing label. ChainHops then turns that split into one
 * flat sequence of HopName entries, HopArrow icons and an UpstreamBadge. That sequence goes into
 * either a wrapping FlowRow or a single clipped Row. ProxyResolver supplies the outbounds, detour
 * chains, icons and display names for every name shown, and dropUpstreamHop is a separate trim of
 * the first hop.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.circle_arrow_right
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Renders a proxy node's [hops] as a connected path of hop names joined by arrows.
 *
 * When the last hop resolves to an outbound with a detour, the hops before it are
 * shown first, then an upstream pill, then the detour chain (leaving out hops that
 * are already in [hops]), and finally the last hop itself.
 */
@Composable
fun ChainHops(
    resolver: ProxyResolver,
    hops: List<String>,
    modifier: Modifier = Modifier,
    style: TextStyle2 = TextStyle2.LABEL,
    /**
     * `true` wraps long paths onto extra lines. `false` keeps a single
     * non-wrapping row with a clipped tail.
     */
    wrap: Boolean = false,
    /** `true` omits the trailing node label after the upstream chain. */
    hideLabel: Boolean = false,
) {
    val state = splitHops(resolver, hops)
    // The sequence is held in one lambda so that FlowRow and Row emit exactly the same children
    // and only the container and spacing differ.
    val Sequence: @Composable () -> Unit = {
        val own = state.nodes
        val reselect = state.reselect
        val orb = state.label
        own.forEachIndexed { i, node ->
            if (i > 0) HopArrow(style)
            HopName(resolver, node, style)
        }
        if (orb != null) {
            // The arrow before the badge is skipped when there are no own hops, so the path never
            // begins with an arrow. No arrow follows the badge, so the first detour hop sits
            // directly beside it.
            if (own.isNotEmpty()) HopArrow(style)
            UpstreamBadge()
            reselect.forEachIndexed { i, node ->
                if (i > 0) HopArrow(style)
                HopName(resolver, node, style)
            }
            // When reselect is empty and the label is shown, the result is the badge, an arrow and
            // the last hop, for example "A → badge → C".
            if (!hideLabel) {
                HopArrow(style)
                HopName(resolver, orb, style)
            }
        }
    }
    if (wrap) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) { Sequence() }
    } else {
        // clipToBounds cuts off whatever overflows the single non-wrapping row instead of letting
        // it draw past the modifier's bounds.
        Row(
            modifier = modifier.clipToBounds(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { Sequence() }
    }
}

@Composable
fun HopName(
    resolver: ProxyResolver,
    name: String,
    style: TextStyle2 = TextStyle2.LABEL,
) {
    val iconAst = resolver.iconFor(name)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 4.dp gap appear only when the resolved icon has SVG content. Without
        // it, the text starts flush.
        if (iconAst.hasSvg) {
            // Both icon dimensions come from style.tracking, so the icon is always square.
            NodeIconView(iconAst, width = style.tracking, height = style.tracking)
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = resolver.displayName(name),
            color = AppTheme.colors.ink.copy(alpha = style.lineSpacing),
            fontSize = style.size,
            fontWeight = style.weight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Splits [hops] for display. When the last hop's outbound has a detour, returns the
 * hops before it, the detour and its chain without hops already in [hops], and the
 * last hop as label; otherwise returns [hops] unchanged with no upstream part.
 */
fun splitHops(resolver: ProxyResolver, hops: List<String>): SelectionState {
    // An empty hops list gives an all-empty state with a null label, so ChainHops draws nothing.
    val last = hops.lastOrNull() ?: return SelectionState(emptyList(), emptyList(), null)
    val outbound = resolver.outbound(last)
    val upstream = outbound?.detour
    if (outbound != null && upstream != null) {
        val before = hops.toSet()
        val own = hops.dropLast(1)
        // For example, take hops [A, B, C] where C detours to D and D's chain is [E, A]. [D, E, A]
        // minus {A, B, C} gives reselect [D, E] and own [A, B], which is drawn as A → B → badge D
        // → E → C.
        val reselect = (listOf(upstream) + resolver.selectionChain(upstream)).filter { it !in before }
        return SelectionState(own, reselect, last)
    }
    // This branch covers a last hop with no resolvable outbound and an outbound whose detour is
    // null.
    return SelectionState(hops, emptyList(), null)
}

/**
 * Drops the first hop when the path has more than one hop and the first one is a
 * policy tag.
 */
fun dropUpstreamHop(resolver: ProxyResolver, hops: List<String>): List<String> =
    if (hops.size > 1 && resolver.isPolicyTag(hops.first())) hops.drop(1) else hops

/** Arrow between two hops, tinted ink at the style's arrow alpha. */
@Composable
private fun HopArrow(
    style: TextStyle2,
) {
    // The arrow's alpha is read from style.height, which is separate from the text alpha that
    // HopName reads from style.lineSpacing.
    ObIcon(
        resource = Res.Drawable.circle_arrow_right(),
        modifier = Modifier.size(16.dp),
        tint = AppTheme.colors.ink.copy(alpha = style.height),
    )
}

/** Pill label marking where the upstream part of the route starts. */
@Composable
private fun UpstreamBadge() {
    // The text comes from the localized proxies.chainUpstream key at a fixed 10.sp and ignores the
    // style passed to ChainHops.
    Text(
        text = Localizer.translate("proxies.chainUpstream"),
        modifier = Modifier
            .clip(AppTheme.pillShape)
            .background(AppTheme.colors.paper)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = AppTheme.colors.ink2,
        fontSize = 10.sp,
        maxLines = 1,
    )
}
