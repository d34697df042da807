/*
 * Passes on only the status of each snapshot, and suspends until the wrapped collector has handled
 * it.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelStateMapCollector(
    private val collector: FlowCollector<TunnelStatus>,
) : FlowCollector<TunnelSnapshot> {
    override suspend fun emit(value: TunnelSnapshot) {
        collector.emit(value.status)
    }
}
