/*
 * Polls cumulative connection totals once a second and publishes per-second upload and download
 * rates into a Compose state. Each pass compares the new totals with the previous sample to get
 * the rates. The loop never exits on its own and stops only when its coroutine is cancelled at the
 * delay.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.kernel.ConnectionTotals
import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.platform.currentMillis
import com.norletor.app.shared.ui.nodes.formatBytes
import kotlinx.coroutines.delay

/** Опрос счётчиков трафика раз в секунду. */
internal suspend fun trafficSamplingJob(store: LocalStore, state: MutableState<TrafficStats>) {
    // These hold the last sample between iterations and are the baseline for the rate calculation.
    var previous: ConnectionTotals? = null
    var previousAt = 0L
    while (true) {
        val totals = store.getConfig()
        val now = currentMillis()
        val next = when {
            totals == null -> TrafficStats()
            // The first sample has no baseline, so only the connection count is shown.
            previous == null -> TrafficStats(connections = totals.connections.toString())
            else -> {
                // Elapsed time is clamped to at least 1 ms, which avoids dividing by zero. For
                // example, 1500 ms gives 1.5 s, so a 3000-byte delta becomes 2000 B/s.
                val seconds = ((now - previousAt).coerceAtLeast(1L)) / 1000.0
                TrafficStats(
                    connections = totals.connections.toString(),
                    up = formatBytesPerSecond(((totals.uplink - previous.uplink) / seconds).toLong()),
                    down = formatBytesPerSecond(((totals.downlink - previous.downlink) / seconds).toLong()),
                )
            }
        }
        state.value = next
        // A null sample also replaces the baseline, so the next sample after it again shows only
        // the count.
        previous = totals
        previousAt = now
        delay(1_000L)
    }
}

/** A rate in bytes per second, in the units [formatBytes] uses: "1.23 MB/s". */
internal fun formatBytesPerSecond(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"
