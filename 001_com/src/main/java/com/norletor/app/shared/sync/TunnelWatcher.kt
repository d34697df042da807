/*
 * Watches the tunnel for the importer. A move into Failed and the nodes the kernel skipped at
 * start are shown as error notices, and the tunnel coming up syncs the router selection while its
 * going down refreshes the store. Each watch is a collector of its own on the importer's scope.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TunnelWatcher(private val importer: ConfigImporter) {
    /** Starts the three watches; they run until the scope is cancelled. */
    fun start(scope: CoroutineScope) {
        val snapshots = importer.platform.tunnelConfig.state
        scope.launch { TunnelStateFlow(snapshots).collect(StateChangeCollector()) }
        // The first event is suppressed, so a list already present when watching starts is not shown again.
        scope.launch { SkippedNodeFlow(snapshots).collect(SkippedNodeCollector(importer, true)) }
        scope.launch { ConnectedStateFlow(snapshots).collect(ConnectedStateCollector(importer)) }
    }
}
