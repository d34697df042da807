/*
 * Ends a measurement batch by saving the latency history held by the owner.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.CoroutineScope

internal class StopTunnelAction(
    private val owner: ConfigImporter,
) {
    suspend fun invokeStop(scope: CoroutineScope) {
        owner.latencyHistory.scheduleSave()
    }
}
