/*
 * Starts the four host stand-ins of this package (router panel, subscription server, release
 * feed, IP lookup) in one process from a sample data folder, on their default ports, and stands in
 * for the sample nodes' proxy servers: a plain TCP listener on the port of each share link in the
 * router's regions.json and in the subscriptions, which accepts and closes (the kernel and engine
 * stand-ins measure a node by a TCP connect to its server). A line `down <node>` or `up <node>`
 * (the node's id, name or port) appended to the control file closes or reopens that listener.
 */
package stubs.servers

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import stubs.argValue
import stubs.engine.linksIn
import stubs.engine.parseLink
import stubs.followAppended
import stubs.parseJson

/** hosts --data <stubs/data> [--pin 1234] [--ip 203.0.113.7] [--country NL] [--nodes-control /tmp/open-box-nodes.control] */
fun main(args: Array<String>) {
    val data = argValue(args, "--data")
    startRouterPanel(arrayOf("--data", "$data/router", "--pin", argValue(args, "--pin", "1234")))
    startSubscriptionServer(arrayOf("--data", "$data/subscriptions"))
    startReleaseFeed(arrayOf("--data", "$data/releases"))
    startIpLookup(arrayOf("--ip", argValue(args, "--ip", "203.0.113.7"), "--country", argValue(args, "--country", "NL")))
    startNodes(File(data), File(argValue(args, "--nodes-control", "/tmp/open-box-nodes.control")))
}

/** Opens a listener for each sample node and closes or reopens them as the lines of [control] say. */
private fun startNodes(data: File, control: File) {
    val links = parseJson(File(data, "router/regions.json").readText()).obj()["nodes"].list().map { it.obj() }
        .mapNotNull { n -> (n["link"] as? String)?.let { listOf(n["id"] as String) to it } } +
        File(data, "subscriptions").listFiles().orEmpty().filter { it.isFile }.flatMap { linksIn(it.readText()) }.map { emptyList<String>() to it }
    val nodes = links.mapNotNull { (ids, link) -> parseLink(link)?.let { NodeListener(it.port, ids + it.name) } }.distinctBy { it.port }
    nodes.forEach { it.up() }
    println("nodes on ${nodes.joinToString { it.port.toString() }}: `echo down node-b >> $control` closes one, `up node-b` reopens it")
    followAppended(control) { text ->
        for (line in text.lines().map { it.trim().split(Regex("\\s+"), limit = 2) }.filter { it.size == 2 }) {
            val (word, node) = line
            nodes.filter { node in it.names || node == "${it.port}" }.forEach { if (word == "down") it.down() else if (word == "up") it.up() }
        }
    }
}

/** A TCP listener on 127.0.0.1:[port] that accepts and closes each connection while it is up; [names] name its node. */
private class NodeListener(val port: Int, val names: List<String>) {
    private var socket: ServerSocket? = null

    @Synchronized fun up() {
        if (socket != null) return
        val s = runCatching { ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")) }
            .getOrElse { return println("node ${names.first()}: port $port: ${it.message}") }
        socket = s
        thread(isDaemon = true, name = "node-$port") { while (!s.isClosed) runCatching { s.accept().close() } }
        println("node ${names.first()}: listening on 127.0.0.1:$port")
    }

    @Synchronized fun down() {
        socket?.close() ?: return
        socket = null
        println("node ${names.first()}: down (port $port closed)")
    }
}
