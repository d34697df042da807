/*
 * Runs a failover controller against a stub kernel whose selector fo picks between shadowsocks
 * outbounds a and b, each pointing at its own loopback listener. Log lines go to a queue that the
 * test polls, the kernel's clash API shows which member fo selects, and a JSON file per profile in
 * the temp folder records the current member. The finally block stops the loop and waits for its
 * callback before it tears down the kernel and the listeners.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.tunnel.KernelEndpoint
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import stubs.engine.engine
import stubs.helper.Kernel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class FailoverController2Test {
    @Test
    fun aMemberThatStopsAnsweringIsSwitchedAway() {
        val dir = Files.createTempDirectory("failover").toFile()
        // Each outbound's server is one of these listeners, and closing servers[0] later is what
        // makes member a stop answering.
        val servers = List(2) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
        // Binds a free port and releases it at once, so the clash API controller can take it.
        val port = ServerSocket(0).use { it.localPort }
        val node = { i: Int -> mapOf("type" to "shadowsocks", "tag" to "ab"[i].toString(), "server" to "127.0.0.1", "server_port" to servers[i].localPort) }
        val kernel = Kernel(
            mapOf(
                "outbounds" to listOf(node(0), node(1), mapOf("type" to "selector", "tag" to "fo", "outbounds" to listOf("a", "b"))),
                "experimental" to mapOf("clash_api" to mapOf("external_controller" to "127.0.0.1:$port", "secret" to "s3")),
            ),
            dir,
        ) {}
        val logs = LinkedBlockingQueue<String>()
        val failover = create(dir, ::engine, logs::add)
        try {
            val lanes = """[{"tag":"fo","members":["a","b"],"url":"http://127.0.0.1/","intervalMs":100}]"""
            failover.switchGroup("p1", lanes, "127.0.0.1:$port", "s3")
            // The first round finds the selected member answering and keeps it.
            val first = generateSequence { logs.poll(10, TimeUnit.SECONDS) }.first { it.startsWith("[failover] fo:") }
            assertEquals("[failover] fo:测 2 个节点,不切,0 秒后再看", first)
            servers[0].close()
            val api = ProxyParser.create(KernelEndpoint("127.0.0.1:$port", "s3", 0))
            val switched = generateSequence { logs.poll(10, TimeUnit.SECONDS) }.first { "切到" in it }
            assertEquals("[failover] fo:测 2 个节点,切到 b,0 秒后再看", switched)
            assertEquals("b", runBlocking { api.getAllValues()?.get("fo") })
            // The switch is saved to the profile's state file failover-p1.json as well as being
            // set in the kernel.
            assertTrue("\"current\":\"b\"" in File(dir, "failover-p1.json").readText())
            // Another group (the next profile) replaces the running loop with its own.
            failover.switchGroup("p2", lanes, "127.0.0.1:$port", "s3")
            val deadline = System.currentTimeMillis() + 10_000
            while (!File(dir, "failover-p2.json").isFile && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(File(dir, "failover-p2.json").isFile)
        } finally {
            val stopped = LinkedBlockingQueue<Unit>()
            failover.awaitStop { stopped.add(Unit) }
            assertNotNull(stopped.poll(10, TimeUnit.SECONDS))
            kernel.stop(); servers[1].close(); dir.deleteRecursively()
        }
    }
}
