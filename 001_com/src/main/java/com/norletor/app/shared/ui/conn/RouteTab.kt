/*
 * Lays out the route tab as a full-size column with small side and top padding. A collapsible
 * route list sits on top and animates in and out. Below it, a scrolling area stacks the predicted
 * and actual cards. The view model is passed straight through to each child. Top-level constants
 * hold the sizes and offsets used by the tab's drawing.
 * The file also holds the pieces of both cards: the card header, the numbered stage rows with
 * their rail, the pill and the three text tiers, the rule-owner and exit-chain renderers, the
 * method picker, the sites toggle and the quick-sites row, and the label helpers.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_down
import com.norletor.app.shared.resources.nav_policy
import com.norletor.app.shared.resources.zap
import com.norletor.app.shared.route.PredictDns
import com.norletor.app.shared.route.RoutePrediction
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObDropdownMenu
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObMenuItem
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.components.rememberSvgPainter
import com.norletor.app.shared.ui.nodes.ChainHops
import com.norletor.app.shared.ui.nodes.HopName
import com.norletor.app.shared.ui.nodes.ProxyResolver
import com.norletor.app.shared.ui.nodes.TextStyle2
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing
import com.norletor.app.shared.ui.theme.StatusColors
import org.jetbrains.compose.resources.DrawableResource

// The route tab layout, which stacks an
// animated route list over the predicted and actual route cards, plus the dimension and
// colour constants that the tab uses.
@Composable
fun RouteTab(
    viewModel: RouteViewModel,
    sites: List<QuickSite>,
    showSites: Boolean,
    animate: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Column(
        Modifier.fillMaxSize()
            .padding(horizontal = AppTheme.spacingSmall)
            .padding(top = AppTheme.spacingSmall),
    ) {
        // The list shows only when showSites is set and there is at least one site, so an empty
        // list stays hidden even with showSites on.
        val visible = showSites && sites.isNotEmpty()
        // When animate is false every tween lasts 0 ms, so the list appears or vanishes at once.
        // Otherwise entering takes 220 ms to expand and slide and 160 ms to fade. Exiting takes
        // 180 ms to shrink and slide and 120 ms to fade. The slide lambdas get the content's full
        // height and pass it to negativeFifth to pick the offset.
        AnimatedVisibility(
            visible,
            enter = expandVertically(
                tween(if (animate) 220 else 0, easing = MotionEasing.fastOutEasing),
                Alignment.Top,
            ) + fadeIn(tween(if (animate) 160 else 0, easing = MotionEasing.decelerateEasing)) +
                slideInVertically(tween(if (animate) 220 else 0, easing = MotionEasing.fastOutEasing)) { negativeFifth(it) },
            exit = shrinkVertically(
                tween(if (animate) 180 else 0, easing = MotionEasing.decelerateEasing),
                Alignment.Top,
            ) + fadeOut(tween(if (animate) 120 else 0, easing = MotionEasing.decelerateEasing)) +
                slideOutVertically(tween(if (animate) 180 else 0, easing = MotionEasing.decelerateEasing)) { negativeFifth(it) },
        ) {
            // AnimatedVisibility keeps this content composed while it exits, so the quick-sites row can
            // still run during exit with showSites already false.
            QuickSitesRow(viewModel, sites, showSites, onToggle)
        }
        // Cards area: weight so it has a definite height to scroll within
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = bottomNavClearance()),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        ) {
            // The predicted card is placed above the actual card, with spacingMedium between them.
            // The bottom padding comes after verticalScroll, so it pads the scrolled content and
            // the last card can scroll clear of the bottom navigation.
            PredictedCard(viewModel)
            ActualCard(viewModel)
        }
    }
}

/** The slide offset: a fifth of the content height, upwards. */
private fun negativeFifth(value: Int): Int = -value / 5

/**
 * This is read once when the file's top-level values are set up, not again on each recomposition.
 * Computed once when the file loads rather than on each recomposition, and used both as the
 * Pending color and as the base of the Pending circle tint.
 * Pending pills reuse the success hue, with a translucent background made from that same colour.
 */
