/*
 * Stands in for the engine's JSON methods (`openbox engine`, envelope {"method","input","geoTags"?})
 * that RoutingEngine calls: version, plan, evaluate, finish, pool, build, verify, swapPlan,
 * entryPlan and the failover steps. Nodes are sing-box-like outbounds read from share links;
 * a recipe (`source`) may carry nodes, subscriptions, groups, route, dns, flags and ruleFiles.
 */
package stubs.engine

private val userAgents = listOf("open-box-stub/1", "Mozilla/5.0")

/** Answers one method; throws IllegalArgumentException for an unknown method or bad input. */
fun engineMethod(method: String, inp: Map<String, Any?>): Any? = when (method) {
    "version" -> 1
    "plan" -> mapOf("userAgents" to userAgents, "timeoutMs" to 15_000, "maxBytes" to 5 * 1024 * 1024, "maxRedirects" to 3)
    "evaluate" -> evaluate(inp)
    "finish" -> finish(inp)
    "pool" -> pool(inp)
    "build" -> build(inp["source"].obj(), inp["nodes"].arr())
    "verify" -> verify(inp["config"].obj())
    "swapPlan" -> swapPlan(inp["running"].obj(), inp["next"].obj())
    "entryPlan" -> entryPlan(inp["source"].obj())
    "failoverInit" -> failoverInit(inp)
    "failoverPlan" -> failoverPlan(inp)
    "failoverObserve" -> mapOf("state" to inp["state"].obj() + ("results" to results(inp["state"]) + inp["results"].obj()))
    "failoverNeedsHistory" -> inp["state"].obj()["members"].strings().any { it !in results(inp["state"]) && it !in inp["results"].obj() }
    "failoverDecide" -> failoverDecide(inp)
    "failoverFinish" -> failoverFinish(inp)
    "failoverDelay" -> mapOf("nextDelayMs" to failoverDelay(inp["state"].obj(), inp["skip"].str()))
    else -> throw IllegalArgumentException("unknown method: $method")
}

private fun evaluate(inp: Map<String, Any?>): Map<String, Any?> {
    val sub = inp["subscription"].obj()
    if ("url" !in inp) {
        val links = linksIn(sub["content"].str())
        return if (links.isNotEmpty()) mapOf("action" to "accept", "part" to mapOf("links" to links))
        else mapOf("action" to "stop", "error" to "subscription has no url and no share links")
    }
    val uaIndex = inp["uaIndex"].long()?.toInt() ?: 0
    val state = mapOf("tries" to (inp["state"].obj()["tries"].long() ?: 0) + 1)
    val status = inp["status"].long()?.toInt() ?: 0
    val header = inp["headers"].obj().entries.firstOrNull { it.key.equals("subscription-userinfo", true) }?.value.str()
    val links = if (inp["error"] == null && status in 200..299) linksIn(inp["body"].str()) else emptyList()
    if (links.isNotEmpty()) return mapOf("action" to "accept", "state" to state,
        "part" to mapOf("links" to links, "userinfo" to inp["userinfo"].str().ifEmpty { header }))
    val problem = inp["error"]?.str() ?: if (status !in 200..299) "HTTP $status" else "no share links in the response"
    return if (uaIndex + 1 < userAgents.size) mapOf("action" to "next", "uaIndex" to uaIndex + 1, "userAgent" to userAgents[uaIndex + 1], "state" to state)
    else mapOf("action" to "stop", "error" to problem, "state" to state)
}

private fun finish(inp: Map<String, Any?>): Map<String, Any?> {
    val nodes = LinkedHashMap<String, Map<String, Any?>>()
    val skipped = mutableListOf<Map<String, Any?>>()
    val fields = linkedMapOf<String, Any?>("updatedAt" to inp["now"].long())
    for (part in inp["parts"].arr()) {
        for (link in part.obj()["links"].strings()) {
            val server = parseLink(link)
            when {
                server == null -> skipped += mapOf("reason" to "invalid", "name" to link.substringAfter('#', link).take(60), "detail" to "no host:port")
                server.name in nodes -> skipped += mapOf("reason" to "duplicate", "name" to server.name)
                else -> nodes[server.name] = server.outbound()
            }
        }
        // Subscription-Userinfo: "upload=1; download=2; total=3; expire=4", expire in seconds; the view
        // holds it in milliseconds, as updatedAt.
        part.obj()["userinfo"].str().split(';').map { it.trim().split('=', limit = 2) }
            .filter { it.size == 2 && it[0] in setOf("upload", "download", "total", "expire") }
            .forEach { fields[it[0]] = (it[1].trim().toLongOrNull() ?: 0L) * (if (it[0] == "expire") 1000 else 1) }
    }
    return mapOf("nodes" to nodes.values.toList(), "fields" to fields, "skipped" to skipped)
}

