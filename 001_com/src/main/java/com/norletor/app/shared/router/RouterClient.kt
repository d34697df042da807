/*
 * Fetches data from a router's panel over HTTP under the path client/v1/<router id>: regions,
 * config text, rule-set and geodata binaries, background images, and a nonce-and-proof pairing
 * exchange. Every call goes through requestWithRetry, which walks the panel bases and proxy ports
 * and returns the first 2xx response, or else the first non-2xx one. fetchBytes turns that into a
 * body or null. The pairing methods instead map status codes and the JSON "error" field to state
 * objects. Downloaded payloads are checked before they are returned: rule-set files by their
 * leading bytes, images by ImageFormat.
 */
package com.norletor.app.shared.router

import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.platform.HttpRequest
import com.norletor.app.shared.platform.buildUrl
import com.norletor.app.shared.platform.currentMillis
import com.norletor.app.shared.platform.executeRequest
import com.norletor.app.shared.store.isImage
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * preferredPort is passed as the proxy port on the first attempt per base; when it is null, each
 * base gets a single attempt with no proxy port.
 */
internal class RouterClient(
    private val preferredPort: Int?,
) : RouterService {

    override suspend fun fetchRegions(info: RouterInfo): RouterRegions? {
        // The query rules=2 is sent with every regions request, and any failed or non-2xx fetch
        // yields null.
        val data = fetchBytes(info, arrayOf("regions"), mapOf("rules" to "2")) ?: return null
        val response = runCatching {
            json.decodeFromString(RegionsResponse.serializer(), data.decodeToString())
        }.getOrNull() ?: return null
        // Malformed JSON yields null in the step above; a response that parses but has an empty
        // version or no groups is also treated as no data.
        if (response.version.isEmpty() || response.groups.isEmpty()) return null
        return RouterRegions(
            response.version,
            response.groups,
            currentMillis(),
            response.nodes,
            response.server,
            // Keeps the first three fields and clears the last one.
            response.background?.let { RouterBackground(it.component1(), it.component2(), it.component3(), null) },
            response.testSites,
            response.testSettings,
        )
    }

    /**
     * A success returns the raw body text. Only the exact pairs 404 with "unpaired" and 403 with
     * "disabled" get their own state; every other outcome, including a missing body, is
     * Unavailable.
     */
    override suspend fun fetchRouterSettings(info: RouterInfo, configId: String): PairingState {
        val response = requestWithRetry(info, arrayOf("config", configId), emptyMap(), "GET", null)
            ?: return PairingState.Unavailable
        val body = response.body ?: return PairingState.Unavailable
        return when {
            response.isSuccess -> PairingState.Ok(body.decodeToString())
            response.statusCode == 404 && extractErrorMessage(body) == "unpaired" -> PairingState.Unpaired
            response.statusCode == 403 && extractErrorMessage(body) == "disabled" -> PairingState.Disabled
            else -> PairingState.Unavailable
        }
    }

    override suspend fun readSetting(info: RouterInfo, configId: String, hash: String): String? {
        // The hash must be exactly 64 lowercase hex characters, so an uppercase digest returns
        // null without any request being made.
        if (!Regex("[a-f0-9]{64}").matches(hash)) return null
        return fetchBytes(info, arrayOf("config", configId, "content-filter", hash), emptyMap())?.decodeToString()
    }

    override suspend fun fetchText(info: RouterInfo, configId: String): String? =
        fetchBytes(info, arrayOf("config", configId, "content-filter"), emptyMap())?.decodeToString()

    override suspend fun fetchBytes(info: RouterInfo, configId: String, tag: String): ByteArray? {
        // A tag that fails hostRegex returns null before any request; the tag is sent with ".srs"
        // appended, so "ads" is fetched as ads.srs.
        if (!RoutePatterns.hostRegex.matches(tag)) return null
        val data = fetchBytes(info, arrayOf("config", configId, "rule-set", "$tag.srs"), emptyMap())
        return data?.takeIf(::isSrsData)
    }

    override suspend fun downloadFile(info: RouterInfo, path: String): ByteArray? {
        if (!RoutePatterns.hostRegex.matches(path)) return null
        val data = fetchBytes(info, arrayOf("geodata", path), emptyMap())
        return data?.takeIf(::isSrsData)
    }

    override suspend fun downloadConfigBackup(info: RouterInfo): ByteArray? {
        val data = fetchBytes(info, arrayOf("background"), emptyMap())
        // A body that ImageFormat does not recognise as an image is returned as null, the same as
        // a failed request.
        return data?.takeIf(::isImage)
    }

    override suspend fun downloadAsset(info: RouterInfo, name: String): ByteArray? {
        val data = fetchBytes(info, arrayOf("config", name, "background"), emptyMap())
        return data?.takeIf(::isImage)
    }

    override suspend fun pairingChallenge(info: RouterInfo, configId: String): PairingState2 {
        val path = pairPathFor(configId)
        val response = requestWithRetry(info, path, emptyMap(), "GET", null) ?: return PairingState2.PairingUnavailable
        val body = response.body ?: return PairingState2.PairingUnavailable
        val nonce = runCatching {
            json.parseToJsonElement(body.decodeToString()).jsonObject["nonce"]?.jsonPrimitive?.content
        }.getOrNull()
        // The nonce length depends on the path: 24 hex characters for the plain pair path and 16
        // for a shared config's pair path.
        val pattern = if (configId.isEmpty()) Regex("^[0-9a-f]{24}$") else Regex("^[0-9a-f]{16}$")
        return when {
            // A 2xx response whose nonce is missing or fails the pattern falls through the later
            // branches to PairingUnavailable.
            response.isSuccess && nonce != null && pattern.matches(nonce) -> PairingState2.PairingReady(nonce)
            response.statusCode == 403 && extractErrorMessage(body) == "disabled" -> PairingState2.PairingDisabled
            response.statusCode == 404 && extractErrorMessage(body) == "unpaired" -> PairingState2.PairingUnpaired
            // This must come after the "unpaired" check, because any 404 without that error means
            // the endpoint itself is missing.
            response.statusCode == 404 -> PairingState2.PairingUnsupported
            else -> PairingState2.PairingUnavailable
        }
    }

    override suspend fun login(info: RouterInfo, nonce: String, proof: String, configId: String): UnlockState {
        val payload = buildJsonObject {
            put("nonce", nonce)
            put("proof", proof)
        }.toString().encodeToByteArray()
        val path = pairPathFor(configId)
        val response = requestWithRetry(info, path, emptyMap(), "POST", payload) ?: return UnlockState.UnlockUnavailable
        val body = response.body ?: return UnlockState.UnlockUnavailable
        val jsonObject = runCatching {
            json.parseToJsonElement(body.decodeToString()).jsonObject
        }.getOrNull()
        // A 2xx response without a "sealed" field counts as unavailable, not as success.
        if (response.isSuccess) {
            val sealed = jsonObject?.get("sealed")?.jsonPrimitive?.content
            return if (sealed != null) UnlockState.UnlockOk(sealed) else UnlockState.UnlockUnavailable
        }
        return when {
            // The bad_code check runs before the disabled check for the same 403. If "remaining"
            // is missing or not an integer, it is reported as 0.
            response.statusCode == 403 && extractErrorMessage(body) == "bad_code" -> UnlockState.UnlockWrongCode(parseIntField(jsonObject, "remaining"))
            response.statusCode == 429 -> UnlockState.UnlockLocked(parseIntField(jsonObject, "retryAfter"))
            response.statusCode == 410 -> UnlockState.UnlockExpired
            response.statusCode == 403 && extractErrorMessage(body) == "disabled" -> UnlockState.UnlockDisabled
            response.statusCode == 404 && extractErrorMessage(body) == "unpaired" -> UnlockState.UnlockUnpaired
            else -> UnlockState.UnlockUnavailable
        }
    }

    // Tries every panel base in turn; per base the preferred port is tried first, then the default.
    // A server error (5xx) or a failed request moves on to the next port, any other answer to the next base.
    private suspend fun requestWithRetry(
        info: RouterInfo,
        pathSegments: Array<String>,
        query: Map<String, String>,
        method: String,
        body: ByteArray?,
    ): HttpResponse? {
        val bases = info.panelBases
        var fallback: HttpResponse? = null
        bases.forEachIndexed { index, base ->
            val url = buildUrl(base, listOf("client", "v1", info.id) + pathSegments, query) ?: return@forEachIndexed
            // distinct() collapses [null, null] to [null], so a null preferredPort means one
            // attempt per base, not two identical ones.
            val ports = listOf(preferredPort, null).distinct()
            for (port in ports) {
                val response =
                    runCatching {
                        // The connect timeout is 3 s for every base except the last, which gets 5
                        // s. This lets a slow final base still connect while earlier bases fail
                        // over quickly.
                        executeRequest(
                            HttpRequest(
                                url = url,
                                method = method,
                                headers = mapOf("Cache-Control" to "no-cache"),
                                body = body,
                                contentType = body?.let { "application/json" },
                                connectTimeoutMillis = if (index < bases.lastIndex) 3_000L else 5_000L,
                                readTimeoutMillis = 20_000L,
                                proxyPort = port,
                            ),
                        )
                    }.map { result ->
                        HttpResponse(result.statusCode, result.body)
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                    }.getOrNull() ?: continue
                // Trace: if the preferred port answers 502, it is stored as fallback and the
                // default port is tried. If that answers 404, fallback stays 502 and the loop
                // moves to the next base. If the next base answers 200, that response is returned.
                if (response.isSuccess) return response
                // Only the first non-2xx response from all bases and ports is kept, so later
                // errors never replace it.
                if (fallback == null) {
                    fallback = response
                }
                if (response.statusCode >= 500) continue
                // A client error such as 404 is taken as the panel's real answer for this base, so
                // the other port is not tried.
                break
            }
        }
        // Null only when every base and port failed to produce any response.
        return fallback
    }

    private suspend fun fetchBytes(info: RouterInfo, pathSegments: Array<String>, query: Map<String, String>): ByteArray? {
        val response = requestWithRetry(info, pathSegments, query, "GET", null)
        // Any non-2xx fallback becomes null here, so callers of fetchBytes never see error bodies.
        return response?.takeIf { it.isSuccess }?.body
    }

    /**
     * An empty configId selects the router's own pair path; any other id selects that shared
     * config's pair path.
     */
    private fun pairPathFor(configId: String): Array<String> =
        if (configId.isEmpty()) arrayOf("pair") else arrayOf("share", configId, "pair")

    // Rule-set files start with the "SRS" magic bytes.
    private fun isSrsData(data: ByteArray): Boolean =
        data.size > 3 &&
            data[0] == 'S'.code.toByte() &&
            data[1] == 'R'.code.toByte() &&
            data[2] == 'S'.code.toByte()

    /**
     * A field given as 3 or "3" yields 3; a field that is absent, null, or text such as "abc"
     * yields 0.
     */
    private fun parseIntField(obj: JsonObject?, field: String): Int =
        obj?.get(field)?.jsonPrimitive?.content?.toIntOrNull() ?: 0

    /**
     * Returns null when the body is not a JSON object or has no "error" field. Callers then fall
     * through to their generic state.
     */
    private fun extractErrorMessage(bytes: ByteArray): String? =
        runCatching {
            json.parseToJsonElement(bytes.decodeToString()).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()

    private class HttpResponse(
        val statusCode: Int,
        val body: ByteArray?,
    ) {
        // Only 2xx codes count as success; redirects and all other codes are treated as failures
        // by callers.
        val isSuccess: Boolean get() = statusCode in 200..299
    }
}
