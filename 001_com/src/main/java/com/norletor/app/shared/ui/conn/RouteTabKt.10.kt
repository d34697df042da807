/*
 * Builds the route tab's display strings and draws the vertical rail beside each stage. Target
 * labels come from the target's kind, port and scheme, and predicted hits are turned into one line
 * each through Localizer keys derived from the hit kind. The rail is painted inside a DrawScope
 * from the stage dot and marker dimensions. Picking a quick site updates the site list, focus and
 * view model in a fixed order, and a dotted IPv4 can be folded into its numeric value.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.route.RoutePrediction
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.nodes.getSuccessColor

// Route tab helpers: target kind and port labels, the predicted hit text, the stage rail
// drawing, quick-site selection and IPv4 parsing. The stage rail dimensions used below are
// declared with the rest of the route tab:
//   StageDotSize, StageDotTop, StageRailWidth, StageMarkerTop, StageMarkerSize: Dp

private val SuccessColor: Color = getSuccessColor()

/** A direct hop on a direct chain reads as the direct exit. */
private fun hopLabel(hop: String, final: String): String =
    if (hop == "direct" && final == "direct") Localizer.translate("route.exitDirect") else hop

private fun kindLabel(target: RouteTarget): String = when (target.kind) {
    RouteTarget.Kind.Domain -> Localizer.translate("route.kindDomain")
    // IP kinds use fixed text, while only the domain kind is translated.
    RouteTarget.Kind.IPv4 -> "IPv4"
    RouteTarget.Kind.IPv6 -> "IPv6"
}

/** The explicit port, or the scheme's default port when none was given. */
private fun portLabel(target: RouteTarget): String =
    if (target.port != null) {
        // An explicit port is shown alone, with no scheme.
        Localizer.format("route.port", "port" to target.port)
    } else {
        Localizer.format(
            "route.portDefault",
            "port" to target.defaultPort,
            "scheme" to target.scheme.uppercase(),
        )
    }

/** One line per distinct predicted hit; `null` when there are none. */
private fun hitsText(prediction: RoutePrediction): String? =
    prediction.route.hits.map { hit ->
        val kindText = Localizer.translate("route.hit." + hit.kind)
        when {
            // A rule-set hit with a matched entry shows the set's value, then the entry kind,
            // which falls back to the "ip" key when empty, and then the entry itself.
            hit.kind == "rule_set" && hit.entry.isNotEmpty() ->
                hit.value + " \u00b7 " + Localizer.translate("route.hit." + hit.entryKind.ifEmpty { "ip" }) + " " + hit.entry
            hit.kind == "rule_set" -> kindText + " " + hit.value
            // Trimming drops the trailing space that an empty entry would leave.
            hit.kind == "ip_is_private" -> (kindText + " " + hit.entry).trim()
            else -> kindText + " " + hit.value
        }
    }.distinct().joinToString("\n").ifEmpty { null }

/**
 * The vertical rail beside a stage: it starts and/or ends at the stage dot, is dashed on
 * request, and otherwise leaves a gap around the stage marker.
 */
private fun DrawScope.drawStageRail(startsAtDot: Boolean, endsAtDot: Boolean, dashed: Boolean, color: Color) {
    val x = (StageRailWidth / 2).toPx()
    // The vertical centre of the stage dot, which serves as the rail's start or end point.
    val dotCenter = (StageDotTop + StageDotSize / 2).toPx()
    val top = if (startsAtDot) dotCenter else 0f
    val bottom = if (endsAtDot) dotCenter else size.height
    // Dashes are drawn 4dp on and 3dp off.
    val effect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())) else null

    fun segment(from: Float, to: Float) {
        // Zero-length or inverted spans are skipped, so a marker near the top produces no upper
        // piece.
        if (to > from) {
            drawLine(
                color.copy(alpha = 0.45f),
                Offset(x, from),
                Offset(x, to),
                strokeWidth = 1.dp.toPx(),
                pathEffect = effect,
            )
        }
    }

    // A rail that starts at the dot is drawn in one piece without a marker gap, and the gap is
    // left only otherwise.
    if (startsAtDot) {
        segment(top, bottom)
    } else {
        // The rail stops 1dp above the marker and resumes 1dp below it.
        segment(top, (StageMarkerTop - 1.dp).toPx())
        segment((StageMarkerTop + StageMarkerSize + 1.dp).toPx(), bottom)
    }
}

/** Picks a quick site: toggles the site list, drops focus and loads the site. */
private fun selectSite(
    onSitesToggle: (Boolean) -> Unit,
    focusManager: FocusManager,
    vm: RouteViewModel,
    site: QuickSite,
    open: Boolean,
) {
    // Focus is cleared before the query changes, and the new host is loaded last.
    onSitesToggle(open)
    focusManager.clearFocus()
    vm.setQuery(site.host)
}

/** Parse a dotted IPv4 into its 32-bit value; `null` for anything else (a
 *  domain, an IPv6). */
private fun parseIpv4(s: String): Long? {
    val parts = s.split('.')
    // Inputs such as "1.2.3" or an IPv6 address fail this count.
    if (parts.size != 4) return null
    return parts.fold(0L) { acc, part ->
        val shifted = acc shl 8
        // An octet that is not a number or lies outside 0..255, including an empty one, returns
        // null from parseIpv4 itself.
        val octet = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
        shifted or octet.toLong()
    }
}
