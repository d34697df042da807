/*
 * The shell's sheet and notice jobs, composed offscreen: the pair-code sheet completing a router
 * import against the router panel stand-in, and a notice that shows and goes on a tap.
 */
package com.norletor.app.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.desktop.DesktopPlatform
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeKind
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.sync.PairCodeSheet
import com.norletor.app.shared.ui.components.NoticeHost
import java.io.File
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.servers.RouterPanel
import stubs.servers.serve

@OptIn(ExperimentalTestApi::class)
class SheetsUiTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun typedPairingCodeCompletesTheRouterImport() = runComposeUiTest {
        val panel = RouterPanel(File("../stubs/data/router"), "AB12", 3600)
        // Port 0 lets the server pick a free port. The panel is then told that port, which it uses
        // in the import link it builds.
        val server = serve(0, panel::handle).also { panel.port = it.address.port }
        try {
            val importer = ConfigImporter(DesktopPlatform(dir))
            setContent { PairCodeSheet(importer) }
            var notice: Notice? = null
            // importFromText suspends until pairing ends, so it runs on its own thread while the
            // test types into the sheet. notice is written there and read by the wait.
            thread { notice = runBlocking { importer.importFromText(panel.importLink(panel.newNonce())) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(Localizer.translate("pair.title"))).fetchSemanticsNodes().isNotEmpty() }
            // A valid code submits by itself; lower case is normalized.
            onNode(hasSetTextAction()).performTextInput("ab12")
            waitUntil(timeoutMillis = 10_000) { notice != null }
            // The notice's text is passed as the failure message, so a failed import shows why.
            assertEquals(NoticeKind.Success, notice!!.kind, notice!!.text)
            assertEquals("router", importer.store.getActiveProfile()?.kind)
            // The sheet must close once the import succeeds.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(Localizer.translate("pair.title"))).fetchSemanticsNodes().isEmpty() }
        } finally {
            // Stopped in finally, so the port is released even when a wait times out.
            server.stop(0)
        }
    }

    @Test
    fun noticeShowsAndATapDismissesIt() = runComposeUiTest {
        setContent { NoticeHost() }
        // NoticeManager is shared, so a notice raised here reaches the composed NoticeHost without
        // a reference to it.
        NoticeManager.showSuccess("Saved")
        waitUntil(timeoutMillis = 2_000) { onAllNodes(hasText("Saved")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Saved")).performClick()
        // The tap must first clear the shown notice; only then is the text expected to leave the
        // tree.
        waitUntil(timeoutMillis = 2_000) { NoticeManager.shown.value == null }
        waitUntil(timeoutMillis = 2_000) { onAllNodes(hasText("Saved")).fetchSemanticsNodes().isEmpty() }
    }
}
