/*
 * Stops the manager's hasher as a suspend block on a CoroutineScope, skipping it only when state
 * is null and the tunnel status isn't connected; stop failures are swallowed.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.tunnel.TunnelState2
import kotlinx.coroutines.CoroutineScope

private class ConnectionFetchLambda(
    private val manager: TunnelManager,
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val tm = manager
        val st = tm.state
        // Only query the hasher while a tunnel is up.
        if (st == null && tm.tunnelState.value.status !is TunnelState2.ConnectedState) return
        // Failures are ignored.
        runCatching { tm.hasher.stop() }
    }
}
