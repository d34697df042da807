/*
 * Derives a Boolean connected flow from tunnel snapshots by wrapping each downstream collector in
 * ConnectedStateMapCollector, with no deduplication of repeated values.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateFlow(
    private val flow: Flow<TunnelSnapshot>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ConnectedStateMapCollector(collector))
    }
}
