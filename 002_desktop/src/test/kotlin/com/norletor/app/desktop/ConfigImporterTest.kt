/*
 * The importer's jobs through ConfigImporter(DesktopPlatform(tempDir)) as the program joins them,
 * against the stand-ins: the router panel (run here on a free port, with a copy of the sample
 * router whose subscription points at the subscription server), the subscription server, the IP
 * lookup (-Dopenbox.ipLookup), the helper daemon with its kernel on a temp socket and the engine
 * (-Dopenbox.core, set by the pom).
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.DrillRuleSet
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeKind
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.servers.RouterPanel
import stubs.servers.reply
import stubs.servers.serve
import stubs.servers.startIpLookup
import stubs.servers.startSubscriptionServer
import stubs.toJson
import stubs.helper.main as runHelper

class ConfigImporterTest {
    companion object {
        private const val PIN = "AB12"
        private val root: File = Files.createTempDirectory("obi").toFile()
        private val routerDir = File(root, "router")

        private fun freePort() = ServerSocket(0).use { it.localPort }

        @JvmStatic @BeforeAll
        fun startStandIns() {
            val socket = File(root, "h.sock")
            // Set before any test builds a DesktopPlatform, so every platform in this class talks
            // to the one helper started below.
            System.setProperty("openbox.helper.socket", socket.path)
            // A daemon thread, so the helper does not keep the JVM alive after the tests finish.
            thread(isDaemon = true) { runHelper(arrayOf("--socket", socket.path, "--dir", File(root, "helper").path)) }
            val subPort = freePort()
            // The data paths are relative, so the tests must run from a directory that has stubs
            // as a sibling.
            startSubscriptionServer(arrayOf("--data", "../stubs/data/subscriptions", "--port", "$subPort"))
            File("../stubs/data/router").copyRecursively(routerDir)
            // The sample bundle points at a fixed subscription port; this rewrites it to the port
            // the server really got.
            File(routerDir, "bundle.json").apply { writeText(readText().replace("127.0.0.1:18081", "127.0.0.1:$subPort")) }
            val ipPort = freePort()
            // The country NL is what the auto-locate check in the share-link test relies on to
            // pick the global group.
            startIpLookup(arrayOf("--ip", "203.0.113.7", "--country", "NL", "--port", "$ipPort"))
            System.setProperty("openbox.ipLookup", "http://127.0.0.1:$ipPort")
            // The helper creates its socket file once it is listening, so waiting for the file
            // keeps tests from connecting too early.
            DesktopPlatformTest.await { socket.exists() }
        }

        @JvmStatic @AfterAll
        fun cleanUp() { root.deleteRecursively() }
    }

    /**
     * JUnit injects this after the instance is built, which is why platform and importer below are
     * lazy.
     */
    @TempDir lateinit var dir: File

    /** A copy of the sample router per test, so a test may change it. */
    private val router: File = Files.createTempDirectory(root.toPath(), "r").toFile().also { routerDir.copyRecursively(it, true) }
    private val panel = RouterPanel(router, PIN, 3600)
    /**
     * The panel must know its real port, since the links it hands out are built from it.
     */
    private val server = serve(0, panel::handle).also { panel.port = it.address.port }
    /**
     * Built on first use, once dir has been injected, and then shared by every call in the test.
     */
    private val platform by lazy { DesktopPlatform(dir) }
    private val importer by lazy { ConfigImporter(platform) }

    @AfterEach
    fun stop() {
        platform.tunnelConfig.stop()
        // The stop runs on the tunnel's own queue; done late, it would stop the next test's kernel on the shared helper.
        DesktopPlatformTest.await { status() == TunnelStatus.Stopped }
        server.stop(0)
    }

    /** Runs [block] while answering each pairing prompt with the next of [pins] (then cancelling); gives the prompts' errors. */
    private fun prompted(vararg pins: String, block: suspend () -> Notice): Pair<Notice, List<String?>> = runBlocking {
        val errors = mutableListOf<String?>()
        // The collector runs on its own scope on Dispatchers.Default, so it can answer prompts
        // while block is suspended inside runBlocking.
        val answers = CoroutineScope(Dispatchers.Default).launch {
            importer.importStatus.filterNotNull().collect { prompt ->
                errors += prompt.error
                // errors already holds this prompt's entry, so errors.size - 1 is the zero-based
                // index of this prompt.
                importer.completePairing(pins.getOrNull(errors.size - 1))
            }
        }
        try {
            // errors is read only after block returns, so it holds every prompt raised during the
            // import.
            withTimeout(60_000) { block() } to errors
        } finally {
            // Cancelled and joined even on failure or timeout, so no collector outlives the test
            // and answers the next test's prompts.
            answers.cancelAndJoin()
        }
    }

    private fun profiles() = importer.store.state.value.profiles

    /** Imports the router through its import link and gives its profile. */
    private fun importRouter(): Profile {
        // A new nonce makes a fresh import link for each call.
        val (notice, errors) = prompted(PIN) { importer.importFromText(panel.importLink(panel.newNonce())) }
        // Exactly one prompt with no error means the correct PIN was accepted on the first try.
        assertEquals(NoticeKind.Success to listOf<String?>(null), notice.kind to errors, notice.text)
        return profiles().single { it.kind == "router" }
    }

    /** Imports plain node links to local ports as a share profile (made active) and gives it. */
    private fun importLinks(vararg ports: Int): Profile {
        val text = ports.withIndex().joinToString(" ") { (i, port) -> "socks5://127.0.0.1:$port#n$i" }
        assertEquals(NoticeKind.Success, runBlocking { importer.importFromText(text) }.kind)
        // The new profile is taken to be the last one in the store.
        return profiles().last()
    }

    private fun status() = platform.tunnelConfig.state.value.status

    private fun connect(profile: Profile) {
        // toggleConnection works on the active profile, so callers make profile active first.
        importer.toggleConnection()
        // Waits for both Running and the profile id, so an earlier profile's run cannot pass the
        // check.
        DesktopPlatformTest.await { status() is TunnelStatus.Running && platform.tunnelConfig.state.value.profileId == profile.id }
    }

    /** The request the tunnel now runs, as JSON. */
    private fun applied() = JsonCodec.json.parseToJsonElement(platform.tunnelConfig.lastError!!).jsonObject

    /** The running kernel's view of [group]: its members ("all") and selection ("now"). */
    private fun kernelGroup(group: String): JsonObject {
        // The cast throws unless the tunnel is Running; the endpoint gives the kernel's controller
        // address and its secret.
        val endpoint = (status() as TunnelStatus.Running).endpoint!!
        // Asks the kernel's controller for the named group, authorised with the endpoint secret as
        // a bearer token.
        val conn = URL("http://${endpoint.controller}/proxies/$group").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer ${endpoint.secret}")
        return JsonCodec.json.parseToJsonElement(conn.inputStream.reader().readText()).jsonObject
    }

    private fun kernelNow(group: String) = kernelGroup(group)["now"]!!.jsonPrimitive.content

    /**
     * Lower-case hex, two characters per byte, so a digest gives 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The expected hash of a stored rule set covers the three bytes "SRS" followed by the raw JSON
     * source of that rule.
     */
    private fun ruleSetBytes(tag: String) = "SRS".toByteArray() + File(router, "rules/$tag.json").readBytes()

    @Test
    fun `a router share link pairs with the PIN and adds a node profile`() {
        val link = panel.shareLinks().getValue("Node A")
        val (notice, _) = prompted(PIN) { importer.importFromText(link) }
        assertEquals(NoticeKind.Success, notice.kind, notice.text)
        val profile = profiles().single()
        assertEquals("share", profile.kind)
        // The node link the router shares for Node A, with the name percent-encoded in the
        // fragment.
        assertEquals("ss://YWVzLTI1Ni1nY206c2VjcmV0@127.0.0.1:20001#Node%20A", profile.nodes.single().link)

        // Its sync brings the router's regions, their rule sets and the background.
        assertEquals(NoticeKind.Success, runBlocking { importer.syncProfile(profile.id) }.kind)
        // The catalog's groups must come back in this order.
        assertEquals(listOf("cn", "global"), importer.store.getRegionCatalog().groups.map { it.id })
        assertEquals(sha256(ruleSetBytes("geosite-cn")), platform.preferences.getValue("geosite-cn"))
        // The background name is the first 16 hex characters of the image's SHA-256.
        assertEquals(sha256(File(router, "background.png").readBytes()).take(16), importer.getVersionStore().getBackgroundName(panel.routerId))

        // Auto-locate takes the region group of the looked-up country (NL: outside cn).
        val global = importer.store.getRegionCatalog().groups.single { it.id == "global" }
        val located = runBlocking { importer.autoLocate() }
        // The notice names the located group in the current language, so the expected text is
        // built the same way.
        assertEquals(Localizer.format("home.autoLocated", "name" to global.label(Localizer.getCurrentLanguage())), located.text)
        assertEquals("global", importer.store.state.value.regionGroupId)
    }

    @Test
    fun `the router's import link pairs with the PIN and its sync brings the changed bundle, rule sets and background`() {
        val profile = importRouter()
        assertEquals(sha256(ruleSetBytes("ads")), platform.preferences.getValue("ads"))
        assertEquals(sha256(File(router, "background.png").readBytes()).take(16), importer.getVersionStore().getBackgroundName(panel.routerId))
        assertEquals(listOf("proxy"), importer.store.getBundle(profile.id)!!.view.policies.map { it.tag })
        // A sync with nothing changed reports Info; after the edits below the same call must
        // report Success.
        assertEquals(NoticeKind.Info, runBlocking { importer.syncProfile(profile.id) }.kind)

        // Changing the rule set and adding one byte to the image changes both hashes, so the next
        // sync has new data to fetch.
        File(router, "rules/ads.json").writeText("""{"version":3,"rules":[{"domain_suffix":["ads.test"]}]}""")
        File(router, "background.png").appendBytes(byteArrayOf(0))
        assertEquals(NoticeKind.Success, runBlocking { importer.syncProfile(profile.id) }.kind)
        assertEquals(sha256(ruleSetBytes("ads")), platform.preferences.getValue("ads"))
        assertEquals(sha256(File(router, "background.png").readBytes()).take(16), importer.getVersionStore().getBackgroundName(panel.routerId))
    }

    @Test
    fun `a wrong PIN asks again with the tries left`() {
        val (notice, errors) = prompted("ZZ99", PIN) { importer.importFromText(panel.importLink(panel.newNonce())) }
        assertEquals(NoticeKind.Success, notice.kind)
        // The first prompt has no error; after one wrong PIN the second prompt reports 4 tries
        // left.
        assertEquals(listOf(null, Localizer.format("pair.wrongRemaining", "n" to 4)), errors)
    }

    @Test
    fun `a client-bundle file imports the router's bundle`() {
        // A bundle file imports directly with no pairing prompt, unlike the links.
        val notice = runBlocking { importer.importFiles(toJson(panel.bundle())) }
        assertEquals(NoticeKind.Success, notice.kind, notice.text)
        val profile = profiles().single()
        assertEquals("router" to panel.routerId, profile.kind to profile.router!!.id)
        assertEquals(sha256(ruleSetBytes("ads")), platform.preferences.getValue("ads"))
    }

    @Test
    fun `a sealed config opens with its password after a wrong one`() {
        // The key is derived with PBKDF2-HMAC-SHA256 from "PW12" over 10,000 iterations to 256
        // bits, so the importer must use the same salt and iteration count to open it.
        val salt = ByteArray(16) { it.toByte() }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec("PW12".toCharArray(), salt, 10_000, 256)).encoded
        // A fixed 12-byte IV and a 128-bit GCM tag; the IV is placed before the ciphertext in the
        // data field.
        val iv = ByteArray(12) { 7 }
        val data = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(toJson(panel.bundle()).toByteArray())
        }
        // Salt and data are base64url without padding, the encoding the sealed format uses here.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val sealed = toJson(mapOf("format" to "open-box-client-sealed", "router" to mapOf("name" to panel.routerName),
            "kdf" to mapOf("alg" to "pbkdf2-sha256", "iterations" to 10_000, "salt" to b64.encodeToString(salt)), "data" to b64.encodeToString(iv + data)))
        val (notice, errors) = prompted("ZZ99", "PW12") { importer.pair(sealed) }
        assertEquals(NoticeKind.Success, notice.kind, notice.text)
        // A wrong password gives the plain wrong message with no count of tries left, unlike a
        // wrong PIN.
        assertEquals(listOf(null, Localizer.translate("pair.wrong")), errors)
        assertEquals(panel.routerId, profiles().single().router!!.id)
    }

    @Test
    fun `a subscription refresh takes its nodes from the subscription server through the engine`() {
        val profile = importRouter()
        connect(profile)
        // The refresh runs while connected, so the new nodes must also reach the running kernel.
        val notice = runBlocking { importer.refreshLocalSubscription(profile.id, "sample") }
        assertEquals(NoticeKind.Success, notice.kind, notice.text)
        assertEquals(listOf("Sub 1", "Sub 2"), importer.store.getBundle(profile.id)!!.view.subscriptions.single().nodes)
        // The tunnel re-applied: its Proxy selector keeps the router's own groups and nodes beside the subscription's.
        val proxy = listOf("auto", "fo", "node-a", "node-b", "node-c", "Sub 1", "Sub 2", "direct")
        // runCatching covers the window where the kernel is re-applying and its controller does
        // not answer yet.
        DesktopPlatformTest.await { runCatching { kernelGroup("proxy")["all"]!!.jsonArray.map { it.jsonPrimitive.content } }.getOrNull() == proxy }
    }

    @Test
    fun `toggling connects the active profile and disconnects, and connect-on-start connects`() {
        val profile = importRouter()
        connect(profile)
        // "full" is the mode expected in the request a router profile applies.
        assertEquals("full", applied()["mode"]!!.jsonPrimitive.content)
        importer.toggleConnection()
        DesktopPlatformTest.await { status() == TunnelStatus.Stopped }
        // After a restart on the same folder, connect-on-start connects the stored profile.
        importer.store.setConnectOnStartup(true)
        val restarted = ConfigImporter(DesktopPlatform(dir))
        restarted.autoConnect()
        val tunnel = restarted.platform.tunnelConfig
        DesktopPlatformTest.await { tunnel.state.value.status is TunnelStatus.Running && tunnel.state.value.profileId == profile.id }
        // The @AfterEach stop only covers this test's first platform, so the restarted tunnel is
        // stopped and awaited here.
        tunnel.stop()
        DesktopPlatformTest.await { tunnel.state.value.status == TunnelStatus.Stopped }
    }

    @Test
    fun `profile, policy member and node selections reach the running kernel`() {
        val routerProfile = importRouter()
        val share = importLinks(1001, 1002)
        // Makes the router profile active again, since importing the links changed the active
        // profile.
        importer.selectProfile(routerProfile.id)
        connect(routerProfile)
        // Sets the member of the proxy group; the check waits until the kernel itself reports
        // node-b as selected.
        importer.updateBundleFlag("proxy", "node-b")
        DesktopPlatformTest.await { kernelNow("proxy") == "node-b" }
        assertEquals("node-b", importer.store.resolveSelection(routerProfile.id, "proxy"))

        // Stops first, so the switch to the share profile starts a fresh run for it.
        importer.toggleConnection()
        DesktopPlatformTest.await { status() == TunnelStatus.Stopped }
        importer.selectProfile(share.id)
        connect(share)
        // Node index 1 is named n1 by importLinks, so the kernel's proxy group should report n1.
        runBlocking { importer.selectNode(share, share.nodes[1], this) }
        DesktopPlatformTest.await { kernelNow("proxy") == "n1" }
        assertEquals("n1", importer.store.getActiveProfile()!!.activeNode)
    }

    @Test
    fun `latency is measured for one node and for all`() = ServerSocket(0).use { open ->
        val profile = importLinks(open.localPort, freePort())
        runBlocking { importer.measureNode(profile, profile.nodes[0], this) }
        assertTrue(importer.getLatency(profile.id, "n0")!! > 0)
        // measureNode measures only the node it is given, so n1 has no value yet.
        assertNull(importer.getLatency(profile.id, "n1"))
        runBlocking { importer.measureUnmeasured(this) }
        // The closed port is expected to be stored as 0 and not left null.
        assertEquals(0, importer.getLatency(profile.id, "n1"))

        // A value measured under another tunnel status no longer counts; the running kernel measures anew.
        connect(profile)
        // Connecting changes the tunnel status, so n0's earlier value reads as null.
        assertNull(importer.getLatency(profile.id, "n0"))
        runBlocking { importer.measureUnmeasured(this) }
        assertTrue(importer.getLatency(profile.id, "n0")!! > 0)
    }

    @Test
    fun `a user rule is added to the running config and removed`() {
        val profile = importLinks(1001)
        connect(profile)
        val rule = UserRule("global", "domain_suffix", "example.org", "direct")
        // Reads the value field of each user rule in the share section of the applied request.
        fun ruleValues() = applied()["share"]!!.jsonObject["userRules"]!!.jsonArray.map { it.jsonObject["value"]!!.jsonPrimitive.content }
        assertTrue(importer.addUserRule(rule))
        // The rule must show up in the request the tunnel re-applied.
        DesktopPlatformTest.await { ruleValues() == listOf("example.org") }
        importer.removeUserRule(rule)
        DesktopPlatformTest.await { ruleValues().isEmpty() }
    }

    @Test
    fun `a rule set and a policy drill into their entries`() {
        File(router, "bundle.json").apply {
            // Adds one custom drill entry to the proxy policy before the import, so the policy
            // drill has something to return.
            writeText(readText().replace(""""tag": "proxy", "name": "Proxy"""", """"tag": "proxy", "name": "Proxy", "drill": {"custom": [{"type": "domain", "content": "a.example"}]}"""))
        }
        val profile = importRouter()
        val query = PolicyEntriesQuery("proxy", "all", "", "", "", 0, 100)
        val ruleSet = runBlocking { importer.drillRuleSet(DrillRuleSet("ads", "ads", listOf("ads")), query) }
        // The cast fails the test if the drill does not return Ok; the entries are expected in
        // this order.
        assertEquals(listOf("ads.example", "tracker"), (ruleSet as ConfigImporter.PolicyPageResult.Ok).page.entries.map { it.content })
        val policy = runBlocking { importer.drillProfile(profile, query) }
        assertEquals(listOf("a.example"), (policy as ConfigImporter.PolicyPageResult.Ok).page.entries.map { it.content })
    }

    @Test
    fun `the route of a host is predicted and probed`() {
        // Any request to this server gets 204 with an empty body, the status the probe must
        // report.
        val web = serve(0) { it.reply(204, ByteArray(0), "text/plain") }
        try {
            importRouter()
            val route = importer.getRouter()
            route.startRouting("http://127.0.0.1:${web.address.port}/")
            // The route is done when it is neither running nor loading; the prediction and the
            // probe are read only after that.
            DesktopPlatformTest.await { !route.isRunning && !route.isLoading }
            // No rule of the bundle matches the address, so it takes the final outbound.
            val prediction = route.prediction!!
            // route.error is the assertion message, so a failed prediction shows why.
            assertEquals("proxy" to 0, prediction.finalOutbound to prediction.route.index, route.error)
            assertEquals(204, route.problem!!.status, route.problem!!.error)
        } finally {
            web.stop(0)
        }
    }

    @Test
    fun `the settings setters re-apply the running tunnel`() {
        val profile = importLinks(1001)
        connect(profile)
        importer.setIpv6(true)
        importer.setBlockQuic(false)
        importer.setDirectBypass(false)
        importer.setGoogleCnRewrite(false)
        // toString on each JSON value gives its text, e.g. the boolean true becomes "true" with no
        // quotes.
        fun share() = applied()["share"]!!.jsonObject.mapValues { it.value.toString() }
        // allTraffic is expected to be "true" after setDirectBypass(false), so those two flags are
        // inverses.
        DesktopPlatformTest.await { share().let { it["ipv6"] == "true" && it["blockQuic"] == "false" && it["allTraffic"] == "true" && it["googleCnRewrite"] == "false" } }
    }
}
