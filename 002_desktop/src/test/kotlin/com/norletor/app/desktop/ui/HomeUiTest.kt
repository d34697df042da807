/*
 * The shell and the Home jobs through OpenBoxApp, composed offscreen over the importer and
 * DesktopPlatform of the UI test bed: switching tabs, connecting and disconnecting from the ring,
 * switching between the router and share profiles, the speed test over the nodes and
 * auto-locate. The router panel, helper daemon (with its kernel), engine and IP lookup stand-ins
 * answer on this machine.
 */
package com.norletor.app.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.sync.OpenBoxApp
import com.norletor.app.shared.tunnel.TunnelStatus
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.servers.startIpLookup

@OptIn(ExperimentalTestApi::class)
class HomeUiTest {
    @TempDir lateinit var dir: File

    /**
     * Matches nodes by the translated text of a string key, so the tests keep working in whatever
     * language Localizer is set to.
     */
    private fun ComposeUiTest.text(key: String) = hasText(Localizer.translate(key))

    /**
     * Gives a yes or no that can be polled inside waitUntil. A single-node assertion cannot do
     * this while the text is still absent.
     */
    private fun ComposeUiTest.shows(key: String) = onAllNodes(text(key)).fetchSemanticsNodes().isNotEmpty()

    /** Imports the panel's share links, answering each PIN prompt, and syncs the node profile. */
    private fun StandIns.importNodes(vararg names: String) = runBlocking {
        // The import runs as a child coroutine so that the loop below can answer the PIN prompt
        // while importFromText is still suspended. The share links are looked up by node name with
        // getValue, so a name the panel does not list ends the test with an exception.
        val import = async { importer.importFromText(names.joinToString(" ") { panel.shareLinks().getValue(it) }) }
        while (!import.isCompleted) {
            // The PIN is sent whenever an import status exists and it is not loading. The loop can
            // send it more than once before the import finishes.
            if (importer.importStatus.value?.loading?.value == false) importer.completePairing("AB12")
            kotlinx.coroutines.delay(50)
        }
        assertEquals(NoticeKind.Success, import.await().kind)
        // The active profile is synced by its id. The !! fails the test if the import left no
        // active profile.
        importer.syncProfile(importer.store.getActiveProfile()!!.id)
    }

    @Test
    fun shellSwitchesBetweenTabs() = runComposeUiTest {
        StandIns(dir).use { s ->
            setContent { OpenBoxApp(s.importer) }
            // With nothing imported, Home shows the no-profile hint. On the Settings tab the wait
            // needs that hint gone and the Wi-Fi pause row present, so a screen that stacks both
            // tabs would not pass.
            waitUntil(timeoutMillis = 5_000) { shows("ring.noProfileHint") }
            onNode(text("nav.settings")).performClick()
            waitUntil(timeoutMillis = 5_000) { !shows("ring.noProfileHint") && shows("wifi.pause") }
            onNode(text("nav.home")).performClick()
            waitUntil(timeoutMillis = 5_000) { shows("ring.noProfileHint") }
        }
    }

    @Test
    fun ringConnectsAndDisconnectsTheTunnel() = runComposeUiTest {
        StandIns(dir).use { s ->
            runBlocking { s.importRouter() }
            // The tunnel is taken from the same DesktopPlatform the importer wraps, so the waits
            // observe the state that the ring's clicks change.
            val tunnel = s.platform.tunnelConfig
            setContent { OpenBoxApp(s.importer) }
            waitUntil(timeoutMillis = 5_000) { shows("ring.tapToConnect") }
            onNode(text("ring.disconnected")).performClick()
            // Both conditions must hold in the same check: the tunnel status and the ring's label.
            // A label that changes without the tunnel, or the other way round, keeps the wait
            // going.
            waitUntil(timeoutMillis = 20_000) { tunnel.state.value.status is TunnelStatus.Running && shows("ring.connected") }
            onNode(text("ring.connected")).performClick()
            waitUntil(timeoutMillis = 20_000) { tunnel.state.value.status is TunnelStatus.Stopped && shows("ring.disconnected") }
        }
    }

