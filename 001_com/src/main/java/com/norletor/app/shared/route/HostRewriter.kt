/*
 * Rewrites a fixed set of hostnames, in URLs and in connection endpoints found in log lines, by
 * appending "original → rewritten". isGoogleCnRewrite reads whether this is enabled from a JSON
 * settings string. Callers pass that flag to rewriteLogHosts, which sends each matched endpoint
 * through rewriteUrlHost.
 */
package com.norletor.app.shared.route

import com.norletor.app.shared.model.JsonCodec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Regex

/** Host rewriting for log text and URLs. */
object HostRewriter {
    /** Hosts mapped to the host they are rewritten to. */
    private val domainRewrites = mapOf(
        "services.googleapis.cn" to "services.googleapis.com",
        "developers.google.cn" to "developers.google.com",
    )

    /** Whether share/full export settings enable the domain-rewrite transformation. */
    fun isGoogleCnRewrite(extra: String?): Boolean = runCatching {
        // A null string or non-object JSON gives false, and runCatching turns a parse failure into
        // false too.
        val root = extra?.let { JsonCodec.json().parseToJsonElement(it) as? JsonObject } ?: return false
        // Mode "full" reads the "full" section; any other or missing mode reads "share".
        val section = root[if (root["mode"]?.jsonPrimitive?.content == "full") "full" else "share"] as? JsonObject
        section?.get("googleCnRewrite")?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)

    /**
     * Group 1 is the connection phrase, and group 2 is the endpoint up to whitespace, a comma or a
     * semicolon.
     */
    private val hostLogPattern = Regex("""\b((?:inbound|outbound) (?:packet )?connection to |(?:dial|connect) (?:tcp|udp) )([^\s,;]+)""")

    /**
     * Applies [rewriteUrlHost] to every connection endpoint found in log text, keeping a
     * trailing colon outside the rewritten endpoint.
     */
    fun rewriteLogHosts(text: String, enabled: Boolean): String =
        hostLogPattern.replace(text) { match ->
            val endpoint = match.groupValues[2]
            // For "developers.google.cn:443:" the trailing colon is removed first, or the
            // two-colon check would leave the endpoint unchanged.
            val suffix = if (endpoint.endsWith(":")) ":" else ""
            val baseEndpoint = endpoint.removeSuffix(suffix)
            match.groupValues[1] + rewriteUrlHost(baseEndpoint, enabled) + suffix
        }

    /**
     * Appends the rewritten URL after the original one ("original → rewritten") when its host has
     * a mapping. Only the authority host is changed; path/query and the rest of the string are
     * preserved. IPv6 literals, non-numeric ports and unmapped hosts leave the URL unchanged.
     */
    fun rewriteUrlHost(url: String, enabled: Boolean): String {
        if (!enabled) return url
        val schemeEnd = url.indexOf("://")
        val authorityStart = if (schemeEnd < 0) 0 else schemeEnd + 3
        val authorityEnd = url.indexOfAny(charArrayOf('/', '?', '#'), authorityStart).let { if (it < 0) url.length else it }
        val authority = url.substring(authorityStart, authorityEnd)
        // With no '@', lastIndexOf gives -1, so the host starts at 0.
        val userInfoEnd = authority.lastIndexOf('@') + 1
        val hostPort = authority.substring(userInfoEnd)
        // More than one colon or a leading bracket marks an IPv6 literal.
        if (hostPort.count { it == ':' } > 1 || hostPort.startsWith("[")) return url

        val separator = hostPort.indexOf(':')
        val host = if (separator < 0) hostPort else hostPort.substring(0, separator)
        if (separator >= 0 && hostPort.substring(separator + 1).toIntOrNull() == null) return url
        // Lowercasing and trimming trailing dots lets "Developers.Google.CN." match.
        val rewrittenHost = domainRewrites[host.lowercase().trimEnd('.')] ?: return url
        val hostStart = authorityStart + userInfoEnd
        return url + " \u2192 " + url.substring(0, hostStart) + rewrittenHost + url.substring(hostStart + host.length)
    }
}
