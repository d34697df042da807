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
    private val label: LocalStore,
) {
    suspend fun runSuspend() {
        while (true) {
            // putAll adds and overwrites keys but never removes keys that the store no longer has.
            savedMap.putAll(label.getAllEntries() ?: emptyMap())
            delay(5_000L)
        }
    }
}
