/*
 * The desktop jobs through DesktopPlatform as the program builds it, on a temp folder, against the
 * helper daemon stand-in (run here on a temp socket, with its kernel stand-in), the engine
 * stand-in (-Dopenbox.core), the nmcli stand-in on PATH and the release feed stand-in.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.tunnel.TunnelController
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.update.UpdateState
import com.norletor.app.shared.update.releaseSource
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.security.Permission
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.servers.startReleaseFeed
import stubs.helper.main as runHelper

class DesktopPlatformTest {
    companion object {
        /**
         * The root lives for the whole class rather than per test, because the helper thread keeps
         * working in helperDir across tests; cleanUp deletes it after the last test.
         */
        private val helperRoot: File = Files.createTempDirectory("obh").toFile()
        private val helperDir = File(helperRoot, "work")

        @JvmStatic @BeforeAll
        fun startHelper() {
            val socket = File(helperRoot, "h.sock")
            System.setProperty("openbox.helper.socket", socket.path)
            // A daemon thread, so the helper's main, which serves the socket, does not keep the
            // JVM alive once the tests finish.
            thread(isDaemon = true) { runHelper(arrayOf("--socket", socket.path, "--dir", helperDir.path)) }
            // The socket file appearing is the only readiness signal, so tests cannot race the
            // helper's startup.
            await { socket.exists() }
        }

        @JvmStatic @AfterAll
        fun cleanUp() { helperRoot.deleteRecursively() }

        /**
         * Calls ok every 100 ms until it returns true, and check throws IllegalStateException
         * "timed out" once ms has passed. ok runs before the deadline check, so a condition that
         * already holds returns at once, even with ms = 0; with the default 20_000 it gets about
         * 200 tries.
         */
        fun await(ms: Long = 20_000, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(100) }
        }
    }

    @TempDir lateinit var dir: File

    /**
     * The reified T keeps the is-check and the cast on the real subtype at run time.
     */
    private inline fun <reified T : TunnelStatus> TunnelController.awaitStatus(): T {
        await { state.value.status is T }
        return state.value.status as T
    }

    /**
     * Profile p1 with trojan nodes a and b on local ports 1001 and 1002, and two direct user
     * rules. extra is spliced in raw after profileId, so it must start with a comma, as the
     * wifiPause argument does.
     */
    private fun share(active: String, extra: String = "") = """{"mode":"share","profileId":"p1"$extra,"share":{"active":"$active",
        "nodes":[{"tag":"a","link":"trojan://pw@127.0.0.1:1001#a"},{"tag":"b","link":"trojan://pw@127.0.0.1:1002#b"}],
        "userRules":[{"type":"geosite","value":"x","action":"direct"},{"type":"domain_suffix","value":"example.com","action":"direct"}]}}"""

    private fun full(nodes: String, hotSwap: String = "") = """{"mode":"full","profileId":"p1"$hotSwap,"full":{"config":{
        "outbounds":[{"tag":"proxy","type":"selector","outbounds":[${nodes.split(",").joinToString { "\"$it\"" }}]},
        ${nodes.split(",").joinToString { """{"tag":"$it","type":"trojan","server":"127.0.0.1","server_port":1001}""" }}],
        "route":{"rules":[],"final":"proxy"}}}}"""

    /**
     * Sends the endpoint's secret as a Bearer token to the kernel controller. A non-2xx reply
     * makes inputStream throw, which fails the test.
     */
    private fun kernelGet(status: TunnelStatus.Running, path: String): JsonObject {
        val conn = URL("http://${status.endpoint!!.controller}$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer ${status.endpoint!!.secret}")
        return JsonCodec.json.parseToJsonElement(conn.inputStream.reader().readText()).jsonObject
    }

    /**
     * Writes "SRS" followed by text to the path used for the cached geosite-x rule set under the
     * test folder.
     */
    private fun cachedRuleSet(text: String) =
        File(dir, "tunnel/work/rulesets/geosite-x.srs").apply { parentFile.mkdirs(); writeText("SRS$text") }

    /**
     * %02x on a Byte prints negative values unsigned, so -1 gives "ff" and the 32 digest bytes
     * give 64 lowercase hex characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun `connect renders and starts the kernel, selects a node, hot-swaps outbounds, stops`() {
        val tunnel = DesktopPlatform(dir).getTunnelConfig()
        tunnel.start(share("a"))
        val running = tunnel.awaitStatus<TunnelStatus.Running>()
        assertEquals("stub", tunnel.state.value.kernel)
        assertEquals("p1", tunnel.state.value.profileId)
        assertEquals("a", kernelGet(running, "/proxies/proxy")["now"]!!.jsonPrimitive.content)

        // Starting again with a different active node on a running tunnel; the poll waits until
        // the kernel's selector reports b.
        tunnel.start(share("b"))
        await { kernelGet(running, "/proxies/proxy")["now"]!!.jsonPrimitive.content == "b" }

        val f1 = full("a")
        tunnel.start(f1)
        // The switch to full mode shows up as a Running status with a new endpoint.
        await { tunnel.state.value.status.let { it is TunnelStatus.Running && it.endpoint != running.endpoint } }
        val fullRun = tunnel.state.value.status as TunnelStatus.Running
        // base is the SHA-256 of f1's exact bytes, so changing even one character of f1 changes
        // the base the request names.
        val f2 = full("a,c", ""","hotSwap":{"base":"${sha256(f1.encodeToByteArray())}","outbounds":["proxy","c"]}""")
        tunnel.start(f2)
        // lastError taking the f2 text is the signal the test waits on before checking the swap.
        await { tunnel.lastError == f2 }
        assertTrue("c" in kernelGet(fullRun, "/proxies")["proxies"]!!.jsonObject)
        // The same endpoint as before means the new outbound c arrived without a restart.
        assertEquals(fullRun, tunnel.state.value.status)

        tunnel.stop()
        tunnel.awaitStatus<TunnelStatus.Stopped>()
        assertNull(tunnel.lastError)
    }

    @Test
    fun `a kernel that dies under the helper turns the tunnel into Failed`() {
        val tunnel = DesktopPlatform(dir).getTunnelConfig()
        tunnel.start(share("a"))
        tunnel.awaitStatus<TunnelStatus.Running>()
        // Stops the kernel through the helper directly, going around the controller, so the
        // controller sees the kernel vanish.
        runBlocking { HelperClient().stop() }
        assertEquals("内核意外退出", tunnel.awaitStatus<TunnelStatus.Failed>().message)
    }

    @Test
    fun `rule sets go to the helper only when their sha256 differs`() {
        val local = cachedRuleSet("""{"version":3,"rules":[{"domain":["a.test"]}]}""")
        val platform = DesktopPlatform(dir)
        val tunnel = platform.getTunnelConfig()
        // Counts helper log lines reporting a write of this rule set with exactly the cached
        // file's size.
        fun writes() = platform.logText()!!.lines().count { it.endsWith("wrote rulesets/geosite-x.srs (${local.length()} bytes)") }
        val before = writes()
        repeat(2) {
            tunnel.start(share("a"))
            tunnel.awaitStatus<TunnelStatus.Running>()
            tunnel.stop()
            tunnel.awaitStatus<TunnelStatus.Stopped>()
        }
        // Two start cycles but only one write, because the second start finds the helper's copy
        // with the same sha256.
        assertEquals(before + 1, writes())
        assertEquals(local.readText(), File(helperDir, "rulesets/geosite-x.srs").readText())
    }

    @Test
    fun `a listed Wi-Fi pauses the tunnel and leaving it resumes`() {
        // The SSID file path comes from the OPENBOX_SSID_FILE environment variable. It starts as
        // Home, which is not in the pause list.
        val ssid = File(System.getenv("OPENBOX_SSID_FILE")).apply { parentFile.mkdirs(); writeText("Home") }
        val tunnel = DesktopPlatform(dir).getTunnelConfig()
        tunnel.start(share("a", ""","wifiPause":{"ssids":["Cafe"]}"""))
        tunnel.awaitStatus<TunnelStatus.Running>()
        ssid.writeText("Cafe")
        assertEquals("Cafe", tunnel.awaitStatus<TunnelStatus.Paused>().ssid)
        ssid.writeText("Home")
        tunnel.awaitStatus<TunnelStatus.Running>()
        tunnel.stop()
        tunnel.awaitStatus<TunnelStatus.Stopped>()
        // Deleted so that later tests do not read a leftover SSID.
        ssid.delete()
    }

    @Test
    fun `the Linux login item stores the switch and turning it off removes the autostart entry`() = runBlocking {
        val platform = DesktopPlatform(dir)
        val login = platform.getStatusProvider()
        login.fetchStatus(true)
        assertTrue(login.isActive())
        val entry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/open-box-desktop.desktop")
        // The entry is created by hand so that switching the item off can be seen removing it.
        entry.parentFile.mkdirs(); entry.writeText("[Desktop Entry]\n")
        login.fetchStatus(false)
        assertFalse(entry.exists())
        assertEquals("off", platform.getRouter().getString("login-item"))
    }

    @Test
    fun `route prediction renders the request and asks the engine`() = runBlocking {
        val request = """{"request":${share("a")},"target":"www.example.com","port":443}"""
        val prediction = JsonCodec.json.parseToJsonElement(DesktopPlatform(dir).getDnsResolver().resolve(request)!!).jsonObject
        assertEquals("direct", prediction["route"]!!.jsonObject["outbound"]!!.jsonPrimitive.content)
        assertEquals("proxy", prediction["final"]!!.jsonPrimitive.content)
    }

    @Test
    fun `latency and handshake of a node come from a connect to its server`() = runBlocking {
        val records = DesktopPlatform(dir).getRecords()
        // A socket listening on a free port accepts the connect, so saveRecord gives a result.
        ServerSocket(0).use { open ->
            val link = "trojan://pw@127.0.0.1:${open.localPort}#n"
            assertNotNull(records.saveRecord(link, "http://127.0.0.1/", 3_000, "204"))
            assertNotNull(records.countRecords(link))
        }
        // The port comes from a socket closed at once, so the connect is refused and saveRecord
        // returns null.
        val closed = ServerSocket(0).use { it.localPort }
        assertNull(records.saveRecord("trojan://pw@127.0.0.1:$closed#n", "http://127.0.0.1/", 3_000, "204"))
    }

    @Test
    fun `a cached rule set decompiles through the engine`() = runBlocking {
        val text = """{"version":3,"rules":[{"domain_suffix":["x.test"]}]}"""
        cachedRuleSet(text)
        val translator = DesktopPlatform(dir).getUpdater()
        assertEquals(text, translator.localize("geosite-x"))
        // geosite-y has no cached file. assertThrows takes a non-suspend lambda, hence the nested
        // runBlocking.
        assertThrows<IllegalStateException> { runBlocking { translator.localize("geosite-y") } }
        // Ends the block with Unit so the test does not return the exception from assertThrows;
        // JUnit runs only test methods that return void.
        Unit
    }

    @Test
    fun `the Linux update downloads the release asset, checks its sha256 and hands it to the helper`() = runBlocking {
        // Takes a free port by opening and closing a socket, then starts the release feed on it.
        val port = ServerSocket(0).use { it.localPort }
        startReleaseFeed(arrayOf("--data", "../stubs/data/releases", "--port", "$port"))
        System.setProperty("openbox.releasesApi", "http://127.0.0.1:$port/releases")
        val platform = DesktopPlatform(dir)
        // The cast fails the test unless the feed offers a newer release for this OS and version.
        val release = (releaseSource().query(platform.osName(), platform.getVersion()) as UpdateState.Available).release
        // A successful install relaunches and exits the JVM: both are refused here.
        System.setSecurityManager(object : SecurityManager() {
            // The empty override lets every other permission through, so only exec and exit are
            // refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExec(cmd: String) = throw SecurityException("exec $cmd")
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows<SecurityException> { runBlocking { platform.getRequests().request(release) {} } }
        } finally {
            // Cleared in finally so that later code can exec and exit again.
            System.setSecurityManager(null)
        }
        val installed = File(helperDir, "updates/open-box-desktop-linux-9.9.9-amd64.deb")
        assertEquals(release.sha256, sha256(installed.readBytes()))
        // After the hand-over, the app's own updates folder holds no files.
        assertTrue(File(dir, "updates").listFiles()!!.isEmpty())
    }
}
