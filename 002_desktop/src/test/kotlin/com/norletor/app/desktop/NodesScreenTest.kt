/*
 * The nodes tab's jobs, drawn offscreen from ConfigImporter(DesktopPlatform(tempDir)) against the
 * stand-ins: the router panel (run here on a free port, on a copy of the sample router whose nodes
 * point at sockets listening here and whose subscription points at the subscription server) hands
 * out the router profile and the share links, the helper daemon (on a temp socket) runs the kernel
 * stand-in, and the engine stand-in comes from -Dopenbox.core (set by the pom).
 */
package com.norletor.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.desktop.ui.routerOnPorts
import com.norletor.app.shared.kernel.LocalStore
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.components.LocalOverlayState
import com.norletor.app.shared.ui.components.OverlayHost
import com.norletor.app.shared.ui.components.StatusItemsState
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
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.servers.RouterPanel
import stubs.servers.serve
import stubs.servers.startSubscriptionServer
import stubs.helper.main as runHelper

@OptIn(ExperimentalTestApi::class)
class NodesScreenTest {
    companion object {
        private const val PIN = "AB12"
        private val root: File = Files.createTempDirectory("obn").toFile()
        private val routerDir = File(root, "router")

        /** Sockets standing in for the sample nodes, so the kernel stand-in (and the failover job, every few seconds) can measure them. */
        private val nodes = List(3) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { s -> thread(isDaemon = true) { while (true) s.accept().close() } } }

        @JvmStatic @AfterAll
        fun cleanUp() { runCatching { root.deleteRecursively() } }