private val pendingColor: Color = StatusColors.colorLow

/** Count circle diameter. */
private val circleSize = 22.dp
/** Vertical drop of the count circle from the top of its row. */
private val circleOffsetY = 24.dp
/** Fixed left column width. */
private val labelWidth = 30.dp
/**
 * Vertical offset of the "↑" label.
 * This stays tied to circleOffsetY: 24.dp minus 12.dp gives 12.dp.
 */
private val arrowOffsetY = circleOffsetY - 12.dp
/** Font size and line height of the "↑" label. */
private val dividerGap = 10.dp

/*
 * Lays out a connection card's header row as a Compose composable, with a leading icon, a middle
 * column of title and subtitle, and a trailing slot for caller-supplied content.
 */
/** Card header: icon, title with a spinner while loading or a status pill, subtitle, and trailing content. */
@Composable
private fun CardHeader(
    resource: DrawableResource,
    title: String,
    subtitle: String,
    detail: String?,
    health: ConnectionHealth,
    loading: Boolean,
    content: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The 2dp top padding moves the 18dp icon down so it lines up with the 15sp title, since
        // the row aligns its children to the top.
        ObIcon(resource,
            modifier = Modifier.padding(top = 2.dp).size(18.dp), tint = colors.ink3)
        // The weight(1f) column takes all leftover width, which pushes the trailing row to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Loading wins over status: the spinner replaces the pill, and with no loading and
                // a null detail nothing follows the title.
                if (loading) ObSpinner(12.dp, colors.ink3)
                else if (detail != null) Pill(detail, health)
            }
            Text(subtitle, color = colors.ink3, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The default empty lambda leaves this trailing row blank.
            content()
        }
    }
}

/*
 * Renders a toggle for a route's site list. The caller owns the expanded state and receives toggle
 * requests, and the button only animates its chevron to match. The only local state is the running
 * rotation animation.
 */
// Round chevron button that expands or collapses the route's site list.
@Composable
fun RouteSitesToggle(
    expanded: Boolean,
    animated: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    // Rotation follows expanded: 180 degrees when open and 0 when closed. With animated false the
    // tween lasts 0 ms, so the chevron jumps straight to its target.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(if (animated) 180 else 0, easing = MotionEasing.decelerateEasing),
        label = "routeSitesChevron",
    )
    // Both activation paths call onToggle without the new expanded value. The key-press handler
    // passes false and the press-clickable handler passes true, so the caller must flip expanded
    // itself.
    Box(
        modifier = Modifier
            .size(AppTheme.buttonHeight)
            .onActivateKey { onToggle(false) }
            .pressClickable(CircleShape) { onToggle(true) }
            .background(colors.sidebarHoverBg)
            .border(0.5.dp, colors.sidebarBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The label names the action a press will perform: hide sites while expanded, show sites
        // while collapsed. Rotating in the graphics layer leaves the icon's layout size unchanged.
        ObIcon(
            resource = Res.Drawable.chevron_down(),
            contentDescription = Localizer.translate(if (expanded) "route.hideSites" else "route.showSites"),
            modifier = Modifier
                .size(17.dp)
                .graphicsLayer { rotationZ = rotation },
            tint = colors.sidebarFgStrong,
        )
    }
}

/*
 * Renders a right-aligned row of round quick-site icons and supplies a key modifier so each icon
 * can also be triggered from the keyboard. Each site's SVG markup is recolored in dark theme,
 * painted inside a circular button, and wired to the RouteViewModel. Pointer clicks and
 * Enter/Space releases both end by forcibly clearing focus. Key handling runs in the preview
 * phase, ahead of handlers further down the modifier chain.
 */
