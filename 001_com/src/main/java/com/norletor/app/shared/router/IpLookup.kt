/*
 * Finds the two-letter country code of this device's public exit address, or of a host's first
 * public address, by racing HTTP requests. parseTraceIp turns a trace body into a public IPv4 or
 * global IPv6 address. That address is put into the lookup template, and parseApiResponse checks
 * the JSON reply. raceFirstNonNull keeps the first non-null answer, and fetchJson turns any
 * failure into null.
 */
package com.norletor.app.shared.router

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.HttpRequest
import com.norletor.app.shared.platform.executeRequest
import com.norletor.app.shared.platform.resolveHostAddresses
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// -Dopenbox.ipLookup=<base URL> replaces the fixed host, so runs and tests can point it at this machine.
private val lookupBase: String
    get() = System.getProperty("openbox.ipLookup")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://ip.net.coffee"
private val traceUrls get() = listOf("$lookupBase/cdn-cgi/trace")
private val apiUrls get() = listOf("$lookupBase/api/ipv2/lookup/{ip}")

suspend fun lookupIp(): String? {
    // Returns the country code, not the address; a null from the trace stage returns before any
    // lookup request is made.
    val ip = raceFirstNonNull(traceUrls) { url ->
        fetchJson(url)?.let { parseTraceIp(it) }
    } ?: return null
    return lookupIpByApi(ip)
}

// Resolves the host and looks up the country of the first public address it maps to.
suspend fun resolveHostIp(host: String): String? {
    // Brackets are stripped so an IPv6 literal such as [2a00::1] resolves as 2a00::1; a blank host
    // gives null without a resolve call.
    val raw = host.trim().removePrefix("[").removeSuffix("]")
    if (raw.isEmpty()) return null
    return resolveHostAddresses(raw).firstNotNullOfOrNull { parseTraceIp(it) }
        ?.let { lookupIpByApi(it) }
}

private suspend fun lookupIpByApi(ip: String): String? =
    raceFirstNonNull(apiUrls) { urlTemplate ->
        fetchJson(urlTemplate.replace("{ip}", ip))?.let { parseApiResponse(it, ip) }
    }

// Runs block for all items in parallel and returns the first non-null result, cancelling the rest.
private suspend fun <T> raceFirstNonNull(
    items: List<String>,
    block: suspend (String) -> T?,
): T? = coroutineScope {
    // Capacity equals the item count, so every racer can send without suspending even after the
    // loop stops receiving; an empty list skips the loop and yields null.
    val channel = Channel<T?>(capacity = items.size)
    val jobs = items.map { item ->
        launch { channel.send(runCatching { block(item) }.getOrNull()) }
    }
    var result: T? = null
    // Takes at most one value per racer; failures arrive as null, so the loop waits for every
    // racer before giving up.
    for (i in 0 until items.size) {
        result = channel.receive()
        if (result != null) break
    }
    jobs.forEach { it.cancel() }
    result
}

private suspend fun fetchJson(url: String): String? = runCatching {
    executeRequest(
        HttpRequest(
            url = url,
            headers = mapOf("Cache-Control" to "no-cache"),
            connectTimeoutMillis = 5_000,
            readTimeoutMillis = 8_000,
            callTimeoutMillis = 8_000,
        )
    ).takeIf { it.isSuccessful() }?.bodyAsString()
}.getOrNull()

internal fun parseTraceIp(text: String): String? {
    // Text carrying the trace host marker is read as key=value lines; any other text, such as a
    // resolved address, is taken whole.
    val candidate = if (text.contains("h=ip.net.coffee")) {
        text.lineSequence()
            .firstOrNull { it.startsWith("ip=") }
            ?.removePrefix("ip=")
            ?.trim()
    } else {
        text.trim()
    } ?: return null

    if (candidate.contains(':')) {
        val hasDoubleColon = "::" in candidate
        val segments = candidate.split(':').filter { it.isNotEmpty() }
        // For example 2a00::1 passes with first segment 0x2a00, fe80::1 fails the band check, and
        // nine segments without :: fail the count.
        val validIpv6 = candidate.matches(Regex("^[0-9a-fA-F:]+$")) &&
            ":::" !in candidate &&
            candidate.indexOf("::") == candidate.lastIndexOf("::") &&
            segments.all { it.length in 1..4 } &&
            (if (hasDoubleColon) segments.size < 8 else segments.size == 8) &&
            (hasDoubleColon || !candidate.startsWith(":") && !candidate.endsWith(":")) &&
            (if (candidate.startsWith(":")) 0 else segments.firstOrNull()?.toIntOrNull(16) ?: 0).let {
                // Require the global-unicast band: reject unspecified (::) and the
                // loopback/ULA/multicast/link-local ranges, exposes only a global IPv6.
                it in 0x2000..0x3FFF
            }
        return candidate.takeIf { validIpv6 }
    }

    if (!candidate.matches(Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$"))) return null
    val octets = candidate.split('.').map { it.toInt() }
    if (octets.any { it > 255 }) return null

    val a = octets[0]
    val b = octets[1]
    val reserved = a == 0 ||
        a == 10 ||
        a == 127 ||
        a >= 224 ||
        (a == 100 && b in 64..127) ||
        (a == 169 && b == 254) ||
        (a == 172 && b in 16..31) ||
        (a == 192 && b == 168) ||
        (a == 198 && (b == 18 || b == 19))
    // Reject RFC 1918/loopback/CGNAT/etc: those describe different networks,
    // not our public exit IP.
    return candidate.takeUnless { reserved }
}

// Returns the country code from a lookup response, rejecting responses for a
// different IP, error responses and bogon addresses.
internal fun parseApiResponse(body: String, expectedIp: String?): String? =
    runCatching {
        val root = JsonCodec.json().parseToJsonElement(body).jsonObject
        // A reply without an ip field counts as a mismatch whenever an address is expected.
        if (expectedIp != null && root["ip"]?.jsonPrimitive?.content != expectedIp) return null
        if (root["error"] != null) return null
        if (root["is_bogon"]?.jsonPrimitive?.content == "true") return null
        // A value of " us " becomes US, while three-letter or non-letter codes give null.
        root["countryCode"]?.jsonPrimitive?.content?.trim()?.uppercase()
            ?.takeIf { Regex("^[A-Z]{2}$").matches(it) }
    }.getOrNull()
