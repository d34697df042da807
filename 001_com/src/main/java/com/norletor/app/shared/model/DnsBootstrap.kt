package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 引导 DNS：server、protocol、port，默认 udp 53 端口。
 */
@Serializable
data class DnsBootstrap(
    val server: String = "",
    val protocol: String = "udp",
    val port: Int = 53,
)
