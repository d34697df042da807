/*
 * Holds a process-wide boolean in a StateFlow that starts as true. setEnabled writes it, and
 * readers observe it through the read-only enabledFlow.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global on/off switch, enabled by default; observed by [collectWhileEnabled].
 */
object ConnectionFlag {
    private val enabledState = MutableStateFlow(true)
    val enabledFlow: StateFlow<Boolean> = enabledState.asStateFlow()

    fun setEnabled(value: Boolean) {
        // Setting the current value again emits nothing, since StateFlow skips equal values.
        enabledState.value = value
    }
}
