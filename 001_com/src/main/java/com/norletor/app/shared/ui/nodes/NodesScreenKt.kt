/*
 * Builds the nodes screen: NodesScreen picks a router view or the tabbed SharePolicy view from the
 * selected profile, and SharePolicy shows a tab bar over either a lazy node list or a scrolling
 * rules or DNS column. The node list is filled by addProfileContent, which hands off to
 * addNodeItems. Each item reads settings, tunnel state and latency data from the ConfigImporter
 * and renders a ShareNodeRow. Row taps go through ShareAction and UnshareAction objects, which are
 * remembered per node so they keep their identity across recomposition. LatencyCell turns a
 * nullable integer into a latency label.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.LinkInfo
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ServerCard
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.zap
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.LatencySparkline
import com.norletor.app.shared.ui.components.NavySpeedTestButton
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ServerIdentity
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.components.clickableWithIndication
import com.norletor.app.shared.ui.components.NavyTabBar
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.WfColors
import kotlinx.coroutines.CoroutineScope

@Composable
public fun NodesScreen(sync: ConfigImporter) {
    // Reading the flow's value here subscribes to the app state, so switching profiles recomposes
    // this function and can change which view is shown.
    val appState: AppData = sync.store.state.collectAsState().value
    val profileById: Profile? = sync.store.getActiveProfile(appState)
    // Only a profile whose kind is exactly "router" gets the router view; a null profile or any
    // other kind falls through to SharePolicy, and the early return keeps both views from being
    // composed together.
    if (profileById != null && profileById.kind == "router") {
        RouterProxies(sync, profileById.id)
        return
    }
    SharePolicy(sync)
}

@Composable
private fun SharePolicy(sync: ConfigImporter) {
    val colors: WfColors = AppTheme.colors
    val appState: State<AppData> = sync.store.state.collectAsState()
    val tunnelState: State<TunnelSnapshot> = sync.platform.tunnelConfig.state.collectAsState()
    val profileById: Profile? = sync.store.getActiveProfile(appState.value)
    // Null unless the tunnel is in the Running state, so Starting or Stopping count as not running
    // for the speed test gate below.
    val running: TunnelStatus.Running? = tunnelState.value.status as? TunnelStatus.Running
    val scope: CoroutineScope = rememberCoroutineScope()
    // Tab keys are plain strings; the screen opens on "nodes", and any key other than "nodes" or
    // "rules" shows the DNS tab.
    val tab: MutableState<String> = remember { mutableStateOf("nodes") }
    // Held above the tab branch so the list's scroll position survives switching to another tab
    // and back.
    val lazyListState: LazyListState = rememberLazyListState()

    Column(Modifier.fillMaxSize()) {
        val tabs: List<Pair<String, String>> = listOf(
            "nodes" to Localizer.translate("nodes.title"),
            "rules" to Localizer.translate("policy.tabRules"),
            "dns" to Localizer.translate("policy.tabDns"),
        )
        NavyTabBar(tabs, tab.value, { tab.value = it }) {
            if (tab.value == "nodes") {
                // Enabled only when a profile is selected and either the tunnel is Running or the
                // importer can test without a tunnel; for example, a selected profile with a
                // stopped tunnel and no tunnel-free testing gets a disabled button.
                NavySpeedTestButton(
                    sync.isSwitchPending(),
                    profileById != null && (running != null || sync.isConnected()),
                    { sync.measureUnmeasured(scope) },
                )
            }
        }
        // Bottom padding comes from bottomNavClearance so the last row is not hidden under the
        // bottom navigation, and the same padding serves both the lazy list and the scrolling
        // column.
        val contentPadding: PaddingValues = PaddingValues(
            AppTheme.spacingSmall,
            AppTheme.spacingSmall,
            AppTheme.spacingSmall,
            bottomNavClearance(),
        )
        if (tab.value == "nodes") {
            // Recomputed only when the importer or the app state changes, so tunnel updates alone
            // do not rebuild the node list.
            val nodes: List<Pair<Profile, ShareNode>> = remember(sync, appState.value) {
                sync.store.getShareEntries(appState.value)
            }
            // Recommended node tag from the store; null when no profile is selected or the store
            // has no node for it.
            val tag: String? = remember(sync, profileById, appState.value) {
                profileById?.let { sync.store.getActiveNode(it, appState.value)?.tag }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                contentPadding = contentPadding,
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
            ) {
                addProfileContent(profileById, sync, nodes, tag, scope, colors, appState, tunnelState, this)
            }
        } else {
            // Rules and DNS tabs use a plain scrolling Column instead of a lazy list.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
            ) {
                if (tab.value == "rules") {
                    ShareRulesTab(sync)
                } else {
                    ShareDnsTab(sync)
                }
            }
        }
    }
}

/**
 * Draws one node card with the server identity, protocol name and an optional badge, followed by
 * the latency cell and a sparkline. Tapping the card body calls onRetry only when isEnabled is
 * true; a disabled row is faded to 45% opacity and takes no clicks. Tapping the latency cell calls
 * onTap separately.
 */
