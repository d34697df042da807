/*
 * Keeps a JSON file that maps IP strings to last-seen epoch milliseconds, plus helpers that gather
 * those IPs from a local `/connections` endpoint. fetchConnections pulls a snapshot over HTTP with
 * a bearer secret. collectDestinations keeps the destination IPs of connections whose chains
 * include a tag and that carry a host name, passing each through normalizeIp to get a canonical
 * public address. save writes the map trimmed to the newest entries, loadRecent reads it back
 * inside a 24-hour window, and recentKeys re-reads the file on every call. routingMode separately
 * reports how the first tun inbound of a config routes traffic.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Persists direct-answer IPs with their last-seen epoch-millis as a small
 * JSON map; entries older than 24 h are dropped on load.
 */
class DirectAnswerCache(dir: File) {
    /**
     * The file name is fixed inside dir, and save creates that directory if it is missing.
     */
    private val file: File = File(dir, "direct-answers.json")

    /** IP -> last-seen ms, dropping anything older than [RECENT_WINDOW_MS]. */
    fun loadRecent(now: Long = System.currentTimeMillis()): MutableMap<String, Long> {
        val out = mutableMapOf<String, Long>()
        // A missing, unreadable or non-object file is swallowed here and gives an empty map; a
        // value that isn't a long skips only its own entry.
        runCatching {
            JsonCodec.json().parseToJsonElement(file.readText()).jsonObject
                .forEach { (ip, v) ->
                    val ts = (v as? JsonPrimitive)?.longOrNull ?: return@forEach
                    // Example: with now 100_000_000 and ts 10_000_000 the age is 90_000_000 ms (25
                    // h), which is not under 86_400_000, so the entry is dropped; a future ts
                    // gives a negative age and is kept.
                    if (now - ts < RECENT_WINDOW_MS) out[ip] = ts
                }
        }
        return out
    }

    fun save(markers: Map<String, Long>) {
        // Sorting newest first before take means that past MAX_ENTRIES the oldest IPs are
        // discarded; save does not apply the 24 h window itself.
        val entries = markers.entries.sortedWith(RecentFirstComparator()).take(MAX_ENTRIES)
        file.parentFile?.mkdirs()
        // associate keeps the sorted order, so the file lists IPs newest first.
        val obj = JsonObject(entries.associate { it.key to JsonPrimitive(it.value) })
        RulesetCache.writeAtomic(file, obj.toString().encodeToByteArray())
    }

    /** Keys of [loadRecent], newest first, at most [MAX_ENTRIES]. */
    fun recentKeys(): List<String> = loadRecent()
        .entries.sortedWith(DescendingTimestampComparator())
        .take(MAX_ENTRIES).map { it.key }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86_400_000 ms.
         */
        private const val RECENT_WINDOW_MS = 24L * 60 * 60 * 1000
        /**
         * The cap is applied both when saving and in recentKeys.
         */
        private const val MAX_ENTRIES = 2000

        /**
         * Routing mode of the first tun inbound: "blacklist" when it has
         * route_exclude_address, "whitelist" when it has route_address,
         * otherwise empty.
         */
        fun routingMode(json: JsonObject): String {
            // Only the first object inbound whose type is tun counts; a missing or non-array
            // inbounds field gives an empty result.
            val tun = (json["inbounds"] as? JsonArray)
                ?.filterIsInstance<JsonObject>()
                ?.firstOrNull { JsonStrings.getString(it, "type") == "tun" }
            // route_exclude_address is checked first, so a tun inbound with both keys reports
            // blacklist; the key only has to be present, whatever its value.
            return when {
                tun == null -> ""
                "route_exclude_address" in tun -> "blacklist"
                "route_address" in tun -> "whitelist"
                else -> ""
            }
        }

