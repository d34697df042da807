/*
 * Runs ReleaseUpdater.query against a local HTTP server that answers /releases with the JSON in
 * feed and the code in status, so each check sees whatever feed and status were set just before
 * it.
 */
package com.norletor.app.shared.update

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ReleaseUpdaterTest {
    /**
     * Port 0 lets the OS pick a free port; query reads the real one back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var feed = ""
    private var status = 200

    init {
        server.createContext("/releases") { ex ->
            val body = feed.toByteArray()
            // A failing answer also carries a zero remaining-rate header, the case the test
            // expects to come back as RateLimited.
            if (status != 200) ex.responseHeaders.add("x-ratelimit-remaining", "0")
            ex.sendResponseHeaders(status, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun asset(name: String) =
        """{"name":"$name","browser_download_url":"http://127.0.0.1/$name","size":3,"digest":"sha256:${"A".repeat(64)}"}"""

    private fun query(current: String) = runBlocking {
        ReleaseUpdater("http://127.0.0.1:${server.address.port}/releases").query("linux", current)
    }

    @Test
    fun picksTheNewestMatchingAssetOfPublishedReleases() {
        feed = """[{"body":"old","assets":[${asset("open-box-desktop-linux-1.2.0-amd64.deb")}]},
            {"prerelease":true,"assets":[${asset("open-box-desktop-linux-9.0.0-amd64.deb")}]},
            {"body":"new","assets":[${asset("open-box-desktop-linux-1.10.0-amd64.deb")},${asset("open-box-windows-5.0.0-x64-setup.exe")}]}]"""
        val release = (query("1.9.0") as UpdateState.Available).release
        // The expected result skips the 9.0.0 prerelease and the Windows asset, ranks 1.10.0 above
        // 1.2.0 as a version and not as text, and turns the upper-case digest into lower case.
        assertEquals(listOf("1.10.0", "new", "a".repeat(64)), listOf(release.version, release.notes, release.sha256))
        assertEquals(UpdateState.UpToDate, query("1.10.0"))
        status = 403
        assertEquals(UpdateState.RateLimited, query("1.0.0"))
    }
}
