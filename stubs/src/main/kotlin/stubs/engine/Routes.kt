/*
 * Stands in for the engine's route prediction (`openbox predict-route`, also used by the kernel
 * stand-in to pick a connection's chain): walks a kernel config's DNS and route rules in order for
 * one target, matching domain, domain_suffix, domain_keyword, domain_regex, ip_cidr, ip_is_private,
 * network, port and rule sets read from local files (`SRS` + JSON), inline rule files or flip flags.
 */
package stubs.engine

import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import stubs.parseJson
import stubs.toJson

/** What is being routed: a domain (null for an IP target), its addresses, port and network. */
class Target(val domain: String?, val ips: List<String>, val port: Int, val network: String = "tcp")

/** Rule sets declared in a config, loaded on first use from [baseDir], [ruleFiles] or [flags]. */
class RuleSets(
    private val baseDir: File,
    declared: List<Any?>,
    private val flags: Map<String, Any?> = emptyMap(),
    private val ruleFiles: Map<String, Any?> = emptyMap(),
) {
    private val byTag = declared.map { it.obj() }.associateBy { it["tag"].str() }
    private val cache = HashMap<String, List<Map<String, Any?>>>()

    fun rules(tag: String): List<Map<String, Any?>> = cache.getOrPut(tag) {
        val path = byTag[tag]?.get("path").str()
        val name = path.substringAfterLast('/').substringBeforeLast('.')
        val flag = flags[name] ?: flags[tag]
        val src = when {
            path.startsWith("flip/") && flag is Boolean -> if (flag) mapOf("rules" to listOf(mapOf("network" to listOf("tcp", "udp")))) else null
            path.endsWith(".json") && ruleFiles[name] != null -> ruleFiles[name]
            path.isEmpty() -> null
            else -> runCatching { parseJson(ruleSetText(File(path).takeIf { it.isAbsolute } ?: File(baseDir, path))) }.getOrNull()
        }
        src.obj()["rules"].arr().map { it.obj() }
    }
}

/** Text of a rule-set file: the JSON after the `SRS` mark, or the whole file. */
fun ruleSetText(file: File): String {
    val bytes = file.readBytes()
    val srs = bytes.size >= 3 && bytes.copyOfRange(0, 3).decodeToString() == "SRS"
    return (if (srs) bytes.copyOfRange(3, bytes.size) else bytes).decodeToString()
}

fun isIpLiteral(s: String) = s.isNotEmpty() && (s.all { it.isDigit() || it == '.' } && s.count { it == '.' } == 3 ||
    ':' in s && s.all { it.isDigit() || it in "abcdefABCDEF:." })

private fun ipBytes(s: String): ByteArray? = if (isIpLiteral(s)) runCatching { InetAddress.getByName(s).address }.getOrNull() else null

fun cidrContains(cidr: String, ip: String): Boolean {
    val net = ipBytes(cidr.substringBefore('/')) ?: return false
    val addr = ipBytes(ip) ?: return false
    if (net.size != addr.size) return false
    val bits = cidr.substringAfter('/', "").toIntOrNull() ?: (net.size * 8)
    for (i in 0 until bits) {
        val m = 0x80 shr (i % 8)
        if ((net[i / 8].toInt() and m) != (addr[i / 8].toInt() and m)) return false
    }
    return true
}

private fun isPrivate(ip: String): Boolean {
    val a = runCatching { InetAddress.getByAddress(ipBytes(ip) ?: return false) }.getOrNull() ?: return false
    return a.isSiteLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
        (a is Inet6Address && (a.address[0].toInt() and 0xFE) == 0xFC)
}

private fun domainHit(kind: String, entry: String, d: String) = when (kind) {
    "domain" -> d.equals(entry, true)
    "domain_suffix" -> entry.removePrefix(".").let { d.equals(it, true) || d.endsWith(".$it", true) }
    "domain_keyword" -> d.contains(entry, true)
    "domain_regex" -> runCatching { Regex(entry).containsMatchIn(d) }.getOrDefault(false)
    else -> false
}

/** Hits (kind, value, entryKind, entry) when [rule] matches [t], or null when it does not. */
fun matchRule(rule: Map<String, Any?>, t: Target, sets: RuleSets): List<Map<String, String>>? {
    if ("network" in rule && t.network !in rule["network"].strings()) return null
    if ("port" in rule && t.port.toString() !in rule["port"].strings()) return null
    val hits = mutableListOf<Map<String, String>>()
    var matchers = 0
    for ((kind, value) in rule) {
        val entries = value.strings()
        when (kind) {
            "domain", "domain_suffix", "domain_keyword", "domain_regex" -> {
                matchers++
                if (t.domain != null) entries.filter { domainHit(kind, it, t.domain) }.forEach { hits += hit(kind, it) }
            }
            "ip_cidr" -> { matchers++; entries.filter { c -> t.ips.any { cidrContains(c, it) } }.forEach { hits += hit(kind, it) } }
            "ip_is_private" -> { matchers++; t.ips.firstOrNull(::isPrivate)?.takeIf { value == true }?.let { hits += hit(kind, "", "", it) } }
            "rule_set" -> {
                matchers++
                for (tag in entries) {
                    val inner = sets.rules(tag).firstNotNullOfOrNull { matchRule(it, t, sets) } ?: continue
                    val first = inner.firstOrNull()
                    hits += hit(kind, tag, first?.get("kind").orEmpty(), first?.get("value").orEmpty())
                }
            }
        }
    }
    return if (matchers == 0 || hits.isNotEmpty()) hits else null
}

