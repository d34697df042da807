/*
 * Stands in for the engine's config renderer (`openbox share-config` / `openbox full-config`):
 * turns the desktop's request (share nodes and region rules, or a router bundle's config with its
 * selections, flags and inline rule files) plus the local fields (clashApi, appProxyPort, ruleSets,
 * logLevel, directAnswers, googleCn) into a sing-box-like kernel config.
 */
package stubs.engine

private val privateRanges = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16", "fc00::/7", "fe80::/10")

/** `share-config`: nodes → outbounds under the `proxy` selector, region and user rules → route rules. */
fun shareConfig(req: Map<String, Any?>): Map<String, Any?> {
    val installed = req["ruleSets"].strings().toSet()
    val nodes = req["nodes"].arr().mapNotNull { n -> parseLink(n.obj()["link"].str())?.outbound(n.obj()["tag"].str()) }
    val tags = nodes.map { it["tag"].str() }
    val active = req["active"].str().takeIf { it in tags } ?: tags.firstOrNull()
    val selector = linkedMapOf<String, Any?>("tag" to "proxy", "type" to "selector", "outbounds" to tags.ifEmpty { listOf("direct") })
    active?.let { selector["default"] = it }
    val used = LinkedHashSet<String>()
    val rules = mutableListOf<Map<String, Any?>>()
    if (req["blockQuic"] == true) rules += mapOf("network" to "udp", "port" to 443, "action" to "reject")
    for (r in req["userRules"].arr() + req["group"].obj()["rules"].arr()) {
        val rule = r.obj()
        val value = rule["value"].str().trim()
        val setTags = when (rule["type"]) {
            "geoip", "geosite" -> listOf("${rule["type"]}-$value")
            else -> emptyList()
        } + rule["sets"].arr().map { it.obj()["tag"].str() }
        val match = linkedMapOf<String, Any?>()
        when (rule["type"]) {
            "domain", "domain_suffix", "domain_keyword", "domain_regex", "ip_cidr" -> match[rule["type"].str()] = listOf(value)
        }
        setTags.filter { it in installed }.takeIf { it.isNotEmpty() }?.let { match["rule_set"] = it; used += it }
        if (match.isEmpty()) continue
        rules += match + when (rule["action"]) {
            "block", "reject" -> mapOf("action" to "reject")
            "direct" -> mapOf("outbound" to "direct")
            else -> mapOf("outbound" to "proxy")
        }
    }
    val dns = req["group"].obj()["dns"].obj()
    val config = linkedMapOf<String, Any?>(
        "log" to mapOf("level" to req["logLevel"].str().ifEmpty { "warn" }),
        "dns" to mapOf(
            "servers" to listOf(
                mapOf("tag" to "dns-direct", "address" to dns["direct"].str().ifEmpty { "local" }, "detour" to "direct"),
                mapOf("tag" to "dns-proxy", "address" to dns["proxy"].str().ifEmpty { "local" }, "detour" to "proxy"),
            ),
            "rules" to rules.filter { it["outbound"] == "direct" && "port" !in it }.map { it - "outbound" + ("server" to "dns-direct") },
            "final" to "dns-proxy",
        ),
        "outbounds" to nodes + selector + mapOf("tag" to "direct", "type" to "direct"),
        "route" to mapOf("rules" to rules, "rule_set" to used.map { ruleSetEntry(it, "rulesets/$it.srs") }, "final" to "proxy"),
    )
    return withLocal(config, req)
}

/** `full-config`: the bundle config with selections applied, inline rule files and flip flags declared. */
fun fullConfig(req: Map<String, Any?>): Map<String, Any?> {
    val base = req["config"].obj()
    val selections = req["selections"].obj()
    val directTag = req["directTag"].str().ifEmpty { "direct" }
    val outbounds = base["outbounds"].arr().map { o ->
        val ob = o.obj()
        val pick = selections[ob["tag"].str()].str()
        if (ob["type"] == "selector" && pick in ob["outbounds"].strings()) ob + ("default" to pick) else ob
    }.let { obs -> if (obs.none { it["tag"] == directTag }) obs + mapOf("tag" to directTag, "type" to "direct") else obs }
    val route = base["route"].obj()
    val files = req["ruleFiles"].strings()
    val flags = req["flags"].arr().map { it.obj()["tag"].str() }.filter(String::isNotEmpty)
    val declared = route["rule_set"].arr().map { it.obj() }.filter { it["tag"].str() !in files && it["tag"].str() !in flags } +
        files.map { ruleSetEntry(it, "rulesets/$it.json") } + flags.map { ruleSetEntry(it, "flip/$it.json") }
    val directRules = if (files.isEmpty()) emptyList() else listOf(mapOf("rule_set" to files, "outbound" to directTag))
    val config = LinkedHashMap(base)
    config["outbounds"] = outbounds
    config["route"] = route + mapOf("rules" to directRules + route["rules"].arr(), "rule_set" to declared)
    config["log"] = base["log"].obj() + ("level" to req["logLevel"].str().ifEmpty { "warn" })
    return withLocal(config, req)
}

private fun ruleSetEntry(tag: String, path: String) =
    linkedMapOf("tag" to tag, "type" to "local", "format" to if (path.endsWith(".srs")) "binary" else "source", "path" to path)

/** Adds the tun and app-proxy inbounds (plus googleCn ones) and the controller to [config]. */
private fun withLocal(config: MutableMap<String, Any?>, req: Map<String, Any?>): Map<String, Any?> {
    val tun = linkedMapOf<String, Any?>("type" to "tun", "tag" to "tun-in",
        "address" to listOfNotNull("172.19.0.1/30", "fdfe:dcba:9876::1/126".takeIf { req["ipv6"] == true }), "auto_route" to true)
    if (req["allTraffic"] == true) tun["route_address"] = listOf("0.0.0.0/0", "::/0")
    else tun["route_exclude_address"] = privateRanges + req["directAnswers"].strings().map { if (':' in it) "$it/128" else "$it/32" }
    val inbounds = mutableListOf<Map<String, Any?>>(tun,
        mapOf("type" to "mixed", "tag" to "app-in", "listen" to "127.0.0.1", "listen_port" to req["appProxyPort"].long()))
    req["googleCn"].obj().takeIf { it.isNotEmpty() }?.let { g ->
        inbounds += mapOf("type" to "direct", "tag" to "googlecn-in", "listen" to "127.0.0.1", "listen_port" to g["rewritePort"].long())
        inbounds += mapOf("type" to "direct", "tag" to "dns-in", "network" to "udp", "listen" to "127.0.0.1", "listen_port" to g["dnsInPort"].long())
    }
    config["inbounds"] = inbounds + config["inbounds"].arr().map { it.obj() }.filter { it["type"] != "tun" && it["type"] != "mixed" }
    val api = req["clashApi"].obj()
    config["experimental"] = config["experimental"].obj() +
        ("clash_api" to mapOf("external_controller" to api["listen"].str(), "secret" to api["secret"].str()))
    return config
}
