/*
 * Tracks the last tunnel status seen and shows an error notice once each time the status moves
 * into Failed.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class StateChangeCollector : FlowCollector<TunnelStatus> {
    private var previous: TunnelStatus? = null

    override suspend fun emit(value: TunnelStatus) {
        val old = previous
        previous = value
        // The first value never notifies, and a run of Failed values shows only the first message.
        if (old != null && old !is TunnelStatus.Failed && value is TunnelStatus.Failed) {
            NoticeManager.showError(value.message)
        }
    }
}
