/*
 * Stands in for the tunnel kernel that the helper runs for one config (no TUN): the Clash-style
 * HTTP API on the config's `experimental.clash_api` controller with its bearer secret (proxies and
 * selection, delay tests by TCP connect to each outbound's server, connections, the outbound hot
 * swap and the probe snapshot), and an HTTP proxy on the config's http/mixed inbound that forwards
 * directly and records each connection with the chain the config's route rules pick for it.
 */
package stubs.helper

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import stubs.engine.RuleSets
import stubs.engine.Target
import stubs.engine.arr
import stubs.engine.connectMs
import stubs.engine.controllerOf
import stubs.engine.finalOutbound
import stubs.engine.groupTypes
import stubs.engine.long
import stubs.engine.obj
import stubs.engine.outboundsOf
import stubs.engine.proxyPortOf
import stubs.engine.routeRule
import stubs.engine.str
import stubs.engine.strings
import stubs.parseJson
import stubs.toJson

class Kernel(private val config: Map<String, Any?>, baseDir: File, private val log: (String) -> Unit) {
    private class Conn(val id: String, val meta: Map<String, Any?>, val chains: List<String>, val rule: String, val sockets: List<Socket>) {
        val start: String = Instant.now().toString()
        val up = AtomicLong(); val down = AtomicLong()
    }

    private val secret = controllerOf(config).second
    @Volatile private var outbounds = outboundsOf(config)
    private val selected = ConcurrentHashMap<String, String>()
    private val probes = ConcurrentHashMap<String, Map<String, Any?>>()
    private val conns = ConcurrentHashMap<String, Conn>()
    private val upTotal = AtomicLong(); private val downTotal = AtomicLong()
    private val sets = RuleSets(baseDir, config["route"].obj()["rule_set"].arr())
    private val instance = UUID.randomUUID().toString()
    private val revision = AtomicLong()
    private val http: HttpServer
    private val proxy: ServerSocket?
    @Volatile var alive = true
        private set

