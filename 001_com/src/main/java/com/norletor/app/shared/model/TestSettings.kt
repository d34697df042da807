package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

// 测速设置
@Serializable
data class TestSettings(
    val url: String = "http://www.gstatic.com/generate_204",
    val directUrl: String = "http://connectivitycheck.platform.hicloud.com/generate_204",
    val timeoutMs: Int = 5000,
    val lowLatency: Int = 500,
    val mediumLatency: Int = 1000,
    val expected: String = ""
)
