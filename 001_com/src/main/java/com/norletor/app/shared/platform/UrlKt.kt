/*
 * Builds request URLs from a validated http or https base, encoded path segments and query params,
 * and percent-encodes strings as UTF-8 bytes. buildUrl checks the scheme and host, cuts the base
 * down to its authority and path, then appends segments and params, each passed through encode;
 * encode looks up each byte in the two private tables at the end of the file.
 */
package com.norletor.app.shared.platform

/**
 * Builds a request URL from a base URL, relative path segments and query params.
 *
 * The base's query and fragment are dropped, as are its trailing slashes; each path segment is
 * then appended as `/segment`, and the params, if any, as `?key=value&...` in iteration order.
 * Segments, keys and values are percent-encoded here.
 *
 * @param url The base URL.
 * @param pathSegments The relative path, already split on `/`. Each segment is percent-encoded here.
 * @param queryParams The query params in request order.
 * @return The joined URL, or `null` for a base that is not `http`/`https` or has no host.
 */
fun buildUrl(url: String, pathSegments: List<String>, queryParams: Map<String, String>): String? {
    val trimmed = url.trim()
    val scheme = trimmed.substringBefore("://", "").lowercase()
    if (scheme != "http" && scheme != "https") return null      // non-HTTP base — nothing to build

    val rest = trimmed.substringAfter("://")
    // Require a host so the origin is well-formed: an empty rest (bare "https://") or a rest that
    // begins with a path ("https:///api") would yield a malformed "scheme://" + "/path".
    if (rest.isEmpty() || rest.startsWith("/")) return null
    // Drop any fragment first (it can itself contain '?'), then strip the query, so the origin
    // keeps userinfo/port verbatim and a fragment never reaches the wire.
    val authorityAndPath = rest.substringBefore('#').substringBefore('?').trimEnd('/')

    // An empty segment list adds nothing, leaving the base path as the full path.
    val pathname = pathSegments.joinToString("") { "/" + encode(it) }

    // Keys are unique because they come from a Map, and the joined order is the map's iteration
    // order.
    val query = if (queryParams.isEmpty()) ""
    else "?" + queryParams.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }

    return "$scheme://$authorityAndPath$pathname$query"
}

/**
 * Percent-encodes [s] as UTF-8: every byte outside the unreserved set `[A-Za-z0-9-._~]` becomes
 * `%XX` with uppercase hex digits.
 */
fun encode(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
        // Masking turns a signed byte into 0..255, so HEX indexes stay in range; byte -1 becomes
        // 255 and is written "%FF".
        val v = b.toInt() and 0xFF
        // Bytes of 0x80 and above, which come only from multi-byte characters, are always escaped;
        // a space, 0x20, splits into digits 2 and 0 and is written "%20".
        if (v < 0x80 && v.toChar() in UNRESERVED) append(v.toChar())
        else append('%').append(HEX[v shr 4]).append(HEX[v and 0xF])
    }
}

private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
private const val HEX = "0123456789ABCDEF"