    @Test
    fun modeSwitchActivatesTheProfileOfItsKind() = runComposeUiTest {
        StandIns(dir).use { s ->
            runBlocking { s.importRouter() }
            s.importNodes("Node A")
            val store = s.importer.store
            // Reads the store's current state on each call, so the waits below see the profile
            // chosen by the mode buttons.
            fun activeKind() = store.getActiveProfile(store.state.value)?.kind
            // The node share, imported after the router, is the active one before any UI runs.
            assertEquals("share", activeKind())
            setContent { OpenBoxApp(s.importer) }
            waitUntil(timeoutMillis = 5_000) { shows("home.profile") }
            onNode(text("mode.local")).performClick()
            waitUntil(timeoutMillis = 5_000) { activeKind() == "router" }
            onNode(text("mode.share")).performClick()
            waitUntil(timeoutMillis = 5_000) { activeKind() == "share" }
        }
    }

    @Test
    fun speedTestMeasuresTheNodes() = runComposeUiTest {
        // Node A's server port answers; the other two nodes' ports are closed (on free ports, not the sample's, which start-app serves).
        val open = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The two extra ports come from sockets that are closed at once by use. They are free but
        // have no listener, so only the first port, held by open, accepts connections.
        val ports = listOf(open.localPort) + List(2) { ServerSocket(0).use { it.localPort } }
        // routerOnPorts rewrites the sample nodes' ports 20001, 20002 and 20003 to these three
        // ports in order, so only Node A gets the listening port.
        StandIns(dir, routerOnPorts(dir, ports)).use { s ->
            s.importNodes("Node A", "Node B", "Node C")
            val profile = s.importer.store.getActiveProfile()!!
            s.importer.toggleConnection()
            waitUntil(timeoutMillis = 20_000) { s.platform.tunnelConfig.state.value.status is TunnelStatus.Running }
            setContent { OpenBoxApp(s.importer) }
            // open stays bound only until the latency wait ends, which covers the speed test.
            open.use {
                waitUntil(timeoutMillis = 5_000) { shows("nodes.test") }
                onNode(text("nodes.test")).performClick()
                waitUntil(timeoutMillis = 20_000) {
                    // Waits until every node has a measured result, meaning neither null nor -1.
                    profile.nodes.all { node -> s.importer.getLatency(profile.id, node.tag).let { it != null && it != -1 } }
                }
            }
            // Pairs, for each node, whether its link holds the open port with whether its latency
            // is above zero. Sorting by the first value puts the single true entry first, so the
            // check does not depend on the order in which the profile lists its nodes.
            val reached = profile.nodes.map { node -> node.link.contains(":${ports[0]}") to (s.importer.getLatency(profile.id, node.tag)!! > 0) }
            assertEquals(listOf(true to true, false to false, false to false), reached.sortedByDescending { it.first })
        }
    }

    @Test
    fun autoLocateFillsTheRegion() = runComposeUiTest {
        val port = ServerSocket(0).use { it.localPort }
        startIpLookup(arrayOf("--ip", "203.0.113.7", "--country", "NL", "--port", "$port"))
        // Set before StandIns builds the importer, and pointed at the lookup just started.
        System.setProperty("openbox.ipLookup", "http://127.0.0.1:$port")
        StandIns(dir).use { s ->
            s.importNodes("Node A")
            val store = s.importer.store
            // The router recommends "cn"; an address in NL falls in "global".
            assertEquals("cn", store.getRegionGroup(store.state.value).id)
            setContent { OpenBoxApp(s.importer) }
            waitUntil(timeoutMillis = 5_000) { shows("home.autoLocate") }
            onNode(text("home.autoLocate")).performClick()
            waitUntil(timeoutMillis = 10_000) { store.state.value.regionGroupId == "global" }
            // The expected notice is built from the global group's label in the current language.
            // The wait therefore compares the exact success notice, not just its kind.
            val global = store.getRegionGroup(store.state.value).label(Localizer.getCurrentLanguage())
            waitUntil(timeoutMillis = 5_000) { NoticeManager.shown.value?.notice == Notice.success(Localizer.format("home.autoLocated", "name" to global)) }
        }
    }
}
