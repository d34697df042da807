/*
 * The Home tab: one scrolling list of the home items in order. The connect ring for the active
 * profile comes first, then the profile kind switch when the profiles hold more than one kind,
 * then the region card with auto-locate, the nodes header with its speed
 * test, the traffic card, the router configs of a router profile and its custom policy card. The
 * list reads the store and tunnel state once and hands them to each item.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.parseRouting
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Auto-locate is offered while the tunnel is not starting; the router configs and the policy card
 * appear only for a router profile whose bundle has them.
 */
@Composable
fun HomeScreen(importer: ConfigImporter) {
    val appData = importer.store.state.collectAsState()
    val tunnel by importer.platform.tunnelConfig.state.collectAsState()
    val scope = rememberCoroutineScope()
    val detecting = remember { mutableStateOf(false) }
    val profile = importer.store.getActiveProfile(appData.value)
    val status = tunnel.status
    val bundle = remember(profile?.id, appData.value.profiles) {
        profile?.takeIf { it.kind == "router" }?.let { importer.store.getBundle(it.id) }
    }
    val routing = remember(bundle) { bundle?.parseRouting() }
    val kinds = importer.store.getProfileKinds(appData.value)
    val switchMode = remember(importer) { SwitchModeRef(importer) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = AppTheme.padding,
            top = AppTheme.padding,
            end = AppTheme.padding,
            bottom = bottomNavClearance(),
        ),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
    ) {
        item(key = "ring") { ProfileRowItem(profile, importer, status, appData).renderItem(this) }
        if (kinds.size > 1) {
            item(key = "mode") {
                ObCard {
                    Text(
                        Localizer.translate("home.profile"),
                        color = AppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    ObSegmented(
                        kinds.map { it to Localizer.translate(if (it == "router") "mode.local" else "mode.share") },
                        profile?.kind.orEmpty(),
                        switchMode,
                    )
                }
            }
        }
        item(key = "region") {
            ToggleItem(importer, status !is TunnelStatus.Starting, scope, detecting).renderItem(this)
        }
        homeNodesItem(importer, status, scope)
        item(key = "traffic") { ConnectionStatusItem(importer).renderItem(this) }
        if (profile != null && bundle != null) {
            item(key = "configs") { ProfileActionItem(importer, profile).renderItem(this) }
        }
        if (bundle != null && routing != null) {
            item(key = "policy") { ClientBundleItem(bundle, routing).renderItem(this) }
        }
    }
}
