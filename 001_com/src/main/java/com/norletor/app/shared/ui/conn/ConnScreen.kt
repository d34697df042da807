/*
 * The Conn tab's screen: a navy band with the connections, logs and route tabs and a search field,
 * then the selected tab. While the screen is shown, ConnectionsRefreshLoop refreshes the visible
 * list every two seconds from the running kernel, and the search text filters it. The route tab
 * is RouteTab; there the band's field is the target field, which starts the route lookup, and the
 * sites toggle sits beside it.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.LogEntry
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.components.NavyTabsWithSearch
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * The traffic screen: tabs "conns", "logs" and "route" under the title, with one search text per
 * list tab. A stopped tunnel shows the not-running item in both lists; an empty list shows its
 * empty item, and a search that matches nothing the no-match item.
 */
@Composable
fun ConnScreen(importer: ConfigImporter) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val snapshot by importer.platform.tunnelConfig.state.collectAsState()
    val running = snapshot.status as? TunnelStatus.Running
    val tab = remember { mutableStateOf("conns") }
    var connQuery by remember { mutableStateOf("") }
    var logQuery by remember { mutableStateOf("") }
    val rawMode = remember { mutableStateOf(false) }
    val connections = remember { mutableStateOf(emptyList<KernelConnection>()) }
    val logs = remember { mutableStateOf(emptyList<LogEntry>()) }
    val listAtTop = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val viewModel = remember(importer) { RouteViewModel(importer.platform, importer.store, scope) }
    // The router's own test sites, or the built-in ones when it lists none.
    val appData by importer.store.state.collectAsState()
    val sites = remember(appData) { TestSiteCards.toSiteCards(importer.store.getTestSites(appData)) }
    var showSites by remember { mutableStateOf(true) }
    var animateSites by remember { mutableStateOf(false) }
    // A new loop starts whenever the tunnel starts or stops, so it always reads the running kernel.
    LaunchedEffect(running) {
        ConnectionsRefreshLoop(
            running, listState, importer, rawMode, tab,
            running?.endpoint?.let { ProxyParser.create(it) },
            connections, listAtTop, logs,
        ).runSuspend()
    }
    // New log lines come in at the top: a list that sat at the top stays there.
    LaunchedEffect(logs.value) {
        if (tab.value == "logs" && listAtTop.value) listState.scrollToItem(0)
    }

    val tabs = listOf(
        "conns" to Localizer.translate("conn.tab.conns"),
        "logs" to Localizer.translate("conn.tab.logs"),
        "route" to Localizer.translate("conn.tab.route"),
    )
    // The title names the pane for accessibility; the band itself shows the tabs and the field.
    Column(Modifier.fillMaxSize().semantics { paneTitle = Localizer.translate("conn.title") }) {
        when (tab.value) {
            "route" -> NavyTabsWithSearch(
                tabs, tab.value, { tab.value = it },
                query = viewModel.input,
                onQueryChange = { viewModel.input = it },
                placeholder = Localizer.translate("route.placeholder"),
                onSubmit = { viewModel.startRouting() },
                onClear = { viewModel.input = "" },
                keyboardType = KeyboardType.Uri,
            ) {
                RouteSitesToggle(showSites, animateSites) { animated ->
                    animateSites = animated
                    showSites = !showSites
                }
            }
            "logs" -> NavyTabsWithSearch(
                tabs, tab.value, { tab.value = it },
                query = logQuery,
                onQueryChange = { logQuery = it },
                placeholder = Localizer.translate("conn.searchLogs"),
                onSubmit = {},
                onClear = { logQuery = "" },
            )
            else -> NavyTabsWithSearch(
                tabs, tab.value, { tab.value = it },
                query = connQuery,
                onQueryChange = { connQuery = it },
                placeholder = Localizer.translate("conn.searchConns"),
                onSubmit = {},
                onClear = { connQuery = "" },
            )
        }
        if (tab.value == "route") {
            RouteTab(viewModel, sites, showSites, animateSites) { animated ->
                animateSites = animated
                showSites = !showSites
            }
        } else {
            val activeProfile = importer.store.getActiveProfile()
            val directTag = viewModel.resolveOutboundTag()
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(
                    start = AppTheme.spacingSmall, end = AppTheme.spacingSmall,
                    top = AppTheme.spacingSmall, bottom = bottomNavClearance(),
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacingSmall),
            ) {
                if (running == null) {
                    item { NotRunningItem(colors).renderNotRunningText(this) }
                } else if (tab.value == "logs") {
                    val q = logQuery.trim()
                    val shown = logs.value.filter {
                        q.isEmpty() || it.message.contains(q, true) || it.source.contains(q, true) || it.level.contains(q, true)
                    }
                    when {
                        logs.value.isEmpty() -> item { LogListItem(colors, Localizer.translate("conn.logsEmpty"))(this) }
                        shown.isEmpty() -> item { NoMatchItem(colors).renderNoMatchText(this) }
                        else -> items(shown.size, key = { shown[it].key }) { ConnectionItemContent2(shown, rawMode.value)(this, it) }
                    }
                } else {
                    val q = connQuery.trim()
                    val shown = connections.value.filter { c ->
                        q.isEmpty() || c.host.contains(q, true) || c.destination.contains(q, true) ||
                            c.rule.contains(q, true) || c.chains.any { it.contains(q, true) }
                    }
                    val content = LazyConnectionItems(shown, directTag, colors, activeProfile?.kind != "router", viewModel.config, rawMode)
                    when {
                        connections.value.isEmpty() -> item { EmptyItem(colors).renderEmptyText(this) }
                        shown.isEmpty() -> item { NoMatchItem(colors).renderNoMatchText(this) }
                        else -> items(shown.size, key = { shown[it].id }) { content.ItemContent(this, it) }
                    }
                }
            }
        }
    }
}
