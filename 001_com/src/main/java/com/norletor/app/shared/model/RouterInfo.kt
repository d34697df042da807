/*
 * Holds a router's addresses and builds panel base URLs from them, the LAN address first and the
 * public one only if it passes JsonCodec's URL pattern.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * 路由器基础信息。
 */
@Serializable
data class RouterInfo(
    val id: String,
    val name: String = "",
    val lan: String = "",
    val panelPort: Int = 0,
    val pub: String = "",
) {
    /** 拼好的内网面板地址，缺字段/非法端口时返回 null；IPv6 地址加方括号。 */
    val panelBase: String?
        get() = if (lan.isEmpty() || panelPort !in 1..65535) null else "http://${if (lan.contains(':')) "[$lan]" else lan}:$panelPort"

    /**
     * Null unless the whole pub string matches the regex, so panelBases then drops it.
     */
    val publicBase: String? get() = pub.takeIf { JsonCodec.urlRegex().matches(it) }

    /** 候选地址列表：内网优先，公网兜底。 */
    val panelBases: List<String> get() = listOfNotNull(panelBase, publicBase)

    val homeUrl: String? get() = panelBase?.let { "$it/client/v1/home/$id" }
}
