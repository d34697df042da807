/*
 * Mirrors the store into a Compose snapshot map on a fixed five-second poll that runs until its
 * coroutine is cancelled.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.kernel.LocalStore
import kotlinx.coroutines.delay

/**
 * Copies all entries of the store into [savedMap] every five seconds.
 */
internal class ProxyPollSuspend(
    private val savedMap: SnapshotStateMap<String, KernelProxy>,
    private val client: LocalStore,
) {
    suspend fun runSuspend() {
        while (true) {
            // Keys that the store no longer has are dropped, then putAll adds and overwrites the rest.
            val entries = client.getAllEntries() ?: emptyMap()
            savedMap.keys.retainAll(entries.keys)
            savedMap.putAll(entries)
            delay(5_000L)
        }
    }
}