/** A recipe node as an outbound: kept as is, or read from its `link`. */
private fun node(n: Any?): Map<String, Any?>? {
    val o = n.obj()
    if ("server" in o || "link" !in o) return o.takeIf { it["tag"].str().isNotEmpty() }
    return parseLink(o["link"].str())?.outbound(o["tag"].str().ifEmpty { null } ?: parseLink(o["link"].str())!!.name)
}

private fun pool(inp: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap<String, Map<String, Any?>>()
    inp["nodes"].arr().mapNotNull(::node).forEach { out[it["tag"].str()] = it }
    val names = inp["subscriptions"].arr().associate { it.obj()["id"].str() to it.obj()["name"].str() }
    for (r in inp["replace"].arr()) {
        val id = r.obj()["id"].str()
        val nodes = r.obj()["nodes"].arr().mapNotNull(::node)
        if (nodes.isEmpty()) return mapOf("error" to "subscription ${names[id].orEmpty().ifEmpty { id }} has no nodes")
        for (n in nodes) {
            var tag = n["tag"].str()
            if (tag in out) tag = "$tag ($id)"
            out[tag] = n + mapOf("tag" to tag, "subscription" to id)
        }
    }
    return if (out.isEmpty()) mapOf("error" to "no nodes") else mapOf("nodes" to out.values.toList())
}

private fun build(source: Map<String, Any?>, pooled: List<Any?>): Map<String, Any?> {
    val nodes = pooled.mapNotNull(::node)
    val nodeTags = nodes.map { it["tag"].str() }
    val groups = source["groups"].arr().map { it.obj() }.filter { it["tag"].str().isNotEmpty() }
    val groupOutbounds = groups.map { g ->
        val members = g["outbounds"].strings().filter { it in nodeTags || groups.any { o -> o["tag"] == it } }.ifEmpty { nodeTags }
        linkedMapOf("tag" to g["tag"], "type" to if (g["type"] == "urltest") "urltest" else "selector", "outbounds" to members)
    }
    val main = if (groups.any { it["tag"] == "proxy" }) emptyList()
        else listOf(mapOf("tag" to "proxy", "type" to "selector", "outbounds" to groups.map { it["tag"].str() } + nodeTags + "direct"))
    val route = source["route"].obj().let { it + ("final" to it["final"].str().ifEmpty { "proxy" }) }
    val config = linkedMapOf("log" to mapOf("level" to "info"),
        "outbounds" to nodes.map { it - "subscription" - "link" } + groupOutbounds + main + mapOf("tag" to "direct", "type" to "direct"),
        "route" to route)
    source["dns"]?.let { config["dns"] = it }
    val failover = groups.filter { it["type"] == "failover" }.map { g ->
        mapOf("tag" to g["tag"], "members" to groupOutbounds.first { it["tag"] == g["tag"] }["outbounds"],
            "url" to g["url"].str(), "intervalMs" to (g["intervalMs"].long() ?: 60_000L))
    }
    val view = mapOf(
        "subscriptions" to source["subscriptions"].arr().map { s ->
            s.obj() + ("nodes" to nodes.filter { it["subscription"] == s.obj()["id"] }.map { it["tag"] })
        },
        "groups" to groups.map { mapOf("tag" to it["tag"], "name" to it["name"].str().ifEmpty { it["tag"].str() }, "type" to it["type"].str()) },
    )
    return mapOf("config" to config, "flags" to source["flags"].arr(), "ruleSets" to route["rule_set"].arr().map { it.obj()["tag"] },
        "ruleFiles" to source["ruleFiles"].obj(), "directTag" to "direct", "view" to view, "failover" to failover)
}

private fun verify(config: Map<String, Any?>): Map<String, Any?> {
    val tags = outboundsOf(config).keys
    val reason = when {
        tags.isEmpty() -> "config has no outbounds"
        else -> outboundsOf(config).values.flatMap { o -> o["outbounds"].strings().filter { it !in tags }.map { "${o["tag"]} refers to missing $it" } }
            .firstOrNull() ?: config["route"].obj()["final"].str().takeIf { it.isNotEmpty() && it !in tags }?.let { "route.final $it is missing" }
    }
    return mapOf("ok" to (reason == null), "reason" to reason.orEmpty())
}

