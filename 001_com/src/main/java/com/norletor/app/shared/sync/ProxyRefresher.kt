/*
 * On a running tunnel, removes the value from the endpoint's proxy entry.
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
            val endpoint = ProxyParser.create(status.endpoint)
            endpoint.removeEntry("proxy", value)
        }
        // This step runs in any tunnel state. A profile is removed only if the stored selections
        // resolve to one.
        owner.settingsStore.resolveSelections(owner.platform.preferences().selections())?.let { owner.removeProfile(it) }
    }
}
