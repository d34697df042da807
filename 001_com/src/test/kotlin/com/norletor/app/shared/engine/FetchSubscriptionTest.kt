/*
 * Checks fetchSubscription against a loopback HTTP server on a free port: /sub echoes the
 * User-Agent after # and sends a subscription-userinfo header, and /hop?n redirects n+1 times
 * before reaching /sub. Each call sends the agent ua-1 and a FetchPlan, the default unless one is
 * given.
 */
package com.norletor.app.shared.engine

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class FetchSubscriptionTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { ex ->
            val body = "ss://x@127.0.0.1:1#${ex.requestHeaders.getFirst("User-Agent")}".toByteArray()
            ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2")
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        createContext("/hop") { ex ->
            val n = ex.requestURI.query.toInt()
            ex.responseHeaders.add("Location", if (n == 0) "/sub" else "/hop?${n - 1}")
            ex.sendResponseHeaders(302, -1); ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    private fun fetch(path: String, plan: FetchPlan = FetchPlan()) = runBlocking { fetchSubscription(base + path, "ua-1", plan, null) }

    @Test
    fun followsRedirectsUpToThePlanAndCapsTheBody() {
        // /hop?2 goes to hop?1, then hop?0, then /sub, so three redirects pass under the default
        // plan, while /hop?3 needs four and ends with an error.
        val ok = fetch("/hop?2")
        assertEquals(listOf(200, "upload=1; download=2", "ss://x@127.0.0.1:1#ua-1"), listOf(ok.status, ok.userinfo, ok.body))
        assertNull(ok.error)
        assertNotNull(fetch("/hop?3").error)
        // The echoed body is longer than five bytes, so the cap yields no body and sets an error.
        val capped = fetch("/sub", FetchPlan(maxBytes = 5))
        assertNull(capped.body)
        assertNotNull(capped.error)
    }
}
