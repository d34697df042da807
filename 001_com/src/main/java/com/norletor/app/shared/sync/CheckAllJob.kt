/*
 * Measures latency for each profile and node pair in one of three modes chosen by the tunnel
 * status, then always clears pending entries and saves the latency history. A running tunnel with direct
 * filtering applies stored record counts, no tunnel saves a baseline record from each profile's
 * test settings, and any other running tunnel probes every pair concurrently through its parsed
 * endpoint. Pairs whose node is no longer active for this holder are skipped.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.platform.RecordStore
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class CheckAllJob(
    private val status: TunnelStatus.Running?,
    private val pairs: List<Pair<Profile, ShareNode>>,
    private val owner: ConfigImporter,
    private val holder: ConfigImporter.ActiveTunnel,
    private val records: RecordStore?,
) {
    @Suppress("DeferredResultUnused")
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            when {
                status != null && status.filterDirect -> {
                    for ((profile, node) in pairs) {
                        if (!owner.isNodeActive(profile, node, holder)) continue
                        val direct = records?.countRecords(node.link)
                        owner.applyLatency(profile, node, direct, holder)
                    }
                }
                status == null -> {
                    for ((profile, node) in pairs) {
                        if (!owner.isNodeActive(profile, node, holder)) continue
                        val settings = owner.store.getTestSettings(profile)
                        // With no tunnel, records must be non-null; a null store throws here and
                        // the finally block still runs.
                        val baseline = records!!.saveRecord(node.link, settings.url, settings.timeoutMs, settings.expected)
                        owner.applyLatency(profile, node, baseline, holder)
                    }
                }
                else -> {
                    val endpoint = ProxyParser.create(status.endpoint!!)
                    val sessionMux = Mutex()
                    // awaitAll suspends until every probe ends and rethrows the first failure. The
                    // cleanup in finally runs either way.
                    pairs.map { (profile, node) ->
                        scope.async {
                            ProbeAndLockAction(
                                owner, profile, endpoint, node, holder, records, sessionMux,
                            ).runProbe(this)
                        }
                    }.awaitAll()
                }
            }
        } finally {
            // Drop latencies still marked as pending (-1) by this holder.
            pairs.forEach { (profile, node) ->
                val key = owner.buildLatencyKey(profile.id, node.tag)
                // The reference comparison leaves entries alone once another holder owns their
                // session.
                if (owner.tunnelsById.get(key) !== holder) return@forEach
                val current = owner.latencyByTag.get(key)
                if (current == -1) owner.latencyByTag.remove(key)
            }
            // NonCancellable lets the save finish even when this job was cancelled.
            withContext(NonCancellable + Dispatchers.Default) {
                StopTunnelAction(owner).invokeStop(this)
            }
        }
    }
}
