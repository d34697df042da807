/*
 * Reduces each snapshot to whether its status is Running, so every other status, Failed included,
 * reaches the downstream collector as false.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<TunnelSnapshot> {
    override suspend fun emit(value: TunnelSnapshot) {
        collector.emit(value.status is TunnelStatus.Running)
    }
}
