/*
 * Stands in for the engine's share-link and network helpers (used by the engine and helper
 * stand-ins): lenient readers for parsed JSON, host:port extraction from share links, a timed TCP
 * connect and the kernel config's own fields (controller, proxy port, outbounds).
 */
package stubs.engine

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.Base64

@Suppress("UNCHECKED_CAST")
fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
fun Any?.arr(): List<Any?> = this as? List<Any?> ?: emptyList()

/** Text of a primitive; "" for null, objects and arrays. */
fun Any?.str(): String = when (this) {
    null, is Map<*, *>, is List<*> -> ""
    is Double -> if (this % 1.0 == 0.0) toLong().toString() else toString()
    else -> toString()
}

fun Any?.long(): Long? = (this as? Number)?.toLong() ?: (this as? String)?.trim()?.toLongOrNull()

/** A single string or an array of them as a list (sing-box accepts both). */
fun Any?.strings(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.str()?.takeIf(String::isNotEmpty) }
    null, is Map<*, *> -> emptyList()
    else -> listOf(str()).filter(String::isNotEmpty)
}

/** One server read from a share link. */
data class Server(val type: String, val name: String, val host: String, val port: Int) {
    fun outbound(tag: String = name): Map<String, Any?> =
        linkedMapOf("tag" to tag, "type" to type, "server" to host, "server_port" to port)
}

private val kinds = mapOf(
    "ss" to "shadowsocks", "vless" to "vless", "vmess" to "vmess", "trojan" to "trojan", "tuic" to "tuic",
    "hysteria2" to "hysteria2", "hy2" to "hysteria2", "hysteria" to "hysteria", "socks" to "socks", "socks5" to "socks",
)

fun decodeBase64(text: String): String? {
    val t = text.filterNot { it.isWhitespace() }
    for (d in listOf(Base64.getDecoder(), Base64.getUrlDecoder())) {
        runCatching { return d.decode(t).decodeToString() }
    }
    return null
}

private fun urlDecode(s: String) = runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(s)

/** Host and port of a share link (vmess:// base64 JSON, ss:// legacy base64, the rest URI-like); null if none. */
fun parseLink(link: String): Server? {
    val scheme = link.substringBefore("://", "").lowercase()
    val type = kinds[scheme] ?: return null
    val rest = link.trim().substringAfter("://")
    if (scheme == "vmess") {
        val o = decodeBase64(rest.substringBefore('#'))?.let { runCatching { stubs.parseJson(it) }.getOrNull() }.obj()
        val port = o["port"].long()?.toInt() ?: return null
        val host = o["add"].str().takeIf { it.isNotEmpty() && port in 1..65535 } ?: return null
        return Server(type, o["ps"].str().ifBlank { "$host:$port" }, host, port)
    }
    val name = urlDecode(rest.substringAfter('#', "")).trim()
    val main = rest.substringBefore('#')
    val block = if (scheme == "ss" && '@' !in main) decodeBase64(main.substringBefore('?')) ?: return null else main
    val hostPort = block.substringAfterLast('@').substringBefore('/').substringBefore('?')
    val host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']') else hostPort.substringBeforeLast(':')
    val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: return null
    if (host.isEmpty() || port !in 1..65535) return null
    return Server(type, name.ifEmpty { "$host:$port" }, host, port)
}

/** Share links found in a body: plain lines, or the lines of a base64 body. */
fun linksIn(body: String): List<String> {
    fun scan(t: String) = t.lines().map(String::trim).filter { it.contains("://") && it.substringBefore("://").lowercase() in kinds }
    return scan(body).ifEmpty { decodeBase64(body.trim())?.let(::scan).orEmpty() }
}

/** Milliseconds of a TCP connect to host:port (at least 1), or null on failure or timeout. */
fun connectMs(host: String, port: Int, timeoutMs: Int): Long? = runCatching {
    val address = InetSocketAddress(host, port)
    if (address.isUnresolved) return null
    val start = System.nanoTime()
    Socket().use { it.connect(address, timeoutMs.coerceAtLeast(1)) }
    maxOf(1L, (System.nanoTime() - start) / 1_000_000)
}.getOrNull()

/** The kernel config's Clash-style API address and secret. */
fun controllerOf(config: Map<String, Any?>): Pair<String, String> {
    val api = config["experimental"].obj()["clash_api"].obj()
    return api["external_controller"].str() to api["secret"].str()
}

/** Port of the config's first http/mixed inbound, or null. */
fun proxyPortOf(config: Map<String, Any?>): Int? = config["inbounds"].arr().map { it.obj() }
    .firstOrNull { it["type"] == "mixed" || it["type"] == "http" }?.get("listen_port").long()?.toInt()

/** Outbounds and endpoints of a config, by tag. */
fun outboundsOf(config: Map<String, Any?>): Map<String, Map<String, Any?>> =
    (config["outbounds"].arr() + config["endpoints"].arr()).map { it.obj() }.associateBy { it["tag"].str() }

val groupTypes = setOf("selector", "urltest")
