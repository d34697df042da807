/*
 * Holds the kernel's open connection count and its cumulative upload and download byte totals.
 */
package com.norletor.app.shared.kernel

data class ConnectionTotals(
    val connections: Int,
    val uplink: Long,
    val downlink: Long,
)
