/*
 * Builds the DNS stage, stage 2, of the route tab from the prediction's DNS entry and the view
 * model's resolved info. With no prediction yet, the card stays Idle and shows a dash. Otherwise
 * one status line is chosen by action, fake-IP flag and resolver address, followed by the
 * resolution result.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.PredictDns
import com.norletor.app.shared.route.RoutePrediction
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme

// DNS stage card of the route tab: skipped for non-domain targets, otherwise describes
// the predicted DNS rule, the resolver used and what the resolution produced.
@Composable
private fun DnsPredicted(viewModel: RouteViewModel, target: RouteTarget?, prediction: RoutePrediction?) {
    val colors = AppTheme.colors
    // A null target takes the domain branch, so the card renders before the target kind is known
    // rather than being marked skipped.
    if (target == null || target.kind == RouteTarget.HostType.Domain) {
        val dns: PredictDns? = prediction?.dns
        val detail = if (dns == null) {
            null
        } else {
            // A positive index names the matched DNS rule; zero or below falls back to the
            // final-rule text.
            if (dns.index > 0) {
                Localizer.format("route.dnsRule", "index" to dns.index)
            } else {
                Localizer.translate("route.dnsFinal")
            }
        }
        Stage(
            2, Localizer.translate("route.stageDns"), detail,
            ConnectionHealth.Muted, if (dns == null) LoadState.Idle else LoadState.Ok
        ) {
            if (dns == null) {
                showLabel("—")
            } else {
                // Branch order matters: reject and predefined are tested before fakeIp, so a
                // fake-IP flag never changes their text.
                when {
                    dns.action == "reject" ->
                        showStatusText(Localizer.translate("route.dnsReject"), color = colors.danger)
                    dns.action == "predefined" ->
                        showStatusText(Localizer.translate("route.dnsPredefined"))
                    dns.fakeIp -> {
                        showStatusText(Localizer.translate("route.dnsFake"))
                        showStatusTextAlt(
                            Localizer.format("route.dnsFakeSub",
                                "range" to dns.fakeRange.ifEmpty { "198.18.0.0/16" })
                        )
                    }
                    // With no fake IP and no resolver address, resolution is reported as direct.
                    dns.address.isEmpty() -> {
                        showStatusText(Localizer.translate("route.dnsDirect"))
                        showStatusTextAlt(Localizer.translate("route.dnsDirectSub"))
                    }
                    else -> {
                        // A detour counts as proxied only when it differs from the tag returned by
                        // resolveOutboundTag, so a detour equal to that tag still reads as direct.
                        val proxied = dns.detour.isNotEmpty() &&
                            dns.detour != viewModel.resolveOutboundTag()
                        showStatusText(
                            Localizer.translate(if (proxied) "route.dnsProxy" else "route.dnsDirect")
                        )
                        val via = if (dns.detour.isNotEmpty()) {
                            Localizer.format("route.dnsVia", "detour" to dns.detour)
                        } else {
                            null
                        }
                        // For type "udp" and address "a" with detour "d", this reads "UDP a · "
                        // plus the via text; with no detour only "UDP a" remains.
                        showStatusTextAlt(
                            listOfNotNull(dns.type.uppercase() + " " + dns.address, via)
                                .joinToString(" · "),
                            mono = true
                        )
                    }
                }
                // Reject and predefined answers get no resolution line; otherwise fake IP wins
                // over the address count from info.
                if (dns.action != "reject" && dns.action != "predefined") {
                    val info = viewModel.info
                    val resolved = when {
                        dns.fakeIp -> Localizer.translate("route.dnsResolvedFake")
                        info != null && info.addresses.isNotEmpty() ->
                            Localizer.format("route.dnsResolved",
                                "count" to info.addresses.size)
                        else -> Localizer.translate("route.dnsNoAddress")
                    }
                    showStatusTextAlt(resolved)
                }
            }
        }
    } else {
        // Non-domain targets get a Skip stage whose subtext names the target's kind.
        Stage(
            2, Localizer.translate("route.stageDns"),
            Localizer.translate("route.ruleSkipped"),
            ConnectionHealth.Muted, LoadState.Skip
        ) {
            showStatusText(Localizer.translate("route.dnsNone"))
            showStatusTextAlt(
                Localizer.format("route.dnsNoneSub", "kind" to target.routeKindLabel())
            )
        }
    }
}
