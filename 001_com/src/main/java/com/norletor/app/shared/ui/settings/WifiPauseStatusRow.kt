/*
 * Picks one localized line for the Wi-Fi pause settings row. When pausing is enabled but location
 * access is incomplete, it shows a tappable permission hint; otherwise it shows the tunnel's
 * current state.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus

/** 权限状态行：关闭或权限就绪时显示运行状态，否则显示权限指引。 */
@Composable
internal fun RowScope.WifiPauseStatusRow(
    permission: LocationPermissionState,
    onClick: () -> Unit,
    appData: State<AppData>,
    tunnelState: State<TunnelSnapshot>,
) {
    if (appData.value.wifiPause && permission != LocationPermissionState.Granted) {
        // Any permission state other than Granted and the two named ones falls to the location-off
        // hint.
        val key = when (permission) {
            LocationPermissionState.NeedPermission -> "wifi.needPermission"
            LocationPermissionState.NeedBackground -> "wifi.needBackground"
            else -> "wifi.locationOff"
        }
        HintAlert(Localizer.translate(key), onClick)
    } else {
        // A running tunnel with filterDirect set reads as direct. Any status that is neither
        // Paused nor Running reads as off.
        val status = tunnelState.value.status
        HintStatus(
            Localizer.translate(
                when (status) {
                    is TunnelStatus.Paused -> "wifi.statusPaused"
                    is TunnelStatus.Running -> if (status.filterDirect) "wifi.statusDirect" else "wifi.statusActive"
                    else -> "wifi.statusOff"
                },
            ),
        )
    }
}
