/*
 * The nodes tab's jobs, drawn offscreen from ConfigImporter(DesktopPlatform(tempDir)) against the
 * stand-ins: the router panel (run here on a free port, on a copy of the sample router whose nodes
 * point at sockets listening here and whose subscription points at the subscription server) hands
 * out the router profile and the share links, the helper daemon (on a temp socket) runs the kernel
 * stand-in, and the engine stand-in comes from -Dopenbox.core (set by the pom).
 */
package com.norletor.app.desktop

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.nodes.NodesScreen
import com.norletor.app.shared.ui.theme.WfTheme
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.servers.RouterPanel
import stubs.servers.serve
import stubs.servers.startSubscriptionServer
import stubs.helper.main as runHelper

@OptIn(ExperimentalTestApi::class)
class NodesScreenTest {
    companion object {
        private const val PIN = "AB12"
        private val root: File = Files.createTempDirectory("obn").toFile().apply { deleteOnExit() }
        private val routerDir = File(root, "router")

        /** Sockets standing in for the sample nodes, so the kernel stand-in can measure them. */
        private val nodes = List(3) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }

        @JvmStatic @BeforeAll
        fun startStandIns() {
            val socket = File(root, "h.sock")
            System.setProperty("openbox.helper.socket", socket.path)
            thread(isDaemon = true) { runHelper(arrayOf("--socket", socket.path, "--dir", File(root, "helper").path)) }
            val subPort = ServerSocket(0).use { it.localPort }
            startSubscriptionServer(arrayOf("--data", "../stubs/data/subscriptions", "--port", "$subPort"))
            File("../stubs/data/router").copyRecursively(routerDir)
            for (name in listOf("bundle.json", "regions.json")) File(routerDir, name).apply {
                writeText(nodes.indices.fold(readText()) { text, i -> text.replace(":${20001 + i}", ":${nodes[i].localPort}").replace("\"server_port\": ${20001 + i}", "\"server_port\": ${nodes[i].localPort}") }
                    .replace("127.0.0.1:18081", "127.0.0.1:$subPort"))
            }
            DesktopPlatformTest.await { socket.exists() }
        }
    }

    @TempDir lateinit var dir: File
    private val panel = RouterPanel(routerDir, PIN, 3600)
    private val server = serve(0, panel::handle).also { panel.port = it.address.port }
    private val platform by lazy { DesktopPlatform(dir) }
    private val importer by lazy { ConfigImporter(platform) }

    @AfterEach
    fun stop() {
        platform.tunnelConfig.stop()
        server.stop(0)
    }

    /** Runs [block] while answering every pairing prompt with the PIN. */
    private fun paired(block: suspend () -> Notice): Notice = runBlocking {
        val answers = CoroutineScope(Dispatchers.Default).launch {
            importer.importStatus.filterNotNull().collect { importer.completePairing(PIN) }
        }
        block().also { answers.cancelAndJoin() }
    }

    /** Imports the router profile through its import link. */
    private fun routerProfile(): Profile {
        assertEquals(NoticeKind.Success, paired { importer.importFromText(panel.importLink(panel.newNonce())) }.kind)
        return importer.store.state.value.profiles.single()
    }

    /** Connects, draws the nodes tab and gives the running kernel's client. */
    private fun ComposeUiTest.connectAndShow(): LocalStore {
        importer.toggleConnection()
        waitUntil(timeoutMillis = 20_000) { importer.platform.tunnelConfig.state.value.status is TunnelStatus.Running }
        setContent { WfTheme { NodesScreen(importer) } }
        return ProxyParser.create((importer.platform.tunnelConfig.state.value.status as TunnelStatus.Running).endpoint!!)
    }

    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 10_000) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Any latency number drawn. */
    private val delay = SemanticsMatcher("a delay") { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.matches(Regex("\\d+")) }
    }

    @Test
    fun `a router profile shows its policies, groups and subscriptions live from the kernel`() = runComposeUiTest {
        routerProfile()
        connectAndShow()
        // The policy's chain ends at the member the kernel's urltest has chosen.
        shows("Proxy")
        shows("node-a")
        onNodeWithText(Localizer.translate("proxies.nodes")).performClick()
        shows("Auto")
        onNodeWithText(Localizer.translate("proxies.subs")).performClick()
        shows("Sample")
    }

    @Test
    fun `picking a member of a selector persists it and switches the kernel`() = runComposeUiTest {
        val profile = routerProfile()
        val kernel = connectAndShow()
        shows("Proxy")
        // A double tap opens the policy card with one card per member; a tap on a member picks it.
        onAllNodesWithText("Proxy", substring = true).onFirst().performTouchInput { doubleClick() }
        shows("node-b")
        onAllNodesWithText("node-b").onFirst().performClick()
        waitUntil(timeoutMillis = 10_000) { importer.store.resolveSelection(profile.id, "proxy") == "node-b" }
        waitUntil(timeoutMillis = 10_000) { runBlocking { kernel.getAllValues() }?.get("proxy") == "node-b" }
    }

    @Test
    fun `a policy's domain drill opens its entries sheet`() = runComposeUiTest {
        routerProfile()
        connectAndShow()
        shows("Proxy")
        onNodeWithText(Localizer.translate("proxies.domainDrill")).performClick()
        shows("Proxy | " + Localizer.translate("proxies.domainDrill"))
        // The sample bundle's policy carries no drill, which the sheet reports.
        shows(Localizer.translate("penetration.needUpdate"))
    }

    @Test
    fun `testing a group and one member shows their delays`() = runComposeUiTest {
        routerProfile()
        connectAndShow()
        shows("Proxy")
        onAllNodesWithText("Proxy", substring = true).onFirst().performTouchInput { doubleClick() }
        shows("node-c")
        // The member card's latency tag tests that member alone.
        onNode(hasClickAction() and hasParent(hasText("node-c", substring = true))).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(delay and hasParent(hasText("node-c", substring = true))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, onAllNodes(delay).fetchSemanticsNodes().size)
        // The tab's test button tests the policy's group, which measures the other members too.
        onNodeWithContentDescription(Localizer.translate("nodes.test")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(delay).fetchSemanticsNodes().size >= 3 }
    }

    @Test
    fun `updating one subscription and then all fetches them again`() = runComposeUiTest {
        val profile = routerProfile()
        connectAndShow()
        val updatedAt = { importer.store.getPhoneSubscriptions(profile.id).subscriptions["sample"]?.updatedAt ?: 0L }
        onNodeWithText(Localizer.translate("proxies.subs")).performClick()
        shows("Sample")
        // The card's own refresh button updates this subscription.
        onAllNodes(hasClickAction() and hasParent(hasText("Sample", substring = true))).onLast().performClick()
        waitUntil(timeoutMillis = 10_000) { updatedAt() > 0L }
        val first = updatedAt()
        // The one beside the tab's test button, enabled again once that update ends, updates them all.
        val all = hasClickAction() and isEnabled() and hasAnySibling(hasContentDescription(Localizer.translate("nodes.test")))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(all).fetchSemanticsNodes().isNotEmpty() }
        onNode(all).performClick()
        waitUntil(timeoutMillis = 10_000) { updatedAt() > first }
        // The card now counts the two nodes the subscription server lists.
        shows("/2)")
    }
}