private fun hit(kind: String, value: String, entryKind: String = "", entry: String = "") =
    mapOf("kind" to kind, "value" to value, "entryKind" to entryKind, "entry" to entry)

/** First route rule that decides [t]: (1-based index or 0, the rule, its hits). */
fun routeRule(config: Map<String, Any?>, t: Target, sets: RuleSets): Triple<Int, Map<String, Any?>, List<Map<String, String>>> {
    config["route"].obj()["rules"].arr().forEachIndexed { i, r ->
        val rule = r.obj()
        if (rule["action"].str() in setOf("sniff", "resolve", "route-options")) return@forEachIndexed
        matchRule(rule, t, sets)?.let { return Triple(i + 1, rule, it) }
    }
    return Triple(0, emptyMap(), emptyList())
}

fun finalOutbound(config: Map<String, Any?>): String =
    config["route"].obj()["final"].str().ifEmpty { config["outbounds"].arr().firstOrNull().obj()["tag"].str() }

/** `predict-route`: the RoutePrediction for the request's target and port. */
fun predictRoute(req: Map<String, Any?>): Map<String, Any?> {
    val config = req["config"].obj()
    val target = req["target"].str()
    val port = req["port"].long()?.toInt() ?: 0
    val isIp = isIpLiteral(target)
    val sets = RuleSets(File(req["baseDir"].str()), config["route"].obj()["rule_set"].arr() + config["dns"].obj()["rule_set"].arr(),
        req["flags"].obj(), req["ruleFiles"].obj())
    val dns = if (isIp) null else predictDns(config["dns"].obj(), Target(target, emptyList(), port), sets)
    val addresses = if (isIp) listOf(target) else req["addresses"].strings()
    val tun = config["inbounds"].arr().map { it.obj() }.firstOrNull { it["type"] == "tun" }
    val mode = when {
        tun == null -> ""
        "route_exclude_address" in tun -> "blacklist"
        "route_address" in tun -> "whitelist"
        else -> ""
    }
    val addr = addresses.firstOrNull()
    val (kernel, reason) = when {
        tun == null -> false to "excluded"
        addr == null -> if (dns?.get("fakeIp") == true) true to "fakeip" else false to "unresolved"
        ':' in addr && tun["address"].strings().none { ':' in it } -> false to "family"
        mode == "blacklist" -> if (tun["route_exclude_address"].strings().any { cidrContains(it, addr) }) false to "excluded" else true to "routed"
        mode == "whitelist" -> if (tun["route_address"].strings().any { cidrContains(it, addr) }) true to "routed" else false to "excluded"
        else -> true to "routed"
    }
    val (index, rule, hits) = routeRule(config, Target(target.takeUnless { isIp }, addresses, port), sets)
    return linkedMapOf(
        "target" to target, "port" to port, "isIp" to isIp, "dns" to dns,
        "entry" to mapOf("kernel" to kernel, "address" to (addr ?: dns?.get("fakeRange").str()), "reason" to reason, "mode" to mode),
        "route" to mapOf(
            "index" to index, "action" to rule["action"].str().ifEmpty { if (index > 0) "route" else "" },
            "outbound" to rule["outbound"].str(), "hits" to hits, "text" to if (index > 0) toJson(rule) else "",
        ),
        "final" to finalOutbound(config),
    )
}

private fun predictDns(dns: Map<String, Any?>, t: Target, sets: RuleSets): Map<String, Any?> {
    var index = 0
    var rule = emptyMap<String, Any?>()
    for ((i, r) in dns["rules"].arr().withIndex()) {
        if (matchRule(r.obj(), t, sets) != null) { index = i + 1; rule = r.obj(); break }
    }
    val servers = dns["servers"].arr().map { it.obj() }
    val tag = rule["server"].str().ifEmpty { dns["final"].str() }.ifEmpty { servers.firstOrNull()?.get("tag").str() }
    val server = servers.firstOrNull { it["tag"] == tag }.orEmpty()
    val address = server["address"].str().ifEmpty { server["server"].str() }
    val type = server["type"].str().ifEmpty { address.substringBefore("://", "udp").ifEmpty { "udp" } }
    return linkedMapOf(
        "index" to index, "action" to rule["action"].str().ifEmpty { "route" }, "server" to tag, "type" to type,
        "address" to address, "detour" to server["detour"].str(), "fakeIp" to (type == "fakeip"),
        "fakeRange" to server["inet4_range"].str(),
    )
}
