/*
 * Holds one log line's key, time, level, connection id, elapsed time, source and message.
 */
package com.norletor.app.shared.kernel

data class LogEntry(
    val key: Int,
    val time: String,
    val level: String,
    val connId: String,
    val connElapsed: String,
    val source: String,
    val message: String,
)
