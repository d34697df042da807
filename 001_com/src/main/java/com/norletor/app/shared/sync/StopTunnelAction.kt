/*
 * Handles a stop request by clearing the latency history held by the owner.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.CoroutineScope

private class StopTunnelAction(
    private val owner: ConfigImporter,
) {
    suspend fun invokeStop(scope: CoroutineScope) {
        owner.getLatencyHistory().clear()
    }
}
