/*
 * Measures one node's latency through the store under a semaphore permit, which limits how many
 * checks run together, and records the result in the status map.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.model.BundleSettingsReader
import com.norletor.app.shared.model.ClientBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * `semaphore.withPermit { … }` suspender.
 */
internal class SubscriptionLatencyCheck(
    private val semaphore: Semaphore,
    private val store: LocalStore,
    private val tag: String,
    private val url: String,
    private val bundle: ClientBundle,
    private val expected: String,
    private val statusMap: SnapshotStateMap<String, KernelProxy>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Acquired outside try, so the finally releases only a permit that this call actually got.
        semaphore.acquire()
        try {
            val timeout = BundleSettingsReader.resolveTestSettings(bundle).timeoutMs

            val latency = store.upsertCount(tag, url, timeout, expected)

            // Only delay is replaced; an existing entry keeps its other fields, and a missing one
            // starts from KernelProxy(null, null).
            statusMap[tag] = (statusMap[tag] ?: KernelProxy(null, null)).copy(delay = latency)
        } finally {
            semaphore.release()
        }
    }
}
