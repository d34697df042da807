/*
 * Adds one row to the lazy list: a section title on the left and a speed-test button on the right.
 * The button's testing and VPN flags are read from the importer and tunnel status on each
 * composition, and a click starts measuring unmeasured nodes in the caller's coroutine scope.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.SectionTitle
import com.norletor.app.shared.ui.components.SpeedTestButton
import kotlinx.coroutines.CoroutineScope

/** Заголовок списка узлов и кнопка запуска замеров. */
internal fun LazyListScope.homeNodesItem(
    configImporter: ConfigImporter,
    tunnelStatus: TunnelStatus,
    scope: CoroutineScope,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f makes the title take all leftover width, which pushes the button to
            // the row's end.
            Box(Modifier.weight(1f)) {
                SectionTitle(Localizer.translate("nodes.title"))
            }
            // The button shows as testing while the importer reports a pending switch.
            val testingNodes = configImporter.isSwitchPending()
            // Either condition alone is enough: the tunnel being Running, or the importer
            // reporting a connection.
            val vpnActive = tunnelStatus is TunnelStatus.Running || configImporter.isConnected()
            SpeedTestButton(
                testing = testingNodes,
                enabled = vpnActive,
                onClick = { configImporter.measureUnmeasured(scope) },
            )
        }
    }
}
