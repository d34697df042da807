/*
 * Checks the kernel proxy client from ProxyParser.create against a loopback HTTP server. The
 * server answers only requests that carry Bearer s3 and returns 401 with no body to all others.
 * Each path serves a canned JSON reply, and the tests compare what the client makes of the proxies
 * list, the single and group delays and the connection list.
 */
package com.norletor.app.shared.kernel

import com.norletor.app.shared.tunnel.KernelEndpoint
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ProxyApiClientTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = when {
                ex.requestHeaders.getFirst("Authorization") != "Bearer s3" -> null
                ex.requestURI.path == "/proxies" -> """{"proxies":{"auto":{"type":"LoadBalance","now":"b","udp":true,
                    "history":[{"delay":0},{"delay":80}],"loadBalance":[{"name":"a","active":-1,"healthy":false},{"name":"null"}]},
                    "b":{"type":"Shadowsocks","now":null,"history":[{"delay":0}]}}}"""
                // The delay reply echoes the timeout divided by ten, so the 1500 sent below comes
                // back as 150.
                ex.requestURI.path == "/proxies/b/delay" -> """{"delay":${ex.requestURI.query.substringAfter("timeout=").toInt() / 10}}"""
                ex.requestURI.path == "/group/auto/delay" -> """{"a":120,"b":0,"c":"x"}"""
                ex.requestURI.path == "/connections" -> """{"uploadTotal":7,"downloadTotal":9,"connections":[{"id":"c1",
                    "metadata":{"host":"","destinationIP":"1.2.3.4","destinationPort":"443","network":"tcp","sourcePort":"5000"},
                    "rule":"Match","rulePayload":"","chains":["b","auto"],"upload":3,"download":4,"start":"2024-01-02T03:04:05Z"}]}"""
                else -> null
            }?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 401 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun store(secret: String) = ProxyParser.create(KernelEndpoint("127.0.0.1:${server.address.port}", secret, 0))

    @Test
    fun readsProxiesDelaysAndConnections() = runBlocking {
        val api = store("s3")
        assertEquals(
            mapOf(
                "auto" to KernelProxy("b", 80, "LoadBalance", true, listOf(KernelBalanceMember("a", 0, false, "unknown", 0, 0))),
                "b" to KernelProxy(null, null, "Shadowsocks"),
            ),
            api.getAllEntries(),
        )
        assertEquals(mapOf("auto" to "b"), api.getAllValues())
        assertEquals(150, api.upsertCount("b", "http://t/", 1500, ""))
        // Only a survives from the group reply, because b's delay of 0 and c's non-numeric value
        // are dropped.
        assertEquals(mapOf("a" to 120), api.countByGroup("auto", "http://t/", 1000, true, ""))
        assertEquals(ConnectionTotals(1, 7, 9), api.getConfig())
        assertEquals(
            listOf(KernelConnection("c1", "1.2.3.4", "1.2.3.4:443", "tcp", "Match", listOf("b", "auto"), 3, 4, "5000", "1.2.3.4", 1704164645000)),
            api.getTestSites(),
        )
    }

    @Test
    fun aRefusedSecretGivesEmptyResults() = runBlocking {
        // With the wrong secret every request gets 401, which the client turns into an empty map
        // or null.
        val api = store("wrong")
        assertEquals(emptyMap(), api.getAllEntries())
        assertEquals(null, api.upsertCount("b", "http://t/", 1500, ""))
        assertEquals(null, api.getConfig())
    }
}
