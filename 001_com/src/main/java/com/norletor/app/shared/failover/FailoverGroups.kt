/*
 * Reads and writes failover state stored as an object under "groups" that maps group names to
 * objects. Null, malformed or wrong-shaped text parses to an empty map.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.model.JsonCodec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** groups 状态 JSON 的一站式解析与编码。只有正确形状的子项进入地图,非对象的值不传递给下游。 */
object FailoverGroups {
    fun parseGroups(text: String?): Map<String, JsonObject> =
        runCatching {
            val arr = JsonCodec.json()
            val obj = arr.parseToJsonElement(text ?: "").jsonObject["groups"] as? JsonObject
                ?: emptyMap()
            // Entries whose values are not objects are dropped; for example {"a":{},"b":1} keeps
            // only "a".
            obj.mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())

    fun encodeGroups(groups: Map<String, JsonObject>): String =
        JsonObject(mapOf("groups" to JsonObject(groups))).toString()
}
