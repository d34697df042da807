/*
 * Provides the building blocks for a connection route tab. These are a pill badge whose colours
 * follow a ConnectionHealth value, three text tiers (Main, Sub, Muted), and renderers for a rule's
 * owning outbound and its exit chain. The rule-owner and exit-chain renderers use the
 * ProxyResolver when one is given and fall back to plain labels built from nameById when it is
 * null. isInSubnet separately tests an IPv4 address against a CIDR range.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.nodes.ChainHops
import com.norletor.app.shared.ui.nodes.HopName
import com.norletor.app.shared.ui.nodes.OpBoxSuccess
import com.norletor.app.shared.ui.nodes.ProxyResolver
import com.norletor.app.shared.ui.nodes.TextStyle2
import com.norletor.app.shared.ui.theme.OpBoxTheme

/**
 * Pending pills reuse the success hue, with a translucent background made from that same colour.
 */
private val pendingColor = OpBoxSuccess

// Whether taskIp lies in the IPv4 range cidrIp; a missing prefix length counts as /32.
private fun isInSubnet(taskIp: String, cidrIp: String): Boolean {
    // Any address that parseIpv4 cannot read makes the test fail rather than throw.
    val ip = parseIpv4(cidrIp.substringBefore('/')) ?: return false
    val prefix = cidrIp.substringAfter('/', "32").toIntOrNull()?.takeIf { it in 0..32 } ?: return false
    val task = parseIpv4(taskIp) ?: return false
    // The final and keeps the mask to 32 bits, so prefix 24 gives 0xFFFFFF00 and prefix 0 gives 0,
    // which makes every address match.
    val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
    return (task and mask) == (ip and mask)
}

@Composable
private fun Pill(label: String, tone: ConnectionHealth) {
    val c = OpBoxTheme.colors
    // Each health maps to a (background, foreground) pair; Pending and Muted build their
    // background by lowering alpha on a theme colour.
    val (bg, fg) = when (tone) {
        ConnectionHealth.Good -> c.successSoft to c.success
        ConnectionHealth.Proxy -> c.navySoft to c.navy
        ConnectionHealth.Pending -> pendingColor.copy(alpha = 0.18f) to pendingColor
        ConnectionHealth.Muted -> c.ink3.copy(alpha = 0.12f) to c.ink2
        ConnectionHealth.Error -> c.dangerSoft to c.danger
    }
    Text(
        text = label,
        modifier = Modifier
            .clip(OpBoxTheme.pillShape)
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@Composable
private fun Main(text: String, mono: Boolean = false, color: Color = OpBoxTheme.colors.ink) {
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = if (mono) FontFamily.Monospace else null,
    )
}

@Composable
private fun Sub(text: String, mono: Boolean = false, color: Color = OpBoxTheme.colors.ink3) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontFamily = if (mono) FontFamily.Monospace else null,
    )
}

@Composable
private fun Muted(text: String) {
    Text(
        text = text,
        color = OpBoxTheme.colors.ink3,
        fontSize = 13.sp,
    )
}

@Composable
private fun RuleOwner(outbound: String, resolver: ProxyResolver?, nameById: String) {
    // Policy tags are shown through the resolver's HopName; anything else, or a null resolver,
    // falls back to directExitLabel.
    if (resolver != null && resolver.isPolicyTag(outbound)) {
        HopName(resolver, outbound, style = TextStyle2.Body)
    } else {
        Main(directExitLabel(outbound, nameById))
    }
}

@Composable
private fun ExitChain(tags: List<String>, resolver: ProxyResolver?, nameById: String) {
    // With a resolver the chain is drawn as muted hops at full width; without one it becomes plain
    // joined text.
    if (resolver != null) {
        ChainHops(
            resolver,
            tags,
            Modifier.fillMaxWidth(),
            style = TextStyle2.Body,
            muted = true,
        )
    } else {
        Chain(tags, nameById)
    }
}

@Composable
private fun Chain(tags: List<String>, nameById: String) {
    val c = OpBoxTheme.colors
    // The remembered transform is rebuilt only when nameById changes. Tags ["a","b"] render as
    // their two labels separated by an arrow, and an empty list renders an empty string.
    Text(
        text = tags.joinToString(
            "  →  ",
            transform = remember(nameById) { { tag: String -> exitLabelFor(nameById, tag) } },
        ),
        color = c.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}
