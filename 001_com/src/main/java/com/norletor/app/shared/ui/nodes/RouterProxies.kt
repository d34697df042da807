/*
 * Renders one profile's proxy screen with three tabs (policies, node groups, subscriptions), plus
 * latency tests, proxy selection, subscription updates and a node details dialog. Profile data
 * comes from the settings store. When the tunnel is running, a client built from its controller
 * loads the delay history and polls connection and load-balancer data. Results from the tunnel are
 * held in remembered state keyed on the profile and controller, so they start empty whenever
 * either one changes. ProxyView merges the bundle with these results, and ProxyListContent
 * combines the view, the UI state maps and the callbacks that proxyListItems draws from.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.api.DelayResult
import com.norletor.app.shared.api.ProxyEntry
import com.norletor.app.shared.api.createClient
import com.norletor.app.shared.i18n.Strings
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.ic_refresh
import com.norletor.app.shared.store.update.UpdateState
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.AppModel
import com.norletor.app.shared.ui.components.TabBar
import com.norletor.app.shared.ui.components.TestButton
import com.norletor.app.shared.ui.components.UpdateButton
import com.norletor.app.shared.ui.components.bottomInset
import com.norletor.app.shared.ui.runSuspending
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import kotlinx.coroutines.sync.Semaphore

/**
 * Static composition local; readers with no provider above them get the value from
 * defaultTestSettings.
 */
val LocalTestSettings: ProvidableCompositionLocal<TestSettings> = staticCompositionLocalOf(::defaultTestSettings)
val highlightColor = StatusColors.colorHigh
private val activeColor = StatusColors.colorMid
private val expandedSections: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
private val defaultIconColor = StatusColors.colorLow
private val accentColor = StatusColors.colorHigh
private val errorColor = Color(0xFFFF5861)

