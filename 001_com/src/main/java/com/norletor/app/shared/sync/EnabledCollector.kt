/*
 * Runs block each time the flag turns true and cancels it on any later change. It never returns,
 * because StateFlow collection does not complete.
 */
package com.norletor.app.shared.sync

import kotlinx.coroutines.flow.collectLatest

/**
 * Collect [ConnectionFlag.enabledFlow] and run [block] while enabled; a running
 * block is cancelled when the flag changes.
 */
suspend fun collectWhileEnabled(block: suspend () -> Unit) {
    ConnectionFlag.enabledFlow.collectLatest { enabled ->
        if (enabled) {
            block()
        }
    }
}
