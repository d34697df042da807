/*
 * Turns a snapshot flow into pairs of running-since time and skipped nodes by routing each
 * collector through SkippedNodeMapCollector, the element type SkippedNodeCollector consumes.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.SkippedNode
import com.norletor.app.shared.tunnel.TunnelSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SkippedNodeFlow(
    private val flow: Flow<TunnelSnapshot>,
) : Flow<Pair<Long?, List<SkippedNode>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long?, List<SkippedNode>>>) {
        flow.collect(SkippedNodeMapCollector(collector))
    }
}
