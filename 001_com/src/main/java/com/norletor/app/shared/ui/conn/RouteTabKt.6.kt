/*
 * Draws the card for the real probe's route to a target as five stages, from exit down to start,
 * all read from RouteViewModel state. It first works out shared flags from the probe result:
 * whether a VPN-mode probe failed with no kernel record, and whether its remote address lies in
 * the fake DNS range. Those flags then pick each stage's subtitle, health and load state. Each
 * stage is a RouteItem whose body hands the same derived values to its own content composable.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.create_x
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.theme.AppTheme

@Composable
private fun ActualCard(
    vm: RouteViewModel,
) {
    // Nothing is remembered here; every value is read again from vm on each recomposition.
    val c = AppTheme.colors
    val target = vm.target
    val real = vm.problem
    val kernel = real?.kernel
    val isVpnConnecting = vm.isConnecting
    // Loading wins over any earlier result, so a stale probe gets no label while a new one runs; a
    // null probe with no load in progress shows the waiting text.
    val realLabel = when {
        vm.isLoading -> null
        real == null -> Localizer.tr("route.waiting")
        real.error != null -> Localizer.tr("route.pillFail")
        else -> Localizer.tr("route.pillOk")
    }
    // The health cases follow the same order as the label, so the pill text and its colour always
    // agree.
    val realHealth = when {
        vm.isLoading -> ConnectionHealth.Muted
        real == null -> ConnectionHealth.Muted
        real.error != null -> ConnectionHealth.Error
        else -> ConnectionHealth.Good
    }

    // The outbound tag is resolved once and handed to both the exit and rule stage contents.
    val tunnelOut = vm.resolveOutboundTag()
    // Under VPN the probe failed without a kernel hit.
    val realTunneledDeadEnd = isVpnConnecting && real?.kernel == null && real?.error != null
    // When the prediction has no fake range, or an empty one, the literal default range is used
    // instead.
    val fakeRange = vm.prediction?.dns?.fakeRange
        ?.takeIf { it.isNotEmpty() } ?: "198.18.0.0/16"
    val realRem = real?.remote
    // The dead-ended probe's remote is a fake-range address.
    val entryWasKernel = realTunneledDeadEnd && realRem != null &&
        (isInSubnet(realRem, fakeRange) || realRem.startsWith("fc00:"))
    // While vm.isChecking is set, a dead end is credited to the kernel entry even when its address
    // did not match.
    val realOriginKernel = entryWasKernel ||
        (realTunneledDeadEnd && vm.isChecking)

    ObCard {
        ResourceRow(
            icon = Res.drawable.create_x,
            title = Localizer.tr("route.realTitle"),
            subtitle = Localizer.tr("route.realSub"),
            label = realLabel,
            health = realHealth,
            loading = vm.isLoading,
        ) {
            RealProbeHeader(vm, target, c)
        }
        // Stages are listed from the exit down to the start.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RouteItem(
                index = 5,
                title = Localizer.tr("route.stageExitReal"),
                subtitle = real?.ms?.let { "$it ms" },
                health = if (real?.error == null) ConnectionHealth.Good else ConnectionHealth.Error,
                loadState = when {
                    real == null -> LoadState.Idle
                    // A failed exit shows Error health with a Pending load state, not a finished
                    // one.
                    real.error != null -> LoadState.Pending
                    else -> LoadState.Ok
                },
                isFirst = true,
            ) {
                RealExitContent(real, vm, kernel, tunnelOut, c)
            }
            RouteItem(
                index = 4,
                title = Localizer.tr("route.stageRule"),
                subtitle = when {
                    real == null -> null
                    // A kernel record wins over the dead-end case, because a dead end requires
                    // kernel to be null.
                    kernel != null -> Localizer.tr("route.ruleHit")
                    realTunneledDeadEnd -> Localizer.tr("route.entryUnknown")
                    else -> Localizer.tr("route.ruleSkipped")
                },
                health = ConnectionHealth.Muted,
                loadState = when {
                    real == null -> LoadState.Idle
                    kernel != null -> LoadState.Ok
                    else -> LoadState.Skip
                },
            ) {
                RealRuleContent(real, realTunneledDeadEnd, c, kernel, vm, tunnelOut)
            }
            RouteItem(
                index = 3,
                title = Localizer.tr("route.stageEntry"),
                subtitle = when {
                    real == null -> null
                    // Without VPN the entry stage uses the no-VPN text and Muted health, even if a
                    // kernel record exists.
                    !isVpnConnecting -> Localizer.tr("route.entryRealNoVpn")
                    kernel != null -> Localizer.tr("route.entryRealKernel")
                    realOriginKernel -> Localizer.tr("route.entryKernel")
                    real.error != null -> Localizer.tr("route.entryUnknown")
                    else -> Localizer.tr("route.entryRealBypass")
                },
                health = when {
                    real == null || !isVpnConnecting -> ConnectionHealth.Muted
                    // Proxy health covers both a real kernel hit and a dead end credited to the
                    // kernel.
                    kernel != null || realOriginKernel -> ConnectionHealth.Proxy
                    real.error != null -> ConnectionHealth.Pending
                    else -> ConnectionHealth.Good
                },
                loadState = when {
                    real == null -> LoadState.Idle
                    // Only a dead end that was not credited to the kernel stays Pending; every
                    // other probe result counts as Ok.
                    realTunneledDeadEnd && !realOriginKernel -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                RealEntryContent(real, isVpnConnecting, kernel, realOriginKernel, entryWasKernel, c)
            }
            // Non-domain targets skip DNS resolution.
            if (target != null && target.type != RouteTarget.HostType.Domain) {
                RouteItem(
                    index = 2,
                    title = Localizer.tr("route.stageDns"),
                    subtitle = Localizer.tr("route.ruleSkipped"),
                    health = ConnectionHealth.Muted,
                    loadState = LoadState.Skip,
                ) {
                    DnsNoneContent(target)
                }
            } else {
            // The DNS info is read only for domain targets, and a null target also falls into this
            // branch.
            val info = vm.info
            RouteItem(
                index = 2,
                title = Localizer.tr("route.stageDns"),
                subtitle = info?.let { "${it.ms} ms" },
                health = if (info == null || info.addresses.isNotEmpty()) ConnectionHealth.Good else ConnectionHealth.Error,
                // An empty address list means the lookup found nothing.
                loadState = when {
                    info == null -> LoadState.Idle
                    info.addresses.isEmpty() -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                DnsPhoneContent(info, isVpnConnecting, vm, c)
            }
            }
            RouteItem(
                index = 1,
                title = Localizer.tr("route.stageStart"),
                subtitle = target?.let { routeKindLabel(it) },
                health = ConnectionHealth.Muted,
                loadState = if (target != null) LoadState.Ok else LoadState.Idle,
                isLast = true,
            ) {
                StartPhoneContent(target, real, vm)
            }
        }
    }
}
