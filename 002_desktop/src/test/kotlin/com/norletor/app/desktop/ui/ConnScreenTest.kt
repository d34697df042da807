/*
 * Offscreen tests of the Conn tab against a running tunnel of the stand-ins: the connections the
 * kernel's proxy port carries, the kernel log, the route cards and the not-running item.
 */
package com.norletor.app.desktop.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.conn.ConnScreen
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * Drives ConnScreen offscreen with Compose UI tests, each on a StandIns bed built on a JUnit temp
 * folder and closed by use. Most tests start the tunnel through the bed, open the connections,
 * logs or route tab by its localized label, and type into the tab's search field through search.
 * waitForText then polls until the expected text appears. The connection test opens a real HTTP
 * CONNECT through the kernel's proxy port, and the route tests probe a local server from
 * webServer.
 */
@OptIn(ExperimentalTestApi::class)
class ConnScreenTest {
    @TempDir
    lateinit var dir: File

    /** Waits until some node shows [text] (a part of it). */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the band's collapsed search field and types [query] into it. */
    private fun ComposeUiTest.search(query: String) {
        // With no text field on screen the search is collapsed. Its opener is taken to be the
        // first clickable node with neither text nor content description, so another unlabeled
        // button placed before it would take the click.
        if (onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) {
            onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).onFirst().performClick()
            waitUntil { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        }
        // Clearing first makes each call replace the query; search("") leaves the field empty,
        // which removes the filter.
        onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(query)
    }

    @Test
    fun listsSearchesAndDropsTheConnectionsOfTheProxyPort() = StandIns(dir).use { bed ->
        val port = runBlocking { bed.startTunnel() }.endpoint!!.port
        val target = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The target closes its end once the kernel passes on the client's close, so the kernel drops the connection.
        thread(isDaemon = true) { runCatching { target.accept().use { it.getInputStream().read() } } }
        val client = Socket("127.0.0.1", port)
        // The proxy answers a CONNECT with a status line containing 200 once the tunnel to the
        // target is open.
        client.getOutputStream().write("CONNECT localhost:${target.localPort} HTTP/1.1\r\n\r\n".encodeToByteArray())
        assertTrue(client.getInputStream().bufferedReader().readLine().contains("200"))
        runComposeUiTest {
            showScreen { ConnScreen(bed.importer) }
            waitForText("127.0.0.1:${target.localPort}")
            // "local" still matches this connection, so the row stays.
            search("local")
            waitForText("127.0.0.1:${target.localPort}")
            search("no-such-host")
            waitForText(Localizer.translate("conn.noMatch"))
            // The filter is cleared first, so the empty-list text can only come from the
            // connection itself ending.
            search("")
            client.close()
            waitForText(Localizer.translate("conn.empty"))
        }
        target.close()
    }

    @Test
    fun listsAndSearchesTheKernelLog() = StandIns(dir).use { bed ->
        runBlocking { bed.startTunnel() }
        runComposeUiTest {
            showScreen { ConnScreen(bed.importer) }
            // The log lines live on their own tab, reached through its localized label.
            onNodeWithText(Localizer.translate("conn.tab.logs")).performClick()
            waitForText("kernel started")
            search("kernel started")
            waitForText("kernel started")
            search("no-such-line")
            waitForText(Localizer.translate("conn.noMatch"))
        }
    }

    @Test
    fun aTargetGivesThePredictedThenTheActualRoute() = StandIns(dir).use { bed ->
        val web = webServer()
        runBlocking { bed.startTunnel() }
        runComposeUiTest {
            showScreen { ConnScreen(bed.importer) }
            onNodeWithText(Localizer.translate("conn.tab.route")).performClick()
            search("http://127.0.0.1:${web.address.port}/")
            // The IME action submits the typed target, which starts both a prediction and a real
            // probe.
            onAllNodes(hasSetTextAction()).onFirst().performImeAction()
            waitForText(Localizer.translate("route.pillPredicted"))
            waitForText("HTTP 200")
        }
        web.stop(0)
    }

    @Test
    fun aQuickSiteFillsTheTarget() {
        val web = webServer()
        val url = "http://127.0.0.1:${web.address.port}/"
        // The router built by routerWithSite carries a quick site for url, and the bed is built on
        // it.
        StandIns(dir, routerWithSite(dir, url)).use { bed ->
            runBlocking { bed.startTunnel() }
            runComposeUiTest {
                showScreen { ConnScreen(bed.importer) }
                onNodeWithText(Localizer.translate("conn.tab.route")).performClick()
                waitUntil { onAllNodesWithContentDescription("Local").fetchSemanticsNodes().isNotEmpty() }
                // Tapping the quick site labeled Local fills the target and runs it.
                onNodeWithContentDescription("Local").performClick()
                waitForText("HTTP 200")
                // The prediction still running would write its rule sets into the folder after the test.
                waitForText(Localizer.translate("route.pillPredicted"))
                search(url.dropLast(1))
                // The field holds exactly the retyped target, without the trailing slash.
                onAllNodes(hasSetTextAction()).onFirst().assertTextEquals(url.dropLast(1))
            }
        }
        web.stop(0)
    }

    @Test
    fun theMethodPickerProbesAgain() = StandIns(dir).use { bed ->
        val web = webServer()
        runBlocking { bed.startTunnel() }
        runComposeUiTest {
            showScreen { ConnScreen(bed.importer) }
            onNodeWithText(Localizer.translate("conn.tab.route")).performClick()
            search("http://127.0.0.1:${web.address.port}/")
            onAllNodes(hasSetTextAction()).onFirst().performImeAction()
            waitForText("HTTP 200")
            // The prediction may come after the probe and push the card, with the picker, down.
            waitForText(Localizer.translate("route.pillPredicted"))
            onNodeWithText("GET").performClick()
            // Switching the method from GET to TCP probes the same target again and shows the TCP
            // result.
            onNodeWithText("TCP").performClick()
            waitForText(Localizer.translate("route.resultTcp"))
        }
        web.stop(0)
    }

    @Test
    fun aStoppedTunnelShowsTheNotRunningItem() = StandIns(dir).use { bed ->
        runComposeUiTest {
            // No startTunnel here, so the tab can only show the not-running item.
            showScreen { ConnScreen(bed.importer) }
            waitForText(Localizer.translate("conn.notRunning"))
        }
    }
}
