/*
 * Draws the lazy-list item at an index as a LogCard and passes rawMode through unchanged.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ConnectionItemContent2(
    private val logs: List<Any>,
    private val rawMode: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Elements must be LogEntry, or the cast throws ClassCastException.
        val entry = logs[index] as com.norletor.app.shared.kernel.LogEntry
        LogCard(entry, rawMode)
    }
}
