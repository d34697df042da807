/*
 * Shows an error describing the skipped nodes when an event has a connection time and a non-empty
 * list, except for the first event when the collector starts suppressed.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.tunnel.SkippedNode
import kotlinx.coroutines.flow.FlowCollector

internal class SkippedNodeCollector(
    private val owner: ConfigImporter,
    private var suppressed: Boolean,
) : FlowCollector<Pair<Long?, List<SkippedNode>>> {

    override suspend fun emit(value: Pair<Long?, List<SkippedNode>>) {
        val (connectedAtMs, list) = value
        if (!suppressed && connectedAtMs != null && list.isNotEmpty()) {
            NoticeManager.showError(owner.describeSkipped(list))
        }
        // Cleared after every event, even one filtered out for another reason, so suppression
        // lasts for at most the first emission.
        suppressed = false // 仅抑制首个事件
    }
}
