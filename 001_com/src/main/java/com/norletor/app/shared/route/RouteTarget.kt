/*
 * Turns loosely typed target text into a lowercase host, optional port, scheme and path, tagged as
 * a domain, IPv4 or IPv6 address. parse strips the scheme, path and user info, splits host from
 * port, checks the port range and host syntax, and returns null on any failure. toUrlString puts
 * the parts back together.
 */
package com.norletor.app.shared.route

/**
 * A target host with optional port, scheme and path.
 *
 * [parse] accepts a bare host, a host with port or path, a full URL, and a bare IP,
 * and returns null when the input does not resolve to a usable host.
 */
data class RouteTarget(
    val host: String,
    val port: Int?,
    val scheme: String,
    val path: String,
    val kind: HostType,
) {
    enum class HostType { Domain, IPv4, IPv6 }

    /** Port used when none was given, by scheme. */
    val effectivePort: Int get() = port ?: if (scheme == "http") 80 else 443

    fun toUrlString(): String {
        val h = if (kind == HostType.IPv6) "[$host]" else host
        val p = if (port != null) ":$port" else ""
        return "$scheme://$h$p$path"
    }

    companion object {
        /**
         * Requires at least two labels, a final label starting with a letter, and a total length
         * of at most 253. It matches lowercase only, so it runs after the host is lowercased.
         */
        private val DOMAIN = Regex("""^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z][a-z0-9-]{0,61}[a-z0-9]$""")
        private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

        fun parse(input: String): RouteTarget? {
            val raw = input.trim()
            if (raw.isEmpty()) return null

            var rest = raw
            var scheme = "https"
            // Only http and https are accepted; with no scheme the target defaults to https.
            val schemeEnd = rest.indexOf("://")
            if (schemeEnd >= 0) {
                scheme = rest.substring(0, schemeEnd).lowercase()
                if (scheme != "http" && scheme != "https") return null
                rest = rest.substring(schemeEnd + 3)
            }

            // The path starts at the first '/', '?' or '#'; a bare query gets a leading slash, so
            // "host?x=1" gives path "/?x=1".
            val pathStart = rest.indexOfAny(charArrayOf('/', '?', '#'))
            val path = if (pathStart >= 0) {
                val p = rest.substring(pathStart)
                if (p.startsWith("/")) p else "/$p"
            } else "/"
            val authority = if (pathStart >= 0) rest.substring(0, pathStart) else rest
            val hostPort = authority.substringAfterLast('@') // strip user info

            var host: String
            var port: Int? = null
            // In bracketed form, the text after ']' must parse as a port, with or without a
            // leading colon.
            if (hostPort.startsWith("[")) {
                val close = hostPort.indexOf(']')
                if (close < 0) return null
                host = hostPort.substring(1, close)
                val tail = hostPort.substring(close + 1)
                if (tail.isNotEmpty()) {
                    port = tail.removePrefix(":").toIntOrNull() ?: return null
                }
            } else {
                val colons = hostPort.count { it == ':' }
                // An unbracketed host with several colons is kept whole as IPv6, with no port.
                if (colons > 1) {
                    host = hostPort
                } else {
                    host = hostPort.substringBefore(':')
                    if (hostPort.contains(':')) {
                        port = hostPort.substringAfter(':').toIntOrNull() ?: return null
                    }
                }
            }
            if (port != null && port !in 1..65535) return null

            // The trailing dot of a fully qualified name is dropped, so "Example.COM." becomes
            // "example.com".
            host = host.lowercase().trimEnd('.')
            val type: HostType = when {
                IPV4.matches(host) -> {
                    val octets = IPV4.find(host)!!.groupValues.drop(1).map { it.toInt() }
                    if (octets.any { it > 255 }) return null
                    HostType.IPv4
                }
                host.contains(':') -> {
                    // Checks only the characters: hex digits, colons and dots, for an embedded
                    // IPv4 tail.
                    if (!host.all { it.isDigit() || it in "abcdef:." }) return null
                    HostType.IPv6
                }
                DOMAIN.matches(host) -> HostType.Domain
                else -> return null
            }
            return RouteTarget(host, port, scheme, path, type)
        }
    }
}
