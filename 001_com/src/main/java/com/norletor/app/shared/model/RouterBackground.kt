package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 背景配置。
 */
@Serializable
data class RouterBackground(
    val version: String = "",
    val transparent: Int = 100,
    val blur: Int = 0,
    val data: String? = null,
)