        /**
         * Canonical form of a public IPv4 or global-unicast IPv6 literal;
         * null for anything else, including host names.
         */
        fun normalizeIp(input: String): String? {
            // Only literals get parsed, so getByName never resolves a host name.
            val looksV4 = input.all { it.isDigit() || it == '.' }
            val looksV6 = input.contains(':') && input.all {
                it.isDigit() || it in "abcdefABCDEF:."
            }
            if (input.isEmpty() || !(looksV4 || looksV6)) return null
            val addr = runCatching { InetAddress.getByName(input) }.getOrNull() ?: return null
            return when (addr) {
                is Inet4Address -> {
                    if (!addr.isAnyLocalAddress && !addr.isLoopbackAddress &&
                        !addr.isLinkLocalAddress && !addr.isSiteLocalAddress &&
                        !addr.isMulticastAddress
                    ) {
                        addr.hostAddress?.takeIf { ":" !in input } // v4, not a v4-mapped v6
                    } else null
                }

                is Inet6Address -> {
                    // Global unicast 2000::/3 only.
                    val b0 = addr.address[0].toInt() and 0xFF
                    // Masking the top three bits keeps 2000::/3: a first byte of 0x26 gives 0x20
                    // and passes, while 0xfe (fe80::) gives 0xE0 and fails.
                    if ((b0 and 0xE0) == 0x20) {
                        return formatIpv6(addr.address)
                    }
                    null
                }

                else -> null
            }
        }

        /** RFC 5952 canonical lowercase IPv6: longest zero run compressed as
         *  `::`, single zeros uncompressed, no leading zeros per hextet. */
        private fun formatIpv6(bytes: ByteArray): String {
            // Each hextet joins a big-endian byte pair, and masking with 0xFF undoes sign
            // extension of negative bytes.
            val groups = IntArray(8) { i ->
                ((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)
            }
            // Find the longest run (>=2) of zero groups to compress.
            var bestStart = -1
            var bestLen = 0
            var i = 0
            while (i < 8) {
                if (groups[i] != 0) {
                    i++
                    continue
                }
                var j = i
                while (j < 8 && groups[j] == 0) j++
                if (j - i > bestLen && j - i >= 2) {
                    bestStart = i
                    bestLen = j - i
                }
                i = j
            }
            // Example: 2001:db8:0:1:0:1:0:1 has no run of two zeros, so every hextet is printed.
            if (bestStart < 0) return groups.joinToString(":") { it.toString(16) }
            fun hex(idx: Int) = groups[idx].toString(16)
            val head = (0 until bestStart).joinToString(":") { hex(it) }
            val tail = (bestStart + bestLen until 8).joinToString(":") { hex(it) }
            // Groups 2001,db8,0,0,0,0,0,1 give head "2001:db8" and tail "1", so "2001:db8::1"; a
            // leading or trailing run leaves head or tail empty, as in "::1" or "2001:db8::".
            return "$head::$tail"
        }

        /**
         * Normalized destination IPs of the connections whose chains include
         * [chainTag], read from `metadata.destinationIP` of a `/connections`
         * snapshot.
         */
        fun collectDestinations(json: String, chainTag: String): Set<String> {
            // Unparseable text, a non-object root, or a missing or non-array connections field all
            // give an empty set.
            val connections = runCatching {
                JsonCodec.json().parseToJsonElement(json).jsonObject["connections"]
                    as? JsonArray
            }.getOrNull() ?: return emptySet()
            val out = mutableSetOf<String>()
            connections.forEach { conn ->
                val c = conn as? JsonObject ?: return@forEach
                val chains = c["chains"] as? JsonArray ?: return@forEach
                // Chain entries must match the tag exactly as strings, and non-string entries
                // never match.
                if (chains.none { (it as? JsonPrimitive)?.contentOrNull == chainTag }) {
                    return@forEach
                }
                val metadata = c["metadata"] as? JsonObject ?: return@forEach
                // Skip flows without a host name.
                if (JsonStrings.getString(metadata, "host").isNullOrBlank()) {
                    return@forEach
                }
                // Addresses that normalizeIp rejects, such as private or loopback ones, are
                // dropped, and the set merges duplicates across connections.
                JsonStrings.getString(metadata, "destinationIP")
                    ?.let { normalizeIp(it) }
                    ?.let { out += it }
            }
            return out
        }

        /** Bearer-authed `/connections` snapshot; null on a non-2xx response or a request failure. */
        fun fetchConnections(port: Int, secret: String): String? {
            val conn = (URL("http://127.0.0.1:$port/connections")
                .openConnection() as HttpURLConnection)
            return try {
                // Allows 3 s to connect and 5 s per read; a timeout throws and the catch turns it
                // into null.
                conn.connectTimeout = 3000
                conn.readTimeout = 5000
                conn.setRequestProperty("Authorization", "Bearer $secret")
                // Reading responseCode is what sends the request.
                if (conn.responseCode in 200..299) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            } finally {
                // Runs on every path, including non-2xx responses and exceptions.
                conn.disconnect()
            }
        }
    }
}
