/*
 * Holds one connection's host, destination, network, matched rule, chains, upload and download
 * totals and start time.
 */
package com.norletor.app.shared.kernel

data class KernelConnection(
    val id: String,
    val host: String,
    val destination: String,
    val network: String,
    val rule: String,
    val chains: List<String>,
    val upload: Long,
    val download: Long,
    val sourcePort: String,
    @JvmField val destinationIp: String,
    val startedAtMillis: Long,
)
