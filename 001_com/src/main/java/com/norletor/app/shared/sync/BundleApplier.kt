/*
 * On a running tunnel, removes the tag from the chain and resets every group that still lists that
 * chain. It then stores the optional flag and restores failovers.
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
            val endpoint = ProxyParser.create(status.endpoint)
            // Groups are reset only when removeEntry reports that something was removed.
            if (endpoint.removeEntry(chain, tag)) {
                // Reset every group that still lists the removed chain.
                endpoint.listGroups().filter { chain in it.chains }.forEach {
                    endpoint.resetGroup(it.id)
                }
            }
        }
        // The flag is true unless the tag is the bundle's direct tag. A null flag stores nothing.
        if (flag != null) owner.platform.preferences.putFlag(flag.tag, tag != bundle.directTag)
        owner.restoreRouterFailovers()
    }
}
