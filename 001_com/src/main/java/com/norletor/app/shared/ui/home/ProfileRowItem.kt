/*
 * Renders a centered, full-width column that holds the connect ring for the given profile. The
 * ring gets the tunnel status, a flag for whether a profile is selected, a toggle callback built
 * from the importer, and a rotated flag. That flag comes from the profile itself and from the
 * latency of its selected share node.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.sync.ConfigImporter

/** Lazy item showing the connect ring for the current profile. */
internal class ProfileRowItem(
    private val profile: Profile?,
    private val importer: ConfigImporter,
    private val tunnelStatus: TunnelStatus,
    private val appData: State<AppData>,
) {
    
    
    @Composable
    fun renderItem(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Router profiles have no share node.
            val tag = profile?.takeIf { it.kind != "router" }
                ?.let { importer.store.getActiveNode(it, appData.value)?.tag }
            // False when there is no profile or it is a router profile; otherwise true if
            // profile.rotated is set or the resolved node tag reports latency 0. For example,
            // rotated false with a found tag and latency 0 gives true.
            val rotated = profile != null && profile.kind != "router" && (
                profile.rotated ||
                    (tag != null && importer.getLatency(profile.id, tag) == 0)
            )
            // remember keyed on importer keeps the same ToggleTunnelRef across recompositions
            // until the importer changes.
            ConnectRing(
                status = tunnelStatus,
                hasProfile = profile != null,
                onClick = remember(importer) { ToggleTunnelRef(importer) },
                nodeDown = rotated,
            )
        }
    }
}