@Composable
fun RouterProxies(appModel: AppModel, profileId: String) {
    val colors = AppTheme.colors
    val profilesState by appModel.getSettingsStore().state().collectAsState()
    val tunnelState by appModel.getSettings().tunnel().state().collectAsState()
    // Null unless the tunnel status is Running; a null value disables tests, delay loading and
    // live polling below.
    val running = tunnelState.status() as? TunnelStatus.Running
    // Returns early and draws nothing if the store has no bundle for this id or the profile list
    // has no matching profile.
    val bundle = appModel.getSettingsStore().bundle(profileId) ?: return
    val profile = profilesState.profiles.firstOrNull { it.id == profileId } ?: return
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("policies") }
    val testing = remember { mutableStateListOf<String>() }
    // Keyed on the profile and controller, so delays, connections and balancer states are
    // recreated empty when either changes, while the expansion, collapse and pending-selection
    // maps survive.
    val delays = remember(profileId, running?.controller()) { mutableStateMapOf<String, DelayResult>() }
    var connections by remember(profileId, running?.controller()) { mutableStateOf(emptyList<ProxyEntry>()) }
    var balancerStates by remember(profileId, running?.controller()) {
        mutableStateOf(
            emptyList<ProxyEntry>()
        )
    }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val pendingSelections = remember { mutableStateMapOf<String, String>() }
    val collapsedPolicies = remember { mutableStateMapOf<String, Boolean>() }
    val collapsedGroups = remember { mutableStateMapOf<String, Boolean>() }
    val collapsedSubscriptions = remember { mutableStateMapOf<String, Boolean>() }
    var detailsTag by remember { mutableStateOf<String?>(null) }
    var chains by remember { mutableStateOf(emptyList<Pair<List<String>, Long>>()) }
    val updatingIds by appModel.updatingSubscriptions().collectAsState()
    val updateState = remember { mutableStateOf<UpdateState?>(null) }

    val fingerprint = appModel.getSettingsStore().remoteBundle(profileId)?.fingerprint
    // Runs again when the remote bundle's fingerprint changes, so the subscription state is
    // re-read after the bundle is replaced.
    LaunchedEffect(profileId, fingerprint) {
        updateState.value = appModel.subscriptionState(profileId)
    }

    LaunchedEffect(profileId, running?.controller()) {
        // Cleared before the running check, so stopping the tunnel removes old delays instead of
        // leaving stale results on screen.
        delays.clear()
        val client = running?.controller()?.let { createClient(it) } ?: return@LaunchedEffect
        runSuspending {
            delays.putAll(client.delayHistory())
        }
    }

    val anyExpanded = expanded.values.any { it }
    val loadBalanceGroups = remember(bundle) {
        bundle.groups().filter { it.type == "loadbalance" }.map { it.name }.toSet()
    }
    // Live data is only polled while a group is expanded or load-balance groups exist
    LaunchedEffect(profileId, running?.controller(), anyExpanded, loadBalanceGroups) {
        // Only chains is reset on every restart, including when all groups collapse; connections
        // and balancerStates keep their last fetched values.
        chains = emptyList()
        val client = running?.controller()?.let { createClient(it) } ?: return@LaunchedEffect
        if (!anyExpanded && loadBalanceGroups.isEmpty()) return@LaunchedEffect
        runSuspending {
            // Only load-balance group names are queried; for example, a bundle with one group of
            // type "loadbalance" named "lb" asks for the set {"lb"}.
            if (loadBalanceGroups.isNotEmpty()) {
                balancerStates = client.proxies(loadBalanceGroups)
            }
            if (anyExpanded) {
                connections = client.connections()
                chains = client.connectionChains()
            }
        }
    }

    // Copies the observable map into a plain map, which compares by content, so each new delay
    // result changes the remember key and rebuilds the view.
    val delaySnapshot = delays.toMap()
    val view = remember(
        appModel,
        profileId,
        bundle,
        delaySnapshot,
        connections,
        balancerStates,
        profilesState.selections
    ) {
        // The selection lambda captures this composition's profilesState; profilesState.selections
        // is a key, so a changed selection rebuilds the view with a fresh capture.
        ProxyView(bundle, delaySnapshot, connections, balancerStates) { group ->
            appModel.selectedProxy(profilesState, profileId, group)
        }
    }
    val bundleView = bundle.view
    val policyTags = bundle.policyTags()
    val groupTags = bundle.groupTags()
    val subscriptions = bundleView.subscriptions
    // One remembered four-permit semaphore is passed to every test entry point on this screen, so
    // they all share the same permits.
    val testSemaphore = remember { Semaphore(4) }
    // Skipped nodes are taken into account only while running; otherwise no tag is marked as
    // skipped.
    val skippedTags =
        if (running != null) tunnelState.skippedNodes().map { it.tag }.toSet() else emptySet()

    // Arguments are positional and must follow ProxyListContent's parameter order. The final flag
    // is true only while updateState is InProgress.
    val content = ProxyListContent(
        view,
        profileId,
        running != null,
        skippedTags,
        testing,
        chains,
        expanded,
        pendingSelections,
        collapsedPolicies,
        collapsedGroups,
        collapsedSubscriptions,
        { group: String ->
            testGroup(view, testing, running, scope, bundle, delays, testSemaphore, group)
        },
        { group: String, member: String ->
            testMember(view, testing, running, scope, bundle, delays, testSemaphore, group, member)
        },
        { group: String, source: String, tags: List<String> ->
            testNodes(view, running, testing, scope, bundle, delays, testSemaphore, group, source, tags)
        },
        { group: String, proxy: String, previous: String? ->
            pick(pendingSelections, view, appModel, group, proxy, previous)
        },
        { tag: String -> detailsTag = tag },
        updatingIds,
        { id: String -> updateSubscription(scope, updateState, appModel, profileId, id) },
        updateState.value == UpdateState.InProgress,
    )

    Column(Modifier.fillMaxSize()) {
        // The keys "policies", "groups" and "subs" are compared as literal strings here, in the
        // button logic and in proxyListItems, so renaming one breaks tab switching.
        val tabs = listOf(
            "policies" to Strings.text("proxies.policies"),
            "groups" to Strings.text("proxies.nodes"),
            "subs" to Strings.text("proxies.subs"),
        )
        TabBar(tabs, tab, { tab = it }) {
            if (tab == "subs") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TestButton(
                        testing.isNotEmpty(),
                        running != null && subscriptions.isNotEmpty(),
                        {
                            testSubscriptions(
                                subscriptions, testing, view, running, scope, bundle, delays, testSemaphore
                            )
                        },
                    )
                    // The fourth argument is false only when subscriptions exist and an update is
                    // InProgress. With an empty list it stays true, while the third argument is
                    // false.
                    UpdateButton(
                        Res.drawable.ic_refresh,
                        subscriptions.any { it.id in updatingIds },
                        subscriptions.isNotEmpty(),
                        subscriptions.isEmpty() || updateState.value != UpdateState.InProgress,
                        { updateSubscriptions(scope, updateState, appModel, profileId, subscriptions) },
                    )
                }
            } else {
                TestButton(
                    testing.isNotEmpty(),
                    running != null,
                    {
                        // tab is read when the button is clicked, so the policies tab tests
                        // policyTags and the groups tab tests groupTags.
                        testGroups(
                            view, testing, running, scope, bundle, delays, testSemaphore,
                            if (tab == "policies") policyTags else groupTags
                        )
                    },
                )
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppTheme.padding,
                top = AppTheme.padding,
                end = AppTheme.padding,
                bottom = bottomInset(),
            )
        ) {
            proxyListItems(policyTags, groupTags, subscriptions, tab, content, colors)
        }
    }

    // Shown while detailsTag is non-null; the dismiss callback clears it. Edits are applied to the
    // profile that was looked up at the top of this composable.
    detailsTag?.let { tag ->
        NodeDetailsDialog(
            tag,
            view.displayName(tag),
            view.nodeOf(tag),
            { edit -> appModel.applyNodeEdit(profile, edit) },
            { detailsTag = null },
        )
    }
}
