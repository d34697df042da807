package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 可序列化的分享节点；只有 tag 和 link 是必填字段。
 */
@Serializable
data class ShareNode(
    val tag: String,
    val link: String,
    val sid: String = "",
    val icon: String = "",
    val region: String = "",
    val gen: String = "",
    val genVerified: Boolean = false,
)
