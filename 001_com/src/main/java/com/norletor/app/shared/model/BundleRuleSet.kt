package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 规则集 tag，附带可选的 sha256、size 与 data。
 */
@Serializable
data class BundleRuleSet(
    val tag: String,
    val sha256: String = "",
    val size: Long = 0L,
    val data: String? = null,
)
