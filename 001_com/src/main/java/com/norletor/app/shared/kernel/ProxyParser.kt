/*
 * Turns a JSON body whose "proxies" object maps names to entries into KernelProxy values keyed by
 * name. Each entry yields its selected member, latest delay, type, UDP flag and load-balance
 * members, which parseMember builds. Any failure yields an empty map.
 */
package com.norletor.app.shared.kernel

import com.norletor.app.shared.tunnel.KernelEndpoint
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ProxyParser {

    val json = Json { ignoreUnknownKeys = true }

    /**
     * One runCatching wraps everything, so a non-object "proxies" or a mistyped field in any
     * single entry empties the whole result.
     */
    fun parseProxies(body: String): Map<String, KernelProxy> = runCatching {
        val root = json.parseToJsonElement(body).jsonObject
        val dict = root["proxies"]?.jsonObject ?: emptyMap()
        dict.mapNotNull { (name, elem) ->
            val obj = elem as? JsonObject ?: return@mapNotNull null
            // JSON null reads as the text "null", so it and an empty string both mean no
            // selection.
            val now = obj["now"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() && it != "null" }
            // Only the newest history entry counts, and a delay of 0 gives null while 120 gives
            // 120.
            val delay = (obj["history"] as? JsonArray)?.lastOrNull()?.jsonObject?.get("delay")
                ?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }
            val type = obj["type"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
            val udp = obj["udp"]?.jsonPrimitive?.booleanOrNull
            val balance = (obj["loadBalance"] as? JsonArray)?.mapNotNull { m ->
                (m as? JsonObject)?.let { parseMember(it) }
            }.orEmpty()
            name to KernelProxy(now, delay, type, udp, balance)
        }.toMap()
    }.getOrElse { emptyMap() }

    /**
     * Rejects names that are missing, blank or "null", and absent counts default to 0.
     */
    private fun parseMember(o: JsonObject): KernelBalanceMember? {
        val memberName = o["name"]?.jsonPrimitive?.content
            ?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        val active = o["active"]?.jsonPrimitive?.intOrNull ?: 0
        val healthy = o["healthy"]?.jsonPrimitive?.booleanOrNull
        val state = o["state"]?.jsonPrimitive?.content ?: "unknown"
        val successes = o["successes"]?.jsonPrimitive?.intOrNull ?: 0
        val failures = o["failures"]?.jsonPrimitive?.intOrNull ?: 0
        return KernelBalanceMember(memberName, active.coerceAtLeast(0), healthy, state, successes, failures)
    }

    fun create(endpoint: KernelEndpoint): LocalStore = ProxyApiClient(endpoint)
}