    init {
        val (host, port) = controllerOf(config).first.let { it.substringBeforeLast(':') to it.substringAfterLast(':').toIntOrNull() }
        require(port != null) { "config has no experimental.clash_api.external_controller" }
        http = HttpServer.create(InetSocketAddress(host.ifEmpty { "127.0.0.1" }, port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex -> runCatching { api(ex) }.onFailure { reply(ex, 500, mapOf("message" to it.toString())) } }
        proxy = proxyPortOf(config)?.let { ServerSocket(it, 50, InetAddress.getByName("127.0.0.1")) }
        http.start()
        proxy?.let { s -> thread(isDaemon = true, name = "kernel-proxy") { while (alive) runCatching { val c = s.accept(); thread(isDaemon = true) { serveProxy(c) } } } }
        log("kernel started: api $host:$port, proxy ${proxy?.localPort ?: "none"}, ${outbounds.size} outbounds")
    }

    /** Outbounds with a server but no usable server_port: reported back, not served. */
    fun skipped(): List<Map<String, Any?>> = outbounds.values.filter { "server" in it && (it["server_port"].long() ?: 0) !in 1..65535 }
        .map { mapOf("tag" to it["tag"], "type" to it["type"], "reason" to "no server_port") }

    fun stop() {
        if (!alive) return
        alive = false
        http.stop(0); runCatching { proxy?.close() }
        conns.values.forEach { c -> c.sockets.forEach { runCatching { it.close() } } }
        log("kernel stopped")
    }

    private fun now(group: String): String {
        val o = outbounds[group].obj()
        return selected[group] ?: o["default"].str().ifEmpty { o["outbounds"].strings().firstOrNull().orEmpty() }
    }

    /** The hops from [tag] down through each group's selected member, innermost first. */
    private fun chainOf(tag: String): List<String> {
        val hops = mutableListOf(tag)
        while (outbounds[hops.last()]?.get("type") in groupTypes && hops.size < 10) hops += now(hops.last())
        return hops.reversed()
    }

    private val typeNames = mapOf("selector" to "Selector", "urltest" to "URLTest", "direct" to "Direct", "block" to "Reject",
        "shadowsocks" to "Shadowsocks", "vless" to "VLESS", "vmess" to "VMess", "trojan" to "Trojan", "hysteria2" to "Hysteria2",
        "tuic" to "TUIC", "socks" to "Socks")

    private fun proxyView(tag: String): Map<String, Any?> {
        val o = outbounds[tag].obj()
        val view = linkedMapOf<String, Any?>("name" to tag, "type" to (typeNames[o["type"]] ?: o["type"].str()), "udp" to true,
            "history" to listOfNotNull(probes[tag]?.let { mapOf("time" to Instant.ofEpochMilli(it["at"].long() ?: 0).toString(), "delay" to it["delay"]) }))
        if (o["type"] in groupTypes) { view["now"] = now(tag); view["all"] = o["outbounds"].strings() }
        return view
    }

    /** Delay of one outbound: groups follow their selection, direct connects to the test URL's host. */
    private fun measure(tag: String, url: String, timeoutMs: Int): Map<String, Any?> {
        val o = outbounds[tag].obj()
        val at = System.currentTimeMillis()
        val target = when (o["type"]) {
            in groupTypes -> return measure(now(tag), url, timeoutMs).also { probes[tag] = it }
            "direct" -> runCatching { URI(url).let { it.host to (if (it.port > 0) it.port else if (it.scheme == "https") 443 else 80) } }.getOrNull()
            "block" -> null
            else -> o["server"].str() to (o["server_port"].long()?.toInt() ?: 0)
        }
        val ms = target?.takeIf { it.first != null && it.second in 1..65535 }?.let { connectMs(it.first!!, it.second, timeoutMs) }
        val timedOut = ms == null && System.currentTimeMillis() - at >= timeoutMs - 50
        val result = if (ms != null) mapOf("ok" to true, "delay" to ms, "at" to at)
            else mapOf("ok" to false, "delay" to 0L, "at" to at, "error" to if (timedOut) "timeout" else "connect to ${target?.first}:${target?.second} failed")
        probes[tag] = result
        return result
    }

    private fun api(ex: HttpExchange) {
        if (secret.isNotEmpty() && ex.requestHeaders.getFirst("Authorization") != "Bearer $secret") return reply(ex, 401, mapOf("message" to "Unauthorized"))
        val path = ex.requestURI.rawPath.split('/').filter(String::isNotEmpty).map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body by lazy { runCatching { parseJson(ex.requestBody.readBytes().decodeToString()) }.getOrNull().obj() }
        val timeout = query["timeout"]?.toIntOrNull() ?: 5_000
        val name = path.getOrNull(1).orEmpty()
        when ("${ex.requestMethod} ${path.firstOrNull()}/${path.size}") {
            "GET proxies/1" -> reply(ex, 200, mapOf("proxies" to outbounds.keys.associateWith(::proxyView)))
            "GET proxies/2" -> if (name in outbounds) reply(ex, 200, proxyView(name)) else notFound(ex)
            "PUT proxies/2" -> {
                val o = outbounds[name] ?: return notFound(ex)
                val pick = body["name"].str()
                if (o["type"] != "selector" || pick !in o["outbounds"].strings()) return reply(ex, 400, mapOf("message" to "cannot select $pick in $name"))
                selected[name] = pick; log("selected $pick in $name"); reply(ex, 204, null)
            }
            "GET proxies/3" -> {
                // Any third path segment after the proxy name runs a delay test here, while the
                // Clash API defines only /proxies/{name}/delay under a proxy and gives other paths
                // no such handler.
                if (name !in outbounds) return notFound(ex)
                val r = measure(name, query["url"].orEmpty(), timeout)
                if (r["ok"] == true) reply(ex, 200, mapOf("delay" to r["delay"]))
                else reply(ex, if (r["error"] == "timeout") 504 else 503, mapOf("message" to r["error"]))
            }
            "GET group/3" -> {
                // Likewise, any third segment under /group/{name} runs the group delay test here,
                // where the Clash-style API defines only /group/{name}/delay.
                val o = outbounds[name]?.takeIf { it["type"] in groupTypes } ?: return notFound(ex)
                val members = o["outbounds"].strings()
                val results = ConcurrentHashMap<String, Map<String, Any?>>()
                members.map { m -> thread(isDaemon = true) { results[m] = measure(m, query["url"].orEmpty(), timeout) } }.forEach { it.join() }
                val delays = members.filter { results[it]?.get("ok") == true }.associateWith { results.getValue(it)["delay"] }
                if (o["type"] == "urltest") delays.minByOrNull { (it.value as Number).toLong() }?.let { selected[name] = it.key }
                reply(ex, 200, delays)
            }
            "GET connections/1" -> reply(ex, 200, mapOf("downloadTotal" to downTotal.get(), "uploadTotal" to upTotal.get(),
                "connections" to conns.values.map { c -> mapOf("id" to c.id, "metadata" to c.meta, "upload" to c.up.get(), "download" to c.down.get(),
                    "start" to c.start, "chains" to c.chains, "rule" to c.rule, "rulePayload" to "") }))
            "DELETE connections/1" -> { conns.values.forEach { c -> c.sockets.forEach { runCatching { it.close() } } }; reply(ex, 204, null) }
            "DELETE connections/2" -> conns[name]?.let { c -> c.sockets.forEach { runCatching { it.close() } }; reply(ex, 204, null) } ?: notFound(ex)
            "PUT openbox/2" -> if (name != "outbounds") notFound(ex) else {
                val next = LinkedHashMap(outbounds)
                body["remove"].strings().forEach { next.remove(it) }
                (body["endpoints"].arr() + body["outbounds"].arr()).map { it.obj() }.forEach { o ->
                    if (o["tag"].str().isEmpty()) return reply(ex, 400, mapOf("message" to "outbound without tag"))
                    next[o["tag"].str()] = o
                }
                outbounds = next; log("hot swap: ${next.size} outbounds, removed ${body["remove"].strings()}"); reply(ex, 204, null)
            }
            "POST openbox/3" -> if (path[1] != "probes" || path[2] != "snapshot") notFound(ex) else reply(ex, 200, mapOf(
                "schema" to 1, "instance" to instance, "revision" to revision.incrementAndGet(),
                "results" to body["conditions"].arr().map { c ->
                    val cond = c.obj()
                    mapOf("tag" to cond["tag"].str(), "url" to cond["url"].str(), "expected" to cond["expected"].str()) + probes[cond["tag"].str()].orEmpty()
                }))
            else -> notFound(ex)
        }
    }

    private fun notFound(ex: HttpExchange) = reply(ex, 404, mapOf("message" to "not found: ${ex.requestMethod} ${ex.requestURI.path}"))

    private fun reply(ex: HttpExchange, status: Int, body: Any?) {
        val bytes = if (body == null) ByteArray(0) else toJson(body).encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    /** One proxy client: CONNECT tunnels or absolute-URI HTTP requests, forwarded directly. */
    private fun serveProxy(client: Socket): Unit = client.use {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val (method, target, version) = lines[0].split(' ').takeIf { it.size == 3 } ?: return
        val connect = method.equals("CONNECT", true)
        val uri = if (connect) null else runCatching { URI(target) }.getOrNull()
        val host = if (connect) target.substringBeforeLast(':').removePrefix("[").removeSuffix("]") else uri?.host ?: return
        val port = if (connect) target.substringAfterLast(':').toIntOrNull() ?: 443 else uri!!.port.takeIf { it > 0 } ?: 80
        val ip = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
        val (index, rule, _) = routeRule(config, Target(host.takeIf { it != ip }, listOfNotNull(ip), port), sets)
        if (rule["action"] == "reject") {
            client.getOutputStream().write("$version 403 Forbidden\r\nContent-Length: 0\r\n\r\n".encodeToByteArray()); return
        }
        val upstream = ip?.let { runCatching { Socket().apply { connect(InetSocketAddress(ip, port), 10_000) } }.getOrNull() } ?: run {
            client.getOutputStream().write("$version 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".encodeToByteArray()); return
        }
        val conn = Conn(UUID.randomUUID().toString(), mapOf("network" to "tcp", "type" to if (connect) "HTTPConnect" else "HTTP",
            "sourceIP" to client.inetAddress.hostAddress, "sourcePort" to client.port.toString(), "destinationIP" to ip,
            "destinationPort" to port.toString(), "host" to host.takeIf { it != ip }.orEmpty()),
            chainOf(rule["outbound"].str().ifEmpty { finalOutbound(config) }), if (index > 0) "rule $index" else "final", listOf(client, upstream))
        conns[conn.id] = conn
        try {
            if (connect) client.getOutputStream().write("$version 200 Connection established\r\n\r\n".encodeToByteArray())
            else {
                val path = uri!!.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val headers = lines.drop(1).filter { it.isNotEmpty() && !it.startsWith("Proxy-", true) && !it.startsWith("Connection:", true) }
                val out = "$method $path $version\r\n${headers.joinToString("") { "$it\r\n" }}Connection: close\r\n\r\n".encodeToByteArray()
                upstream.getOutputStream().write(out); conn.up.addAndGet(out.size.toLong()); upTotal.addAndGet(out.size.toLong())
            }
            val up = thread(isDaemon = true) { pipe(input, upstream.getOutputStream(), conn.up, upTotal); runCatching { upstream.shutdownOutput() } }
            pipe(upstream.getInputStream(), client.getOutputStream(), conn.down, downTotal)
            up.join(1_000)
        } finally {
            conns.remove(conn.id); upstream.close()
        }
    }

    private fun readHead(input: InputStream): String? {
        val buf = StringBuilder()
        while (!buf.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || buf.length > 65_536) return null
            buf.append(b.toChar())
        }
        return buf.toString().removeSuffix("\r\n\r\n")
    }

    private fun pipe(from: InputStream, to: OutputStream, count: AtomicLong, total: AtomicLong) = runCatching {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n); to.flush(); count.addAndGet(n.toLong()); total.addAndGet(n.toLong())
        }
    }
}
