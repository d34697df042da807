/*
 * Builds the Wi-Fi pause card from two observed flows: the settings store held by the importer and
 * the app state from the platform's logcat reader. Turning the switch on without granted location
 * permission runs the shared request path, which is handed a remembered counter. That counter and
 * the pause flag key a cached permission lookup that feeds the status row under the hint. A second
 * row counts the stored paused networks and leaves navigation to the caller.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.PermissionChecker2
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.createWifi
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

// Wi-Fi pause card: the pause switch with its hint and status row, and a row that
// shows the number of paused networks and opens the Wi-Fi settings.
@Composable
private fun WifiPauseCard(
    importer: ConfigImporter,
    permissions: PermissionChecker2,
    onOpenWifiSettings: () -> Unit,
) {
    val c = AppTheme.colors
    // collectAsState subscribes to the settings flow, so each new settings value recomposes the
    // card and both rows read it.
    val settings = importer.settingsStore.settings.collectAsState()
    val appState = importer.platform.logcatReader.appState.collectAsState()
    // Kept across recompositions by remember and passed only to requestIncrement.
    val counter = remember { mutableStateOf(0) }
    val counterValue = readCounter(counter)
    val snapshot = readAppDataSnapshot(settings)
    // The permission state is re-read whenever the counter or the pause flag changes.
    val permState = remember(counterValue, snapshot.wifiPause) { permissions.getPermissionState() }
    val requestIncrement: () -> Unit = { requestIncrement(permissions, importer, counter) }

    // Only turning the switch on can start a request. The check calls getPermissionState directly
    // instead of using the cached permState, so it gets the current answer before any
    // recomposition.
    val onToggle: (Boolean) -> Unit = { on ->
        importer.setAutoSync(on)
        if (on && permissions.getPermissionState() != LocationPermissionState.Granted) {
            requestIncrement()
        }
    }

    ObCard {
        // section 1: WiFi pause toggle + contextual status
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.t("wifi.pause"),
                    color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The checked value comes from the stored settings, not local state, so the switch
                // flips only when the settings flow emits a new wifiPause value.
                ObSwitch(checked = getLatestAppData(settings).wifiPause, onCheckedChange = onToggle)
            }
            SettingHint(Localizer.t("wifi.pauseHint")) {
                WifiPauseStatusRow(permissionState = permState, onRequest = requestIncrement, settings = settings, appState = appState)
            }
        }

        CardDivider()

        // section 2: WiFi networks
        val latest = getLatestAppData(settings)
        // This is zero when no networks are stored, and the number goes in as the "n" argument of
        // the wifi.count string.
        val count = latest.pauseWifis.size
        // The whole row is the tap target and only forwards to onOpenWifiSettings.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenWifiSettings),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                Localizer.t("wifi.title"),
                color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(Localizer.f("wifi.count", "n" to count), color = c.success, fontSize = 14.5.sp)
            ObIcon(
                Res.drawable.createWifi,
                modifier = Modifier.padding(start = 6.dp).size(18.dp),
                tint = c.success,
            )
        }
    }
}
