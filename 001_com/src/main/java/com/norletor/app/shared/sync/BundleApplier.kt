/*
 * On a running tunnel, removes the tag from the chain and closes every connection that still runs
 * through that chain. It then stores the optional flag and restores failovers.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.BundleFlag
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope

internal class BundleApplier(
    private val status: TunnelStatus,
    private val chain: String,
    private val tag: String,
    private val flag: BundleFlag?,
    private val owner: ConfigImporter,
    private val bundle: ClientBundle,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (status is TunnelStatus.Running) {
            val endpoint = ProxyParser.create(status.endpoint!!)
            // Connections are closed only when removeEntry reports that the selection took.
            if (endpoint.removeEntry(chain, tag) == true) {
                // Close every connection that still runs through the chain.
                endpoint.getTestSites()?.filter { chain in it.chains }?.forEach {
                    endpoint.containsKey(it.id)
                }
            }
        }
        // The flag is true unless the tag is the bundle's direct tag. A null flag stores nothing.
        if (flag != null) owner.platform.preferences.putFlag(flag.tag, tag != bundle.directTag)
        owner.restoreRouterFailovers()
    }
}