@Composable
public fun ShareNodeRow(
    node: ShareNode,
    card: ServerCard,
    tag: String = node.tag,
    active: Boolean,
    isRecommended: Boolean,
    triState: Int?,
    series: List<LatencyHistory.Sample>,
    onTap: (() -> Unit)?,
    isEnabled: Boolean = true,
    isUnsupported: Boolean = false,
    onRetry: () -> Unit,
) {
    val colors: WfColors = AppTheme.colors
    // The protocol label comes from the link's scheme; if the link does not parse, info is null
    // and ServerIdentity gets no protocol name.
    val info: LinkInfo? = ShareLinkParser.parseServerUri(node.link)
    // Unsupported takes priority over recommended, so a skipped node never shows the recommended
    // badge, and a node that is neither gets no badge.
    val content: (@Composable () -> Unit)? = when {
        isUnsupported -> {
            {
                Text(
                    text = Localizer.translate("nodes.unsupported"),
                    color = colors.danger,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(AppTheme.pillShape)
                        .background(colors.dangerSoft)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
        }
        !isRecommended -> {
            null
        }
        else -> {
            {
                Text(
                    text = Localizer.translate("home.recommended"),
                    color = colors.success,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(AppTheme.pillShape)
                        .background(colors.successSoft)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
        }
    }
    ObCard(
        modifier = if (isEnabled) Modifier.clickableWithIndication(onClick = onRetry) else Modifier.alpha(0.45f),
        selected = active,
        contentPadding = PaddingValues(AppTheme.cardPadding),
        spacing = AppTheme.spacingMedium,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            ServerIdentity(card, tag, info?.let { ShareLinkParser.protocolDisplayName(it.scheme) }, content)
            LatencyCell(triState, onTap)
        }
        LatencySparkline(series)
    }
}

/**
 * Maps the latency value to a label: null shows a single dash, -1 a double dash, 0 the timeout
 * text, and any other value such as 120 shows "120 ms" coloured by latencyColor. The icon appears
 * only when onTap is given, and clicks are ignored while a measurement is running.
 */
@Composable
public fun LatencyCell(state: Int?, onTap: (() -> Unit)? = null) {
    val colors: WfColors = AppTheme.colors
    // -1 marks a measurement in progress
    val pinging: Boolean = state == -1
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End),
        modifier = Modifier.widthIn(min = 64.dp).clickableWithIndication(enabled = onTap != null && !pinging, onClick = { onTap?.invoke() }),
    ) {
        if (onTap != null) {
            ObIcon(
                Res.Drawable.zap(),
                modifier = Modifier.size(13.dp),
                tint = colors.navy.copy(alpha = if (pinging) 0.4f else 1.0f),
            )
        }
        when {
            state == null -> {
                Text("\u2014", color = colors.ink3, fontSize = 15.sp)
            }
            state == -1 -> {
                Text(
                    text = "\u2014 \u2014",
                    color = colors.ink3,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            state == 0 -> {
                Text(Localizer.translate("nodes.timeout"), color = colors.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            else -> {
                Text(
                    text = "${state} ms",
                    color = latencyTextColor(state),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/**
 * Adds one lazy item per (profile, node) pair in nodes, and the list may hold nodes of profiles
 * other than the selected one. activeTag is the node the selected profile is set to use and
 * listTag is the store's recommended node; both mark only rows of the selected profile. scope2 is
 * the coroutine scope handed to the row actions.
 */
public fun addNodeItems(
    scope: LazyListScope,
    sync: ConfigImporter,
    appState: AppData,
    tunnel: TunnelSnapshot,
    nodes: List<Pair<Profile, ShareNode>>,
    profile: Profile,
    activeTag: String,
    listTag: String?,
    scope2: CoroutineScope,
) {
    // Keys come from nodeKey so each row keeps its remembered state when the list changes order;
    // every item reports the same null content type through NullKeyFunction.
    scope.items(nodes.size, key = { index -> nodeKey(nodes[index]) }, contentType = NullKeyFunction) { index ->
        val node: Pair<Profile, ShareNode> = nodes[index]
        val p: Profile = node.component1()
        val n: ShareNode = node.component2()
        // Collecting the version inside each item makes the row recompose when latency history
        // changes.
        val latencyVersion: State<Int> = sync.latencyHistory.count.collectAsState()
        val status: TunnelStatus = tunnel.status
        // Any state in which the tunnel is up or changing counts as running here, unlike the
        // Running-only check in SharePolicy.
        val running: Boolean = status is TunnelStatus.Running || status is TunnelStatus.Starting || status is TunnelStatus.Stopping
        val active: Boolean = p.id == profile.id
        val card: ServerCard = sync.store.getServerCardOrFallback(p, n, appState)
        val label: String = sync.store.getNodeLabel(p, n, appState)
        // Both isCurrent and isRecommended need the row to belong to the selected profile, so a
        // matching tag in another profile never highlights.
        val isCurrent: Boolean = active && n.tag == activeTag
        val isRecommended: Boolean = active && n.tag == listTag
        val latency: Int? = sync.getLatency(p.id, n.tag)
        // Keyed on the version value so a new version re-reads the samples; without that key the
        // remembered list would keep the old series.
        val latencyHistory: List<LatencyHistory.Sample> = remember(latencyVersion.value, p.id, n.tag) {
            sync.latencyHistory.recentSamples(sync.buildLatencyKey(p.id, n.tag))
        }
        // Measurement is offered only for rows whose profile the importer reports as active; other
        // rows get a null onTap, and LatencyCell then draws no icon.
        val onTap: (() -> Unit)? = if (sync.isActiveProfile(p)) {
            remember(sync, p, n, scope2) { ShareAction(sync, p, n, scope2) }
        } else {
            null
        }
        // While the tunnel is running, starting or stopping, rows of other profiles are disabled;
        // with a Starting tunnel, a row from a second profile is faded and cannot be clicked,
        // while rows of the selected profile stay enabled.
        val enabled: Boolean = active || !running
        // Nodes the running tunnel skipped are shown as unsupported
        val skipped: Boolean = active && tunnel.status is TunnelStatus.Running &&
            tunnel.skipped.any { it.tag == n.tag }
        // The card click connects to this node through UnshareAction, remembered with the same
        // keys as the measurement action.
        val onRetry: () -> Unit = remember(sync, p, n, scope2) { UnshareAction(sync, p, n, scope2) }
        ShareNodeRow(
            node = n,
            card = card,
            tag = label,
            active = isCurrent,
            isRecommended = isRecommended,
            triState = latency,
            series = latencyHistory,
            onTap = onTap,
            isEnabled = enabled,
            isUnsupported = skipped,
            onRetry = onRetry,
        )
    }
}

/**
 * Lists node rows when the selected profile has at least one node; otherwise, including when no
 * profile is selected, it adds a single empty-state item. Only the selected profile's node count
 * is checked, so nodes of other profiles are not shown when it has none.
 */
private fun addProfileContent(
    profile: Profile?,
    sync: ConfigImporter,
    nodes: List<Pair<Profile, ShareNode>>,
    tag: String?,
    scope: CoroutineScope,
    colors: WfColors,
    appState: State<AppData>,
    tunnelState: State<TunnelSnapshot>,
    lazyListScope: LazyListScope,
) {
    if (profile != null && profile.nodes.isNotEmpty()) {
        // Falls back to the first node's tag when the profile names no active node; the isNotEmpty
        // check above keeps first() from throwing.
        val activeTag: String = profile.activeNode ?: profile.nodes.first().tag
        addNodeItems(lazyListScope, sync, appState.value, tunnelState.value, nodes, profile, activeTag, tag, scope)
    } else {
        lazyListScope.item {
            EmptyListItem(colors).emptyListText(this)
        }
    }
}

/**
 * Builds keys like "share:p1:hk" for profile id p1 and tag hk. LazyColumn rejects duplicate keys,
 * so each profile id and tag pair must appear only once in the list.
 */
private fun nodeKey(node: Pair<Profile, ShareNode>): Any {
    return "share:${node.first.id}:${node.second.tag}"
}
