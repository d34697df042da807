/*
 * Shows the list of Wi-Fi networks on which the VPN pauses, opened from the Wi-Fi pause card. The
 * list is the store's pauseWifis, read from its observed state, so every add or remove shows at
 * once; each add or remove re-applies a running tunnel, so listing the current network pauses it.
 * The current network is read once from the platform's Wi-Fi member; tapping its name
 * fills the name field. Adding a name that is already listed only shows a notice, and removing one asks first.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.NetworkState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.NavyPageHeader
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.SheetButton
import com.norletor.app.shared.ui.components.SheetFieldRow
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme

/** The Wi-Fi networks page: the current network, a field to add a name, and the listed names. */
@Composable
fun WifiNetworksScreen(importer: ConfigImporter, onBack: () -> Unit) {
    val c = AppTheme.colors
    val appData by importer.store.state.collectAsState()
    val networks = appData.pauseWifis
    var ssid by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<String?>(null) }
    // Null while the network is being read; the platform's Wi-Fi member answers with the connected
    // network's name, or why there is none to show.
    val current by produceState<NetworkState?>(null, importer) {
        value = importer.platform.backendHost?.requestPermission() ?: NetworkState.None
    }

    fun add(name: String) {
        // The store trims the name and refuses one that is already listed; the importer re-applies
        // a running tunnel when the name was added.
        if (importer.removeProfile(name)) ssid = "" else NoticeManager.showError(Localizer.translate("wifi.exists"))
    }

    Column(Modifier.fillMaxSize()) {
        NavyPageHeader(Localizer.translate("wifi.title"), Localizer.translate("wifi.subtitle"), onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.spacingSmall)
                .padding(top = AppTheme.spacingSmall, bottom = bottomNavClearance()),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        ) {
            ObCard {
                Text(Localizer.translate("wifi.current"), color = c.ink3, fontSize = 12.sp)
                val state = current
                val name = (state as? NetworkState.Connected)?.ssid
                val added = name != null && name in networks
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressClickable(AppTheme.pillShape, enabled = name != null && !added) { ssid = name.orEmpty() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        when (state) {
                            null -> Localizer.translate("wifi.currentReading")
                            is NetworkState.Connected -> state.ssid
                            NetworkState.Hidden -> Localizer.translate("wifi.currentHidden")
                            NetworkState.LocationOff -> Localizer.translate("wifi.locationOff")
                            NetworkState.NeedPermission -> Localizer.translate("wifi.needPermission")
                            NetworkState.None -> Localizer.translate("wifi.currentNone")
                        },
                        modifier = Modifier.weight(1f),
                        color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (name != null) {
                        Text(
                            Localizer.translate(if (added) "wifi.currentAdded" else "wifi.currentTap"),
                            color = if (added) c.ink3 else c.success, fontSize = 12.sp,
                        )
                    }
                }
            }
            ObCard {
                Text(Localizer.translate("wifi.add"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                SettingHint(Localizer.translate("wifi.addDesc"))
                SheetFieldRow(Localizer.translate("wifi.fieldSsid"), ssid, { ssid = it })
                SheetButton(Localizer.translate("wifi.add"), Modifier.fillMaxWidth(), enabled = ssid.isNotBlank()) { add(ssid) }
            }
            ObCard {
                if (networks.isEmpty()) {
                    Text(Localizer.translate("wifi.empty"), color = c.ink3, fontSize = 13.sp)
                }
                networks.forEachIndexed { i, network ->
                    if (i > 0) CardDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(network, Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            Localizer.translate("settings.delete"),
                            modifier = Modifier
                                .pressClickable(CircleShape) { deleting = network }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = c.danger, fontSize = 13.sp,
                        )
                    }
                }
            }
            Text(Localizer.translate("wifi.footer"), Modifier.padding(horizontal = 4.dp), color = c.ink3, fontSize = 12.sp)
        }
    }
    deleting?.let { network ->
        ConfirmDialog(
            title = Localizer.format("wifi.deleteTitle", "ssid" to network),
            message = Localizer.translate("wifi.deleteBody"),
            confirmLabel = Localizer.translate("settings.delete"),
            onConfirm = { importer.store.removePauseWifi(network); importer.refreshTunnelState() },
            onDismiss = { deleting = null },
        )
    }
}
