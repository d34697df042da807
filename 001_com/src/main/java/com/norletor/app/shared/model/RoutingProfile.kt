/*
 * Holds one routing profile and turns its raw rule array into CustomRuleView entries the first
 * time rules is read, caching the list.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * 前置设备路由配置。规则以 JSON 保存，在 [rules] 中懒解析为结构化规则。
 */
public class RoutingProfile(
    public val name: String,
    public val icon: String,
    public val enabled: Boolean,
    public val routingCustom: JsonArray?,
) {
    /** 结构化规则视图，由 JSON 懒解析；跳过非对象及 value 为空的条目，无规则为空列表。*/
    public val rules: List<CustomRuleView> by lazy {
        (routingCustom ?: emptyList()).mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // readString trims, so a whitespace-only value counts as empty and its entry is
            // dropped.
            val value = obj.readString("value")
            if (value.isEmpty()) return@mapNotNull null
            // type, outbound and note may be empty strings; only value must be non-empty.
            CustomRuleView(
                type = obj.readString("type"),
                value = value,
                outbound = obj.readString("outbound"),
                note = obj.readString("note"),
            )
        }
    }
}
