/*
 * On a running tunnel, selects the value in the endpoint's proxy entry, then pushes the stored
 * config.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope

internal class ProxyRefresher(
    private val status: TunnelStatus,
    private val value: String,
    private val owner: ConfigImporter,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (status is TunnelStatus.Running) {
            val endpoint = ProxyParser.create(status.endpoint!!)
            endpoint.removeEntry("proxy", value)
        }
        // This step runs in any tunnel state. A config is pushed only if the stored selections
        // build one.
        owner.store.buildShareLink(owner.platform.preferences.keys)?.let { owner.pushConfig(it) }
    }
}
