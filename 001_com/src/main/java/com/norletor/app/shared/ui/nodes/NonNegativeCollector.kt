/*
 * Forwards values of zero or more downstream and silently drops negatives, keeping their order.
 */
package com.norletor.app.shared.ui.nodes

import kotlinx.coroutines.flow.FlowCollector

internal class NonNegativeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= 0) downstream.emit(value)
    }
}
