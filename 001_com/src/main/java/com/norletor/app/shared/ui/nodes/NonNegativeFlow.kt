/*
 * Wraps an Int flow so collectors receive only values of zero or greater, in source order.
 */
package com.norletor.app.shared.ui.nodes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonNegativeFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(NonNegativeCollector(collector))
    }
}
