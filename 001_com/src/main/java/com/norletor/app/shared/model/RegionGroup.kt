/*
 * Holds one serializable region-split setup whose defaults let sparse JSON decode, and derives its
 * display name from either a plain string or a per-language object.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 地区分流配置。[regions] 为地区码列表；标识用 [id]，显示名见 [name]。
 */
@Serializable
data class RegionGroup(
    val id: String,
    // 名称可为按语言分的对象，也可为纯字符串。用 label(lang) 取显示串。
    val name: JsonElement = JsonPrimitive(""),
    val description: String = "",
    val regions: List<String> = emptyList(),
    val regionMatch: String = "inside",
    val rules: List<RegionRule> = emptyList(),
    val catchAll: String = "direct",
    val dns: RegionDns = RegionDns(),
    val default: Boolean = false,
) {
    /** 按语言取可读名：preferred → zh-CN → 首个；缺/空则退回 id。纯字符串直接用。 */
    fun label(lang: String): String {
        // An object tries lang, then "zh-CN", then its first value; a nested object or JSON null
        // yields null, so {"en":"Asia"} with lang "fr" gives "Asia".
        val raw: String? = when (val n = name) {
            is JsonPrimitive -> n.contentOrNull
            is JsonObject -> (
                n[lang] ?: n["zh-CN"] ?: n.values.firstOrNull()
                )?.let { (it as? JsonPrimitive)?.contentOrNull }
            else -> null
        }
        // Null or blank text falls back to id.
        return raw?.takeIf { it.isNotBlank() } ?: id
    }
}