// Quick-sites row: each site is drawn as a round, clickable icon that the keyboard can activate too.
@Composable
private fun QuickSitesRow(vm: RouteViewModel, quickSites: List<QuickSite>, enabled: Boolean, onPick: (Boolean) -> Unit) {
    val c = AppTheme.colors
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        quickSites.forEach { q ->
            val svg = if (c.dark) {
                // In dark theme, every occurrence of one fixed color literal in the SVG text is
                // swapped for another literal; other colors in the markup are left as they are.
                q.svg.replace(
                    oldValue = "#161614",
                    newValue = "#E6E8EB",
                )
            } else {
                q.svg
            }
            Box(
                modifier = Modifier
                    .size(AppTheme.buttonHeight)
                    .onActivateKey {
                        // Keys keep working while the button is disabled. An enabled site is
                        // filled and reported with onPick(true); a disabled one goes to
                        // assignSite, and onPick is not called.
                        if (enabled) {
                            vm.startRouting(q.url)
                            onPick(true)
                        } else {
                            vm.input = q.url
                        }
                        focusManager.clearFocus(force = true)
                    }
                    .pressClickable(
                        shape = CircleShape,
                        enabled = enabled,
                    ) {
                        // Unlike the key handler, this block has no assignSite branch, and enabled
                        // is handed to pressClickable.
                        vm.startRouting(q.url)
                        onPick(true)
                        focusManager.clearFocus(force = true)
                    }
                    .background(c.white)
                    .border(0.5.dp, c.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // When rememberSvgPainter yields null, the circle shows only its background and
                // border.
                rememberSvgPainter(svg)?.let { painter ->
                    Image(
                        painter = painter,
                        contentDescription = q.name,
                        modifier = Modifier.size(17.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

// Enter, NumPad Enter and Space are consumed; the action runs when such a key is released.
private fun Modifier.onActivateKey(onActivate: () -> Unit): Modifier =
    onPreviewKeyEvent { ev ->
        val activate = ev.key == Key.Enter ||
                ev.key == Key.NumPadEnter ||
                ev.key == Key.Spacebar
        // Acting only on KeyUp runs the action once per release, not once per repeated KeyDown
        // while a key is held.
        if (activate && ev.type == KeyEventType.KeyUp) {
            onActivate()
        }
        // Returning true for both KeyDown and KeyUp consumes the whole press of these keys, so
        // later handlers never see them; all other keys pass through.
        activate
    }

/*
 * Renders the route-prediction card: a header row with a status pill, then a stack of stage rows
 * numbered 5 down to 1 (exit, rule, entry, a prediction row, start), each with expandable details.
 * All values are read from RouteViewModel on every recomposition, and the stage labels and health
 * colours are derived from the same prediction, so they stay consistent.
 */
@Composable
private fun PredictedCard(viewModel: RouteViewModel) {
    val colors = AppTheme.colors
    val target: RouteTarget? = viewModel.target
    val prediction = viewModel.prediction
    val error = viewModel.error
    // Pill cases are checked in priority order: loading beats error, and error beats prediction.
    // While loading, the pill text is null with Muted health, even if an older prediction is still
    // present.
    val (pill, pillHealth) =
        when {
            viewModel.isLoading -> null to ConnectionHealth.Muted
            error != null -> Localizer.translate("route.pillFailed") to ConnectionHealth.Error
            prediction != null -> Localizer.translate("route.pillPredicted") to ConnectionHealth.Good
            else -> Localizer.translate("route.waiting") to ConnectionHealth.Muted
        }
    val directTag = viewModel.resolveOutboundTag()
    ObCard {
        CardHeader(
            Res.Drawable.nav_policy(),
            Localizer.translate("route.ruleTitle"),
            Localizer.translate("route.ruleSub"),
            pill,
            pillHealth,
            viewModel.isLoading,
        )
        Column {
            // With no prediction, the safe calls yield null, so reject is false.
            val reject = prediction?.route?.action == "reject"
            // The exit is direct when the last chain hop (or the rule's outbound) is the direct outbound.
            val direct =
                if (prediction != null && !reject) {
                    // For example, chain ["a","b"] gives exit "b", while an empty chain falls back
                    // to the rule's outbound tag.
                    val exit = viewModel.chain.lastOrNull() ?: prediction.route.outbound
                    exit == directTag || exit == "direct"
                } else {
                    false
                }
            // Stages are passed in descending order so that the exit shows first. Only this row
            // sets isFirst.
            Stage(
                5,
                Localizer.translate("route.stageExit"),
                when {
                    prediction == null -> null
                    reject -> Localizer.translate("route.exitReject")
                    direct -> Localizer.translate("route.exitDirect")
                    else -> Localizer.translate("route.exitProxy")
                },
                when {
                    reject -> ConnectionHealth.Error
                    direct -> ConnectionHealth.Good
                    else -> ConnectionHealth.Proxy
                },
                if (prediction != null) LoadState.Ok else LoadState.Idle,
                isFirst = true,
            ) {
                PredictedAddressContent(error, colors, prediction, viewModel, target, reject, directTag)(this)
            }
            Stage(
                4,
                Localizer.translate("route.stageRule"),
                prediction?.let {
                    // An index above zero shows the rule number; zero or below shows the fallback
                    // label.
                    if (it.route.index > 0) {
                        Localizer.format("route.ruleIndex", "index" to it.route.index)
                    } else {
                        Localizer.translate("route.ruleFallback")
                    }
                },
                ConnectionHealth.Muted,
                if (prediction != null) LoadState.Ok else LoadState.Idle,
            ) {
                PredictedRuleContent(prediction, viewModel, directTag)(this)
            }
            val entry = prediction?.entry
            Stage(
                3,
                Localizer.translate("route.stageEntry"),
                entry?.let {
                    // Kernel is checked first. Any reason other than "unresolved" or "no-tun"
                    // counts as a bypass.
                    when {
                        it.kernel -> Localizer.translate("route.entryKernel")
                        it.reason != "unresolved" && it.reason != "no-tun" -> Localizer.translate("route.entryBypass")
                        else -> Localizer.translate("route.entryUnknown")
                    }
                },
                when {
                    // Health and load state split the two unknown reasons: "no-tun" gives Pending
                    // health with an Ok load state, while "unresolved" gives Pending for both.
                    entry == null -> ConnectionHealth.Muted
                    entry.kernel -> ConnectionHealth.Proxy
                    entry.reason != "unresolved" && entry.reason != "no-tun" -> ConnectionHealth.Good
                    else -> ConnectionHealth.Pending
                },
                when {
                    entry == null -> LoadState.Idle
                    entry.reason == "unresolved" -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                PredictedEntryContent(entry)(this)
            }
            // The prediction row takes no stage number and sits between entry (3) and start (1).
            DnsPredicted(viewModel, target, prediction)
            // Marked last, so it closes the stack. Its label comes from kindLabel only when a
            // target exists.
            Stage(
                1,
                Localizer.translate("route.stageStart"),
                target?.let { kindLabel(it) },
                ConnectionHealth.Muted,
                if (target != null) LoadState.Ok else LoadState.Idle,
                isLast = true,
            ) {
                PredictedHostContent(target, viewModel)(this)
            }
        }
    }
}

/*
 * Builds the DNS stage, stage 2, of the route tab from the prediction's DNS entry and the view
 * model's resolved info. With no prediction yet, the card stays Idle and shows a dash. Otherwise
 * one status line is chosen by action, fake-IP flag and resolver address, followed by the
 * resolution result.
 */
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
                Muted("—")
            } else {
                // Branch order matters: reject and predefined are tested before fakeIp, so a
                // fake-IP flag never changes their text.
                when {
                    dns.action == "reject" ->
                        Main(Localizer.translate("route.dnsReject"), color = colors.danger)
                    dns.action == "predefined" ->
                        Main(Localizer.translate("route.dnsPredefined"))
                    dns.fakeIp -> {
                        Main(Localizer.translate("route.dnsFake"))
                        Sub(
                            Localizer.format("route.dnsFakeSub",
                                "range" to dns.fakeRange.ifEmpty { "198.18.0.0/16" })
                        )
                    }
                    // With no fake IP and no resolver address, resolution is reported as direct.
                    dns.address.isEmpty() -> {
                        Main(Localizer.translate("route.dnsDirect"))
                        Sub(Localizer.translate("route.dnsDirectSub"))
                    }
                    else -> {
                        // A detour counts as proxied only when it differs from the tag returned by
                        // resolveOutboundTag, so a detour equal to that tag still reads as direct.
                        val proxied = dns.detour.isNotEmpty() &&
                            dns.detour != viewModel.resolveOutboundTag()
                        Main(
                            Localizer.translate(if (proxied) "route.dnsProxy" else "route.dnsDirect")
                        )
                        val via = if (dns.detour.isNotEmpty()) {
                            Localizer.format("route.dnsVia", "detour" to dns.detour)
                        } else {
                            null
                        }
                        // For type "udp" and address "a" with detour "d", this reads "UDP a · "
                        // plus the via text; with no detour only "UDP a" remains.
                        Sub(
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
                    Sub(resolved)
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
            Main(Localizer.translate("route.dnsNone"))
            Sub(
                Localizer.format("route.dnsNoneSub", "kind" to kindLabel(target))
            )
        }
    }
}

/*
 * Draws the card for the real probe's route to a target as five stages, from exit down to start,
 * all read from RouteViewModel state. It first works out shared flags from the probe result:
 * whether a VPN-mode probe failed with no kernel record, and whether its remote address lies in
 * the fake DNS range. Those flags then pick each stage's subtitle, health and load state. Each
 * stage is a Stage whose body hands the same derived values to its own content composable.
 */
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
        real == null -> Localizer.translate("route.waiting")
        real.error != null -> Localizer.translate("route.pillFail")
        else -> Localizer.translate("route.pillOk")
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
        CardHeader(
            resource = Res.Drawable.zap(),
            title = Localizer.translate("route.realTitle"),
            subtitle = Localizer.translate("route.realSub"),
            detail = realLabel,
            health = realHealth,
            loading = vm.isLoading,
        ) {
            ActualCardContent(vm, target, c).content()
        }
        // Stages are listed from the exit down to the start.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Stage(
                num = 5,
                title = Localizer.translate("route.stageExitReal"),
                caption = real?.ms?.let { "$it ms" },
                health = if (real?.error == null) ConnectionHealth.Good else ConnectionHealth.Error,
                state = when {
                    real == null -> LoadState.Idle
                    // A failed exit shows Error health with a Pending load state, not a finished
                    // one.
                    real.error != null -> LoadState.Pending
                    else -> LoadState.Ok
                },
                isFirst = true,
            ) {
                ResultText(real, vm, kernel, tunnelOut, c).resultText(this)
            }
            Stage(
                num = 4,
                title = Localizer.translate("route.stageRule"),
                caption = when {
                    real == null -> null
                    // A kernel record wins over the dead-end case, because a dead end requires
                    // kernel to be null.
                    kernel != null -> Localizer.translate("route.ruleHit")
                    realTunneledDeadEnd -> Localizer.translate("route.entryUnknown")
                    else -> Localizer.translate("route.ruleSkipped")
                },
                health = ConnectionHealth.Muted,
                state = when {
                    real == null -> LoadState.Idle
                    kernel != null -> LoadState.Ok
                    else -> LoadState.Skip
                },
            ) {
                RuleText(real, realTunneledDeadEnd, c, kernel, vm, tunnelOut).ruleText(this)
            }
            Stage(
                num = 3,
                title = Localizer.translate("route.stageEntry"),
                caption = when {
                    real == null -> null
                    // Without VPN the entry stage uses the no-VPN text and Muted health, even if a
                    // kernel record exists.
                    !isVpnConnecting -> Localizer.translate("route.entryRealNoVpn")
                    kernel != null -> Localizer.translate("route.entryRealKernel")
                    realOriginKernel -> Localizer.translate("route.entryKernel")
                    real.error != null -> Localizer.translate("route.entryUnknown")
                    else -> Localizer.translate("route.entryRealBypass")
                },
                health = when {
                    real == null || !isVpnConnecting -> ConnectionHealth.Muted
                    // Proxy health covers both a real kernel hit and a dead end credited to the
                    // kernel.
                    kernel != null || realOriginKernel -> ConnectionHealth.Proxy
                    real.error != null -> ConnectionHealth.Pending
                    else -> ConnectionHealth.Good
                },
                state = when {
                    real == null -> LoadState.Idle
                    // Only a dead end that was not credited to the kernel stays Pending; every
                    // other probe result counts as Ok.
                    realTunneledDeadEnd && !realOriginKernel -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                EntryText(real, isVpnConnecting, kernel, realOriginKernel, entryWasKernel, c).entryText(this)
            }
            // Non-domain targets skip DNS resolution.
            if (target != null && target.kind != RouteTarget.HostType.Domain) {
                Stage(
                    num = 2,
                    title = Localizer.translate("route.stageDns"),
                    caption = Localizer.translate("route.ruleSkipped"),
                    health = ConnectionHealth.Muted,
                    state = LoadState.Skip,
                ) {
                    DnsNoneContent(target)(this)
                }
            } else {
            // The DNS info is read only for domain targets, and a null target also falls into this
            // branch.
            val info = vm.info
            Stage(
                num = 2,
                title = Localizer.translate("route.stageDns"),
                caption = info?.let { "${it.ms} ms" },
                health = if (info == null || info.addresses.isNotEmpty()) ConnectionHealth.Good else ConnectionHealth.Error,
                // An empty address list means the lookup found nothing.
                state = when {
                    info == null -> LoadState.Idle
                    info.addresses.isEmpty() -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                DnsPhoneContent(info, isVpnConnecting, c, vm)(this)
            }
            }
            Stage(
                num = 1,
                title = Localizer.translate("route.stageStart"),
                caption = target?.let { kindLabel(it) },
                health = ConnectionHealth.Muted,
                state = if (target != null) LoadState.Ok else LoadState.Idle,
                isLast = true,
            ) {
                StartPhoneContent(target, real, vm)(this)
            }
        }
    }
}

/*
 * Builds a small pill-shaped picker for the request method held by the route view model. A layout
 * callback stores the pill's window bounds in remembered state, and the dropdown later uses them
 * as its anchor. Tapping the pill sets a remembered flag that shows the menu. Choosing a different
 * entry writes it to the view model and then asks it to refresh routing.
 */
/** Pill showing the selected method; tapping it opens a menu of the available methods. */
@Composable
internal fun MethodPicker(viewModel: RouteViewModel) {
    val colors = AppTheme.colors
    var menuOpen by remember { mutableStateOf(false) }
    // Window-space bounds of the pill, null until the first layout pass reports them.
    var bounds by remember { mutableStateOf<Rect?>(null) }

    Box(contentAlignment = Alignment.TopStart) {
        val pillShape = AppTheme.pillShape
        // The pill can only be tapped while isLoading is false, so the method cannot be
        // changed while loading is in progress.
        Row(
            modifier = Modifier
                .height(28.dp)
                .onGloballyPositioned { bounds = it.boundsInWindow() }
                .pressClickable(
                    shape = pillShape,
                    enabled = !viewModel.isLoading,
                ) { menuOpen = true }
                .border(0.5.dp, colors.line, pillShape)
                .padding(start = 10.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = viewModel.httpMethod,
                color = colors.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            ObIcon(
                Res.Drawable.chevron_down(),
                modifier = Modifier.size(12.dp),
                tint = colors.ink3,
            )
        }
        // The menu exists in the composition only while the flag is true, and dismissing it
        // clears the flag.
        if (menuOpen) {
            val rect = bounds
            ObDropdownMenu(
                triggerRect = rect,
                onDismiss = { menuOpen = false },
            ) {
                // The four choices are fixed here, and the one equal to the current httpMethod
                // is marked as selected.
                for (m in listOf("GET", "HEAD", "TCP", "TLS")) {
                    ObMenuItem(m, checked = m == viewModel.httpMethod) {
                        // Every pick closes the menu, including picking the entry that is
                        // already selected.
                        menuOpen = false
                        // Re-picking the current method does nothing more, so refreshRouting
                        // runs only on a real change and only after the new method is stored.
                        if (m != viewModel.httpMethod) {
                            viewModel.httpMethod = m
                            viewModel.refreshRouting()
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws one numbered stage of a vertical list of stages as a row with two parts: a fixed-width
 * left column and a card body that takes the remaining width. The left column holds an optional
 * "↑" label and a numbered circle. The card body holds a title, an optional pill and the caller's
 * content. One color is picked from the stage's LoadState and used for the label, the circle
 * border, the number and the dividers drawn behind the row. The file-level values set the size and
 * position of the circle column, and the isFirst and isLast flags tell each stage where it sits in
 * the list.
 */
@Composable
private fun Stage(
    num: Int,
    title: String,
    caption: String?,
    health: ConnectionHealth,
    state: LoadState,
    isFirst: Boolean  = false,
    isLast: Boolean   = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = AppTheme.colors
    // The when covers every LoadState case. Idle and Skip share the muted ink3 color, so a new
    // LoadState case must be added here.
    val color = when (state) {
        LoadState.Ok          -> palette.success
        LoadState.Pending     -> pendingColor
        LoadState.Idle, LoadState.Skip -> palette.ink3
    }
    // Converts the dp value to sp with the current density, so the "↑" label is sized in step with
    // the dp layout values.
    val twoDp = with(LocalDensity.current) { dividerGap.toSp() }
    // A Pending circle gets a 12% alpha tint of pendingColor; every other state gets a plain white
    // fill.
    val circleBg  = if (state == LoadState.Pending) pendingColor.copy(alpha = 0.12f) else palette.white

    // drawBehind paints the dividers under the row's children, passing the first and last flags,
    // whether the stage is not Ok, and the state color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind { drawStageRail(isFirst, isLast, state != LoadState.Ok, color) },
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // ── Circle column — fixed width ──
        Box(
            modifier = Modifier
                .width(labelWidth),
            contentAlignment = Alignment.TopStart,
        ) {
            // "↑" label above the circle, skipped for the first stage.
            if (!isFirst) {
                // Centered over the circle, shifted down by arrowTopPx and drawn at 70% alpha of
                // the state color.
                Text(
                    text = "↑",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = arrowOffsetY),
                    color = color.copy(alpha = 0.7f),
                    fontSize = twoDp,
                    lineHeight = twoDp,
                )
            }
            // Numbered circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = circleOffsetY)
                    .size(circleSize)
                    .clip(CircleShape)
                    .background(circleBg)
                    .border(1.dp, color.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The number keeps a fixed 11sp size whatever the state.
                val textSize = 11.sp
                androidx.compose.material3.Text(
                    text = num.toString(),
                    color = color,
                    fontSize = textSize,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // ── Card body ──
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 6.dp, end = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Keeps the title and the optional pill on one line, 6dp apart and vertically
            // centered.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                androidx.compose.material3.Text(
                    text  = title,
                    color = palette.ink3,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The pill is rendered only when caption is not null, and it receives the stage's
                // health.
                caption?.let { Pill(it, health) }
            }
            // Caller content goes below the title row with 3dp spacing from the Column, inside the
            // body's 12dp bottom padding.
            content()
        }
    }
}

/*
 * Provides the building blocks for a connection route tab. These are a pill badge whose colours
 * follow a ConnectionHealth value, three text tiers (Main, Sub, Muted), and renderers for a rule's
 * owning outbound and its exit chain. The rule-owner and exit-chain renderers use the
 * ProxyResolver when one is given and fall back to plain labels built from nameById when it is
 * null. isInSubnet separately tests an IPv4 address against a CIDR range.
 */
// Whether taskIp lies in the IPv4 range cidrIp; a missing prefix length counts as /32.
internal fun isInSubnet(taskIp: String, cidrIp: String): Boolean {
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
    val c = AppTheme.colors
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
            .clip(AppTheme.pillShape)
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@Composable
internal fun Main(text: String, mono: Boolean = false, color: Color = AppTheme.colors.ink) {
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = if (mono) FontFamily.Monospace else null,
    )
}

@Composable
internal fun Sub(text: String, mono: Boolean = false, color: Color = AppTheme.colors.ink3) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontFamily = if (mono) FontFamily.Monospace else null,
    )
}

@Composable
internal fun Muted(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.ink3,
        fontSize = 13.sp,
    )
}

@Composable
internal fun RuleOwner(outbound: String, resolver: ProxyResolver?, nameById: String) {
    // Policy tags are shown through the resolver's HopName; anything else, or a null resolver,
    // falls back to hopLabel.
    if (resolver != null && resolver.isPolicyTag(outbound)) {
        HopName(resolver, outbound, style = TextStyle2.BODY)
    } else {
        Main(hopLabel(outbound, nameById))
    }
}

@Composable
internal fun ExitChain(tags: List<String>, resolver: ProxyResolver?, nameById: String) {
    // With a resolver the chain is drawn as hops at full width; without one it becomes plain
    // joined text.
    if (resolver != null) {
        ChainHops(
            resolver,
            tags,
            Modifier.fillMaxWidth(),
            style = TextStyle2.BODY,
        )
    } else {
        Chain(tags, nameById)
    }
}

@Composable
private fun Chain(tags: List<String>, nameById: String) {
    val c = AppTheme.colors
    // The remembered transform is rebuilt only when nameById changes. Tags ["a","b"] render as
    // their two labels separated by an arrow, and an empty list renders an empty string.
    Text(
        text = tags.joinToString(
            "  →  ",
            transform = remember(nameById) { { tag: String -> hopLabel(tag, nameById) } },
        ),
        color = c.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

/*
 * Builds the route tab's display strings and draws the vertical rail beside each stage. Target
 * labels come from the target's kind, port and scheme, and predicted hits are turned into one line
 * each through Localizer keys derived from the hit kind. The rail is painted inside a DrawScope
 * from the stage dot and marker dimensions. Picking a quick site updates the site list, focus and
 * view model in a fixed order, and a dotted IPv4 can be folded into its numeric value.
 */
// Route tab helpers: target kind and port labels, the predicted hit text, the stage rail
// drawing, quick-site selection and IPv4 parsing.

/** A direct hop on a direct chain reads as the direct exit. */
private fun hopLabel(hop: String, final: String): String =
    if (hop == "direct" && final == "direct") Localizer.translate("route.exitDirect") else hop

internal fun kindLabel(target: RouteTarget): String = when (target.kind) {
    RouteTarget.HostType.Domain -> Localizer.translate("route.kindDomain")
    // IP kinds use fixed text, while only the domain kind is translated.
    RouteTarget.HostType.IPv4 -> "IPv4"
    RouteTarget.HostType.IPv6 -> "IPv6"
}

/** The explicit port, or the scheme's default port when none was given. */
internal fun portLabel(target: RouteTarget): String =
    if (target.port != null) {
        // An explicit port is shown alone, with no scheme.
        Localizer.format("route.port", "port" to target.port)
    } else {
        Localizer.format(
            "route.portDefault",
            "port" to target.effectivePort,
            "scheme" to target.scheme.uppercase(),
        )
    }

/** One line per distinct predicted hit; `null` when there are none. */
internal fun hitsText(prediction: RoutePrediction): String? =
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
    val x = (labelWidth / 2).toPx()
    // The vertical centre of the stage dot, which serves as the rail's start or end point.
    val dotCenter = (circleOffsetY + circleSize / 2).toPx()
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
        segment(top, (arrowOffsetY - 1.dp).toPx())
        segment((arrowOffsetY + dividerGap + 1.dp).toPx(), bottom)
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
    vm.startRouting(site.url)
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
