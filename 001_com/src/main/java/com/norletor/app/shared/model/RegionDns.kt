package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Per-region DNS configuration with direct/proxy naming.
 */
@Serializable
data class RegionDns(
    val direct: String = "",
    val directProtocol: String = "",
    val directPort: Int = 0,
    val directBootstrap: DnsBootstrap? = null,
    val directExtras: List<DnsUpstream> = emptyList(),
    val proxy: String = "",
    val proxyProtocol: String = "",
    val proxyPort: Int = 0,
    val proxyBootstrap: DnsBootstrap? = null,
    val proxyExtras: List<DnsUpstream> = emptyList(),
    val directResolver: String = ""
)
