/*
 * Compose UI pieces for a proxies screen: a lookup that turns lowercase protocol identifiers into
 * display labels, plus two pill-shaped buttons. Both buttons read the theme palette and pill shape
 * and delegate taps to the caller's onClick. Neither button holds state; PenetrationButton takes
 * its expanded flag from the caller, which must flip it in onClick for the look to change.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_down
import com.norletor.app.shared.strings.Localizer

// Maps a protocol type to its display name; unknown types are shown as given.
private fun protocolDisplayName(proto: String): String = when (proto) {
    "shadowtls" -> "ShadowTLS"
    "shadowsocks" -> "Shadowsocks"
    "anytls" -> "AnyTLS"
    "direct" -> "Direct"
    "wireguard" -> "WireGuard"
    "trojan" -> "Trojan"
    "hysteria2" -> "Hysteria2"
    "urltest" -> "URLTest"
    "hysteria" -> "Hysteria"
    "dns" -> "DNS"
    "ssh" -> "SSH"
    "tor" -> "Tor"
    "http" -> "HTTP"
    "tuic" -> "TUIC"
    "block" -> "Reject"
    "naive" -> "Naive"
    "socks" -> "SOCKS"
    "vless" -> "VLESS"
    "vmess" -> "VMess"
    "selector" -> "Selector"
    "loadbalance" -> "LoadBalance"
    else -> proto
}

/**
 * Small pill button labelled with the domain drill text.
 */
@Composable
private fun DrillButton(onClick: () -> Unit) {
    val palette = AppTheme.colors
    // Background comes before padding in the chain, so the paper fill covers the full 24dp height
    // and the 8dp side insets, not just the text.
    Box(
        modifier = Modifier
            .height(24.dp)
            .pressClickable(shape = AppTheme.pillShape, onClick = onClick)
            .background(palette.paper)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Limited to one line so longer translations cannot grow past the fixed 24dp height; the
        // ink is drawn at 80% alpha.
        Text(
            text = Localizer.translate("proxies.domainDrill"),
            color = palette.ink.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Toggle button for the strategy drill: filled while expanded, outlined otherwise.
 */
@Composable
private fun PenetrationButton(expanded: Boolean, onClick: () -> Unit) {
    val palette = AppTheme.colors
    // Text and chevron share this color, so they switch together between the selected-pill
    // contrast color and ink2.
    val contentColor = if (expanded) palette.onSelectedPill else palette.ink2
    // The then() call applies exactly one of a filled background or a 1dp ink2 border, both in the
    // pill shape. The 96dp minimum width and centered 6dp spacing keep the label and chevron
    // centered in the pill.
    Row(
        modifier = Modifier
            .height(32.dp)
            .widthIn(min = 96.dp)
            .pressClickable(shape = AppTheme.pillShape, onClick = onClick)
            .then(
                if (expanded) Modifier.background(palette.selectedPill)
                else Modifier.border(width = 1.dp, color = palette.ink2, shape = AppTheme.pillShape)
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label key follows expanded: hideDrill while open, strategyDrill while closed.
        Text(
            text = Localizer.translate(if (expanded) "proxies.hideDrill" else "proxies.strategyDrill"),
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Chevron points up while expanded.
        ObIcon(
            icon = Res.drawable.chevron_down,
            modifier = Modifier.size(16.dp).rotate(if (expanded) 180f else 0f),
            tint = contentColor,
        )
    }
}