private fun swapPlan(running: Map<String, Any?>, next: Map<String, Any?>): Map<String, Any?> {
    val a = running["config"].obj()
    val b = next["config"].obj()
    val reason = when {
        running["ruleFiles"].obj() != next["ruleFiles"].obj() -> "rule files changed"
        a - "outbounds" - "endpoints" != b - "outbounds" - "endpoints" -> "more than outbounds changed"
        else -> null
    }
    if (reason != null) return mapOf("ok" to false, "reason" to reason)
    val out = mutableMapOf<String, List<String>>()
    val created = mutableListOf<String>(); val replaced = mutableListOf<String>(); val remove = mutableListOf<String>()
    for (key in listOf("endpoints", "outbounds")) {
        val old = a[key].arr().map { it.obj() }.associateBy { it["tag"].str() }
        val new = b[key].arr().map { it.obj() }.associateBy { it["tag"].str() }
        val c = new.keys - old.keys
        val r = new.keys.filter { it in old && old[it] != new[it] }
        created += c; replaced += r; remove += old.keys - new.keys
        out[key] = new.keys.filter { it in c || it in r }
    }
    return mapOf("ok" to true, "endpoints" to out["endpoints"], "outbounds" to out["outbounds"], "remove" to remove,
        "created" to created, "replaced" to replaced, "writeFiles" to emptyList<String>(), "reason" to "")
}

/** Geoip rule sets the recipe's route needs, as the entry's needSets and the bypass sets. */
private fun entryPlan(source: Map<String, Any?>): Map<String, Any?> {
    val sets = source["route"].obj()["rule_set"].arr().map { it.obj()["tag"].str() }.filter { it.startsWith("geoip-") }
    val bypass = mapOf("sets" to sets, "pending" to emptyList<Any>())
    return mapOf("entry" to mapOf("entry" to mapOf("needSets" to sets), "bypass" to bypass))
}

// --- failover: state {tag, members, url, timeoutMs, intervalMs, current, results{tag→probe}, round}

private fun results(state: Any?) = state.obj()["results"].obj()

private fun failoverInit(inp: Map<String, Any?>): Map<String, Any?> {
    val def = inp["def"].obj()
    val members = def["members"].strings()
    val old = inp["prev"].obj().ifEmpty { inp["saved"].obj() }
    val state = linkedMapOf("tag" to def["tag"].str(), "members" to members, "url" to def["url"].str(),
        "timeoutMs" to (def["timeoutMs"].long() ?: 5_000L), "intervalMs" to (def["intervalMs"].long() ?: 60_000L),
        "current" to old["current"].str().takeIf { it in members }.orEmpty().ifEmpty { members.firstOrNull().orEmpty() },
        "results" to results(old).filterKeys { it in members }, "round" to 0L, "startedAt" to inp["now"].long())
    return mapOf("state" to state) + state
}

private fun failoverPlan(inp: Map<String, Any?>): Map<String, Any?> {
    val state = inp["state"].obj()
    val now = inp["proxies"].obj()[state["tag"].str()].obj()["now"].str()
    val round = (state["round"].long() ?: 0) + 1
    val needs = state["members"].strings().map { mapOf("tag" to it, "url" to state["url"], "expected" to "") }
    val next = state + mapOf("round" to round, "current" to now.ifEmpty { state["current"].str() })
    return mapOf("state" to next, "roundId" to round, "needs" to needs, "probes" to needs, "timeoutMs" to state["timeoutMs"])
}

private fun failoverDecide(inp: Map<String, Any?>): Map<String, Any?> {
    val state = inp["state"].obj()
    val merged = results(state) + inp["observed"].obj() + inp["results"].obj()
    val members = state["members"].strings()
    val pick = members.firstOrNull { merged[it].obj()["ok"] == true }
    val switchTo = pick?.takeIf { it != state["current"].str() }
    val probes = members.map { mapOf("tag" to it, "ok" to merged[it].obj()["ok"], "delay" to merged[it].obj()["delay"]) }
    return mapOf("switchTo" to switchTo, "decision" to mapOf("switchTo" to switchTo, "current" to state["current"]),
        "state" to state + ("results" to merged), "report" to mapOf("probes" to probes))
}

private fun failoverFinish(inp: Map<String, Any?>): Map<String, Any?> {
    val state = inp["state"].obj()
    val switchTo = inp["decision"].obj()["switchTo"].str()
    val current = if (switchTo.isNotEmpty() && inp["outcome"] != false) switchTo else state["current"].str()
    val next = state + mapOf("current" to current, "lastAt" to inp["now"].long())
    return mapOf("state" to next, "persisted" to mapOf("current" to current, "results" to results(state)),
        "nextDelayMs" to failoverDelay(next, ""))
}

/** The group's interval; sooner (5 s) after a skipped round, 10 s while the current member fails. */
private fun failoverDelay(state: Map<String, Any?>, skip: String): Long {
    val interval = state["intervalMs"].long() ?: 60_000L
    val currentOk = results(state)[state["current"].str()].obj()["ok"] != false
    return when {
        skip.isNotEmpty() -> minOf(interval, 5_000L)
        !currentOk -> minOf(interval, 10_000L)
        else -> interval
    }
}
