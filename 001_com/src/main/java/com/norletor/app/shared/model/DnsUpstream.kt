/*
 * Serializable upstream DNS server settings; every field falls back to its default when absent
 * from input.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DnsUpstream(
    val server: String = "",
    val protocol: String = "",
    val port: Int = 0,
    val bootstrap: DnsBootstrap? = null
)
