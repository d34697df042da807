/*
 * Maps each snapshot to a pair of a timestamp, present only while the status is Running, and the
 * snapshot's skipped-node list.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.SkippedNode
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SkippedNodeMapCollector(
    private val collector: FlowCollector<Pair<Long?, List<SkippedNode>>>,
) : FlowCollector<TunnelSnapshot> {
    override suspend fun emit(value: TunnelSnapshot) {
        // Any other status, such as Failed, gives a null first element, which SkippedNodeCollector
        // treats as not connected.
        collector.emit(Pair((value.status as? TunnelStatus.Running)?.since, value.skipped))
    }
}
