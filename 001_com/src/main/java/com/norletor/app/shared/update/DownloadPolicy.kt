/*
 * Sets the connect, header, grace, slow-window and minimum-speed limits for update downloads, plus
 * optional mirrors. Each limit defaults to readLongProperty with its key and fallback value.
 */
package com.norletor.app.shared.update

data class DownloadPolicy(
    val connectTimeoutMs: Long = readLongProperty("openbox.updateConnectTimeoutMs", 10_000L),
    val headerTimeoutMs: Long = readLongProperty("openbox.updateHeaderTimeoutMs", 10_000L),
    // Grace period before checking throughput
    val gracePeriodMs: Long = readLongProperty("openbox.updateGraceMs", 5_000L),
    val slowWindowMs: Long = readLongProperty("openbox.updateSlowWindowMs", 20_000L),
    // Minimum throughput (bytes/sec), default 30 KB/s
    val minSpeedBps: Long = readLongProperty("openbox.updateMinSpeedBps", 30L * 1024L),
    // Optional custom mirrors list
    val mirrors: List<String>? = null
)
