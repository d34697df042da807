/*
 * Wraps the kernel controller's HTTP API behind LocalStore. Each override builds a path and query,
 * sends it through request with a bearer header, and turns the JSON reply into maps, counts or
 * connection records. A null response, a non-success status or a parse failure becomes null, false
 * or an empty collection instead of an exception. No state changes between calls; only the
 * endpoint and base URL are held, so calls can come in any order.
 */
package com.norletor.app.shared.kernel

import com.norletor.app.shared.platform.HttpRequest
import com.norletor.app.shared.platform.HttpResponse
import com.norletor.app.shared.platform.Iso8601Parser
import com.norletor.app.shared.platform.buildUrl
import com.norletor.app.shared.platform.executeRequest
import com.norletor.app.shared.tunnel.KernelEndpoint
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client for the kernel's Clash-style HTTP API, authenticated with a bearer secret.
 * Implements [LocalStore]; failed or unparsable responses yield null or empty results.
 */
internal class ProxyApiClient(
    private val config: KernelEndpoint,
) : LocalStore {
    /**
     * The controller value is placed after the http scheme exactly as given, and every path
     * segment is appended to it.
     */
    private val baseUrl: String = "http://${config.controller}"

    private suspend fun request(
        path: List<String>,
        query: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: String? = null,
        timeoutMillis: Int = 15000,
    ): HttpResponse? {
        // If buildUrl yields null, no network call is made and callers see the same null as a
        // failed request.
        val url = buildUrl(baseUrl, path, query) ?: return null
        return try {
            // The connect timeout stays at 3000 ms, while the read timeout follows the caller. The
            // content type is set only when a body is present.
            executeRequest(
                HttpRequest(
                    url = url,
                    method = method,
                    headers = mapOf("Authorization" to "Bearer ${config.secret}"),
                    body = body?.encodeToByteArray(),
                    contentType = if (body != null) "application/json" else null,
                    connectTimeoutMillis = 3000,
                    readTimeoutMillis = timeoutMillis.toLong(),
                ),
            )
        } catch (_: Throwable) {
            // Any thrown failure becomes null, which every caller handles like a non-success
            // status.
            null
        }
    }

    /**
     * Returns an empty string when the key is missing. A non-primitive value throws, so callers
     * run this inside their try blocks.
     */
    private fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content ?: ""

    // LocalStore
    override suspend fun getAllEntries(): Map<String, KernelProxy> {
        // Parsing of the proxies listing is left entirely to ProxyParser.parseProxies.
        val response = request(listOf("proxies"))
        return if (response != null && response.isSuccessful()) {
            ProxyParser.parseProxies(response.bodyAsString())
        } else {
            emptyMap()
        }
    }

    override suspend fun containsKey(key: String): Boolean {
        // Sends DELETE to connections/{key}. The result is true only for a success status; a null
        // response gives false.
        val response = request(listOf("connections", key), method = "DELETE")
        return response?.isSuccessful() ?: false
    }

    override suspend fun removeEntry(
        name: String,
        value: String,
    ): Boolean {
        // Builds the body {"name": value}, which is sent with PUT to proxies/{name}.
        val body = JsonObject(mapOf("name" to JsonPrimitive(value))).toString()
        val response = request(listOf("proxies", name), method = "PUT", body = body)
        return response?.isSuccessful() ?: false
    }

    override suspend fun upsertCount(
        name: String,
        url: String,
        timeoutMs: Int,
        protocol: String,
    ): Int? {
        val query = mutableMapOf("url" to url, "timeout" to timeoutMs.toString())
        // The expected parameter is sent only for a non-empty protocol.
        if (protocol.isNotEmpty()) query["expected"] = protocol
        val response =
            request(
                listOf("proxies", name, "delay"),
                query,
                timeoutMillis = (timeoutMs.toLong() + 3000).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        if (response == null || !response.isSuccessful()) return null
        return try {
            // Returns the integer delay field. A missing or non-integer field gives null, and
            // malformed JSON is caught below.
            ProxyParser.json
                .parseToJsonElement(response.bodyAsString())
                .jsonObject["delay"]
                ?.jsonPrimitive
                ?.intOrNull
        } catch (_: Throwable) {
            null
        }
    }

    override suspend fun countByGroup(
        name: String,
        url: String,
        timeoutMs: Int,
        forceProtocol: Boolean,
        protocol: String,
    ): Map<String, Int> {
        val query = mutableMapOf("url" to url, "timeout" to timeoutMs.toString())
        // force=false is added only when forcing is off; otherwise the parameter is left out.
        if (!forceProtocol) query["force"] = "false"
        if (protocol.isNotEmpty()) query["expected"] = protocol
        val response =
            request(
                listOf("group", name, "delay"),
                query,
                timeoutMillis = (timeoutMs.toLong() + 3000).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        if (response == null || !response.isSuccessful()) return emptyMap()
        return try {
            ProxyParser.json.parseToJsonElement(response.bodyAsString()).jsonObject.mapNotNull { (memberName, value) ->
                val delay = (value as? JsonPrimitive)?.intOrNull
                // Only positive integer delays survive, so {"a":120,"b":0,"c":"x"} becomes
                // {"a":120}.
                if (delay != null && delay > 0) memberName to delay else null
            }.toMap()
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    override suspend fun getAllValues(): Map<String, String> {
        val response = request(listOf("proxies"))
        if (response == null ||
            !response.isSuccessful()
        ) {
            return emptyMap()
        }
        return try {
            val proxies = ProxyParser.json.parseToJsonElement(response.bodyAsString()).jsonObject
            // Reads each proxy's now member. Without a proxies object, the result is empty.
            val node = proxies["proxies"]?.jsonObject ?: return emptyMap()
            node.mapNotNull { (name, value) ->
                val now = (value as? JsonObject)?.get("now")?.jsonPrimitive?.contentOrNull
                // Entries with no now value, a JSON null or an empty one are dropped.
                if (now.isNullOrEmpty()) null else name to now
            }.toMap()
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    override suspend fun getConfig(): ConnectionTotals? {
        val response = request(listOf("connections"))
        if (response == null || !response.isSuccessful()) return null
        return try {
            val root = ProxyParser.json.parseToJsonElement(response.bodyAsString()).jsonObject
            // The count is the size of the connections array, or 0 when that field is missing or
            // not an array. Missing totals also default to 0.
            val connections = (root["connections"] as? JsonArray)?.size ?: 0
            val up = root["uploadTotal"]?.jsonPrimitive?.longOrNull ?: 0L
            val down = root["downloadTotal"]?.jsonPrimitive?.longOrNull ?: 0L
            ConnectionTotals(connections, up, down)
        } catch (_: Throwable) {
            null
        }
    }

    override suspend fun getTestSites(): List<KernelConnection> {
        val response = request(listOf("connections")) ?: return emptyList()
        return try {
            val root = ProxyParser.json.parseToJsonElement(response.bodyAsString()).jsonObject
            // If the connections field is missing, the result is an empty list rather than an
            // error.
            val arr = root["connections"]?.jsonArray ?: return emptyList()
            arr.map { element ->
                val item = element.jsonObject
                val metadata = item["metadata"]?.jsonObject ?: JsonObject(emptyMap())
                // Falls back to destinationIP when host is empty.
                val host = metadata.str("host").ifEmpty { metadata.str("destinationIP") }
                // destination joins the IP and port with a colon, so a record lacking both gives
                // ":". rule joins the non-empty rule and rulePayload with one space. startedAtMillis
                // is 0 when start does not parse.
                KernelConnection(
                    id = item.str("id"),
                    host = host,
                    destination = metadata.str("destinationIP") + ":" + (metadata["destinationPort"]?.jsonPrimitive?.content ?: ""),
                    network = metadata.str("network"),
                    rule = listOf(item.str("rule"), item.str("rulePayload")).filter { it.isNotEmpty() }.joinToString(" "),
                    chains = item["chains"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                    upload = item["upload"]?.jsonPrimitive?.longOrNull ?: 0L,
                    download = item["download"]?.jsonPrimitive?.longOrNull ?: 0L,
                    sourcePort = metadata.str("sourcePort"),
                    destinationIp = metadata.str("destinationIP"),
                    startedAtMillis = Iso8601Parser.parseIso8601(item.str("start")) ?: 0L,
                )
            }
        } catch (_: Throwable) {
            // One element that is not an object, or has a non-primitive field, empties the whole
            // list.
            emptyList()
        }
    }
}
