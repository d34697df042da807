/*
 * Turns a snapshot flow into a status flow by wrapping each downstream collector in
 * TunnelStateMapCollector, so each collect call collects the snapshot flow again.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelStateFlow(
    private val flow: Flow<TunnelSnapshot>,
) : Flow<TunnelStatus> {
    override suspend fun collect(collector: FlowCollector<TunnelStatus>) {
        flow.collect(TunnelStateMapCollector(collector))
    }
}
