/*
 * Reads a top-level string field of a JSON object for the config builder, the tunnel manager and
 * the direct-answer cache.
 */
package com.norletor.app.desktop

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonStrings {
    /** 从 JsonObject 顶层取字符串字段(缺失或不是字符串就 null)。 */
    fun getString(request: JsonObject, key: String): String? =
        (request[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
