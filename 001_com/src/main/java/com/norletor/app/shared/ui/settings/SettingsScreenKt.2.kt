/*
 * Renders the configuration part of the settings screen from the importer's settings store and
 * platform capabilities. It collects the settings flow as Compose state, so every switch shows the
 * stored value and the section recomposes whenever the store emits. Platform-specific cards appear
 * only when the platform exposes the matching non-null capability. A single card then holds four
 * toggle rows, each of whose switches writes its new value back through an importer setter, and a
 * keep-alive row is added at the end when an exemption store exists.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.theme.AppTheme

// Configuration section of the settings screen: the IPv6, QUIC, direct bypass and
// Google CN toggles, the optional platform cards, and the keep-alive row.
@Suppress("FunctionName")
@Composable
private fun configurationSettings(
    importer: ConfigImporter,
    onWifiPauseClick: () -> Unit,
    onAppRoutingClick: () -> Unit,
) {
    val colors = AppTheme.colors

    // Delegated state: reading any field below subscribes this composable, so a change made by a
    // setter re-renders the affected switch.
    val currentSettings by importer.settingsStore.settings.collectAsState()
    ProfilesCard(importer = importer)

    // Each optional card is shown only when its capability is non-null, in a fixed order: content
    // filter, Wi-Fi pause, then app routing.
    importer.platform.webFilter?.let { ContentFilterCard(importer = importer, webFilter = it) }
    importer.platform.permissions?.let { wifiPauseCard(importer = importer, permissions = it, onClick = onWifiPauseClick) }
    importer.platform.imageProvider?.let { AppRoutingCard(importer = importer, imageProvider = it, onClick = onAppRoutingClick) }

    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Localizer.getString("settings.ipv6"),
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            ObSwitch(
                checked = currentSettings.ipv6,
                onCheckedChange = remember(importer) { importer::setIpv6 }
            )
        }
        CardDivider()
        // The 2.dp spacing keeps the hint text tight under its toggle row, separating it from the
        // next row only by the divider.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.getString("settings.blockQuic"),
                    modifier = Modifier.weight(1f),
                    color = colors.primaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ObSwitch(
                    checked = currentSettings.blockQuic,
                    onCheckedChange = remember(importer) { importer::setBlockQuic })
            }
            SettingHint(Localizer.getString("settings.blockQuicHint"))
        }
        CardDivider()
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.getString("settings.directBypass"),
                    modifier = Modifier.weight(1f),
                    color = colors.primaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The switch shows the inverse of allTraffic, so it is off when allTraffic is
                // true, and turning it on passes true to setDirectBypass.
                ObSwitch(
                    checked = !currentSettings.allTraffic,
                    onCheckedChange = remember(importer) { importer::setDirectBypass })
            }
            SettingHint(Localizer.getString("settings.directBypassHint"))
        }
        CardDivider()
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.getString("settings.googleCn"),
                    modifier = Modifier.weight(1f),
                    color = colors.primaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ObSwitch(
                    checked = currentSettings.googleCnRewrite,
                    onCheckedChange = remember(importer) { importer::setGoogleCnRewrite })
            }
            SettingHint(Localizer.getString("settings.googleCnHint"))
        }
        // The divider sits inside let so the card never ends with a dangling divider when no
        // exemption store exists; permissions is passed through even if null.
        importer.platform.exemptionStore?.let {
            CardDivider()
            KeepAliveRow(
                exemptionStore = it,
                permissions = importer.platform.permissions,
                wifiPauseEnabled = currentSettings.wifiPause,
            )
        }
    }
}
