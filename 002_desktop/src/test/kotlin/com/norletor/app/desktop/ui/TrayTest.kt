/*
 * Drives LinuxTrayController through two files named by environment variables: the menu text is
 * read from OPENBOX_TRAY_MENU, and commands are appended to OPENBOX_TRAY_CONTROL. The test imports
 * a router, then builds the tray over a DesktopMenuHandler wired to the importer and to a quit
 * flag. It pushes the disconnect label and waits for it in the menu file. It then sends toggle,
 * toggle and quit, checking in turn that the tunnel runs, that it stops and that the quit callback
 * fires.
 */
package com.norletor.app.desktop.ui

import com.norletor.app.desktop.DesktopMenuHandler
import com.norletor.app.desktop.LinuxTrayController
import com.norletor.app.desktop.UpdateTrayLabels
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class TrayTest {
    @TempDir
    lateinit var dir: File

    private val menu = File(System.getenv("OPENBOX_TRAY_MENU"))
    private val control = File(System.getenv("OPENBOX_TRAY_CONTROL"))

    @Test
    fun theTrayStandInConnectsDisconnectsAndQuits() = StandIns(dir).use { bed ->
        runBlocking { bed.importRouter() }
        var quit = false
        // The third argument is the quit callback. Setting the flag is how the final wait sees the
        // quit command handled.
        val tray = LinuxTrayController(DesktopMenuHandler({}, bed.importer, { quit = true }))
        // A menu left by an earlier run would pass the first wait before the stand-in follows the control file.
        menu.delete()
        assertTrue(tray.start())
        runBlocking {
            // The label update is invoked directly on this coroutine scope, so the menu file holds
            // the disconnect label before the first command is sent.
            UpdateTrayLabels(tray, "tray.disconnect", true).invoke(this)
            waitFor { menu.takeIf { it.isFile && Localizer.translate("tray.disconnect") in it.readText() } }
            control.appendText("toggle\n")
            waitFor { bed.platform.tunnelConfig.state.value.status as? TunnelStatus.Running }
            control.appendText("toggle\n")
            waitFor { bed.platform.tunnelConfig.state.value.status.takeIf { it == TunnelStatus.Stopped } }
            control.appendText("quit\n")
            waitFor { quit.takeIf { it } }
        }
        // Stopped only after the quit command has been seen.
        tray.stop()
    }
}
