/*
 * Starts the tunnel for profileId. An auto-connect run first requires the connect-on-startup
 * setting and a Stopped tunnel, while a manual run skips both checks.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelStatus

import kotlinx.coroutines.CoroutineScope

internal class ConnectOnStartup(val autoConnect: Boolean, val importer: ConfigImporter, val profileId: String) {
    suspend fun run(scope: CoroutineScope) {
        if (autoConnect && !importer.store.state.value.connectOnStartup) return
        if (autoConnect && importer.platform.tunnelConfig.state.value.status != TunnelStatus.Stopped) return
        importer.platform.tunnelConfig.start(profileId)
    }
}
