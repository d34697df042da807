/*
 * Measures one node with the profile's test settings. If the node is still active, it applies a
 * latency through the owner, read from the record store under a mutex when that store exists.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.platform.RecordStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProbeAndLockAction(
    private val owner: ConfigImporter,
    private val profile: Profile,
    private val localStore: LocalStore,
    private val node: ShareNode,
    private val holder: ConfigImporter.ActiveTunnel,
    private val recordStore: RecordStore?,
    private val recordMutex: Mutex,
) {
    suspend fun runProbe(scope: CoroutineScope) {
        val settings = owner.store.getTestSettings(profile)
        val outbound = localStore.upsertCount(node.tag, settings.url, settings.timeoutMs, settings.expected)
        // Checked after the measurement suspends, so a result for a node that is no longer active
        // is dropped instead of applied.
        if (!owner.isNodeActive(profile, node, holder)) return
        // A failed measurement is still applied, as a null latency.
        if (outbound == null) {
            owner.applyLatency(profile, node, null, holder)
            return
        }
        val sampler = recordStore
        if (sampler == null) {
            // 无采样层时直接使用测得的结果
            owner.applyLatency(profile, node, outbound, holder)
            return
        }
        // The shared mutex serialises this read with any other code that holds the same lock.
        val latency = recordMutex.withLock { sampler.countRecords(node.link) }
        owner.applyLatency(profile, node, latency, holder)
    }
}
