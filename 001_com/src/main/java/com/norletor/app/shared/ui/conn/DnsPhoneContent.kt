/*
 * Shows the DNS step done on the phone. A null lookup gives a dash. Otherwise it shows a headline
 * and a subtitle chosen by whether a VPN is active, then either the error or the resolved
 * addresses. It also adds a note when any address falls in the fake-IP range.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.route.RouteDns
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

internal class DnsPhoneContent(private val dns: RouteDns?, private val vpn: Boolean, private val colors: WfColors, private val viewModel: RouteViewModel) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A null result means nothing can be shown, so only the placeholder label is drawn.
        if (dns == null) {
            Muted("—")
            return
        }
        Main(Localizer.translate("route.dnsPhone"))
        Sub(Localizer.translate(
            if (vpn) "route.dnsPhoneVpn" else "route.dnsPhoneDirect",
        ))
        if (dns.addresses.isEmpty()) {
            // An empty address list shows the lookup error, or a translated fallback when the
            // error is null, in the danger colour.
            Text(dns.error ?: Localizer.translate("route.dnsNoAddress"), color = colors.danger, fontSize = 12.sp)
        } else {
            Sub(buildString {
                // At most three addresses are shown, separated by two spaces, so five addresses
                // render as "a  b  c  …".
                dns.addresses.take(3).forEachIndexed { i, a -> if (i > 0) append("  "); append(a) }
                if (dns.addresses.size > 3) append("  …")
            }, mono = true)
            // Fake-IP range from the prediction, or the default range when none is given
            val fakeRange = viewModel.prediction?.dns?.fakeRange
                ?.takeIf { it.isNotEmpty() } ?: "198.18.0.0/16"
            // One match is enough. Checking IPv4 against the range and IPv6 by its "fc00:" prefix
            // means either family flags the result.
            val fake = dns.addresses.any { isInSubnet(it, fakeRange) || it.startsWith("fc00:") }
            if (fake) Sub(Localizer.translate("route.dnsResolvedFake"))
        }
    }

}