        @JvmStatic @BeforeAll
        fun startStandIns() {
            val socket = File(root, "h.sock")
            System.setProperty("openbox.helper.socket", socket.path)
            thread(isDaemon = true) { runHelper(arrayOf("--socket", socket.path, "--dir", File(root, "helper").path)) }
            val subPort = ServerSocket(0).use { it.localPort }
            startSubscriptionServer(arrayOf("--data", "../stubs/data/subscriptions", "--port", "$subPort"))
            routerOnPorts(root, nodes.map { it.localPort })
            File(routerDir, "bundle.json").apply { writeText(readText().replace("127.0.0.1:18081", "127.0.0.1:$subPort")) }
            DesktopPlatformTest.await { socket.exists() }
        }
    }

    /** The app folder; not a JUnit @TempDir, as the importer may still be writing to it when a test ends. */
    private val dir: File = Files.createTempDirectory(root.toPath(), "app").toFile()
    private val panel = RouterPanel(routerDir, PIN, 3600)
    private val server = serve(0, panel::handle).also { panel.port = it.address.port }
    private val platform by lazy { DesktopPlatform(dir) }
    private val importer by lazy { ConfigImporter(platform) }

    @AfterEach
    fun stop() {
        platform.tunnelConfig.stop()
        // The stop runs on the tunnel's own queue; done late, it would stop the next test's kernel on the shared helper.
        DesktopPlatformTest.await { platform.tunnelConfig.state.value.status == TunnelStatus.Stopped }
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
        show()
        return ProxyParser.create((importer.platform.tunnelConfig.state.value.status as TunnelStatus.Running).endpoint!!)
    }

    /** Draws the nodes tab with an overlay host above it, as the app's shell does, for its sheets. */
    private fun ComposeUiTest.show() = setContent {
        WfTheme {
            val overlay = remember { StatusItemsState() }
            CompositionLocalProvider(LocalOverlayState provides overlay) {
                Box { NodesScreen(importer); OverlayHost(overlay) }
            }
        }
    }

    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 10_000) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Any latency number drawn. */
    private val delay = SemanticsMatcher("a delay") { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.matches(Regex("\\d+")) }
    }

    @Test
    fun `a router profile shows its policies, groups, lanes and subscriptions live from the kernel`() = runComposeUiTest {
        routerProfile()
        connectAndShow()
        // The policy's chain ends at the member the kernel's urltest has chosen.
        shows("Proxy")
        shows("node-a")
        onNodeWithText(Localizer.translate("proxies.nodes")).performClick()
        shows("Auto")
        // The failover group opens into one lane per member, the first the primary.
        onAllNodesWithText("Failover", substring = true).onFirst().performTouchInput { doubleClick() }
        shows(Localizer.translate("proxies.failoverPrimary"))
        shows(Localizer.format("proxies.failoverBackup", "n" to 1))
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

    /** Imports the router's three nodes through their share links and syncs them, which brings the router's regions and rule sets. */
    private fun shareProfile(): Profile {
        assertEquals(NoticeKind.Success, paired { importer.importFromText(panel.shareLinks().values.joinToString(" ")) }.kind)
        val profile = importer.store.state.value.profiles.single()
        assertEquals(NoticeKind.Success, runBlocking { importer.syncProfile(profile.id) }.kind)
        return profile
    }

    @Test
    fun `picking a share node makes it the active node and switches the running tunnel`() = runComposeUiTest {
        shareProfile()
        val kernel = connectAndShow()
        onAllNodesWithText("Node B", substring = true).onFirst().performClick()
        waitUntil(timeoutMillis = 10_000) { importer.store.getActiveProfile()?.activeNode == "Node B" }
        waitUntil(timeoutMillis = 10_000) { runBlocking { kernel.getAllValues() }?.get("proxy") == "Node B" }
    }

    @Test
    fun `testing one share node and then all measures them`() = runComposeUiTest {
        val profile = shareProfile()
        show()
        // The latency cell of a row tests that node alone.
        onNode(hasClickAction() and hasParent(hasText("Node A", substring = true))).performClick()
        waitUntil(timeoutMillis = 10_000) { (importer.getLatency(profile.id, "Node A") ?: -1) > 0 }
        assertEquals(null, importer.getLatency(profile.id, "Node C"))
        shows(" ms")
        onNodeWithContentDescription(Localizer.translate("nodes.test")).performClick()
        waitUntil(timeoutMillis = 10_000) { profile.nodes.all { (importer.getLatency(profile.id, it.tag) ?: -1) > 0 } }
    }

    @Test
    fun `a user rule is added and deleted on the rules tab`() = runComposeUiTest {
        shareProfile()
        show()
        val rules = { importer.store.getUserRules("cn", importer.store.state.value).map { it.value } }
        onNodeWithText(Localizer.translate("policy.tabRules")).performClick()
        onNodeWithText(Localizer.translate("rules.addRule")).performClick()
        onNode(hasSetTextAction()).performTextInput("Example.com ")
        onNodeWithText(Localizer.translate("common.save")).performClick()
        waitUntil(timeoutMillis = 10_000) { rules() == listOf("example.com") }
        shows("example.com")
        onNodeWithContentDescription(Localizer.translate("settings.delete")).performClick()
        onAllNodesWithText(Localizer.translate("settings.delete")).onLast().performClick()
        waitUntil(timeoutMillis = 10_000) { rules().isEmpty() }
    }

    @Test
    fun `a rule set's entries open from its rule and are searched`() = runComposeUiTest {
        shareProfile()
        show()
        onNodeWithText(Localizer.translate("policy.tabRules")).performClick()
        onAllNodesWithText("geosite", substring = true).onFirst().performClick()
        shows("example.cn")
        // Both entries show, "cn" among the rule rows' own "cn"; a search keeps "example.cn" alone.
        val cn = { onAllNodesWithText("cn").fetchSemanticsNodes().size }
        val before = cn()
        // The search opens from the round button beside the type chips.
        onAllNodes(hasClickAction() and !hasText("", substring = true) and hasAnySibling(hasText(Localizer.translate("penetration.domain"), substring = true))).onLast().performClick()
        // Set and submitted through the field's semantics actions, which need no window focus.
        onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("example")) }
        onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.OnImeAction)
        waitUntil(timeoutMillis = 10_000) { cn() == before - 1 }
        shows("example.cn")
    }
}
