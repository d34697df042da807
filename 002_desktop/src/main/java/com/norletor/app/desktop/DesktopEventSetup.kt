/*
 * Hooks the app into java.awt.Desktop reopen and quit events when the platform supports them. A
 * reopen event schedules onReopen on the Swing event thread. A quit request calls exitApp with the
 * shared quit flag and platform before letting the system quit go ahead.
 */
package com.norletor.app.desktop

import java.awt.Desktop
import java.awt.desktop.AppReopenedEvent
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitResponse
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope

internal class DesktopEventSetup(
    private val onReopen: () -> Unit,
    private val quitFlag: AtomicBoolean,
    private val platform: DesktopPlatform,
) {
    suspend fun invoke(scope: CoroutineScope) {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            // Failures to register either handler are ignored.
            runCatching {
                desktop.addAppEventListener(
                    AppReopenedListener { runOnReopen(onReopen, it) },
                )
            }
            // A separate runCatching means the quit handler is still installed even when
            // registering the reopen listener throws.
            runCatching {
                desktop.setQuitHandler { event, response ->
                    handleQuit(quitFlag, platform, event, response)
                }
            }
        }
    }

    private fun runOnUi(onReopen: () -> Unit) {
        onReopen()
    }

    private fun runOnReopen(onReopen: () -> Unit, it: AppReopenedEvent) {
        SwingUtilities.invokeLater { runOnUi(onReopen) }
    }

    private fun handleQuit(
        quitFlag: AtomicBoolean,
        platform: DesktopPlatform,
        event: QuitEvent,
        response: QuitResponse,
    ) {
        // exitApp runs first, so performQuit is reached only after it returns.
        exitApp(quitFlag, platform)
        response.performQuit()
    }
}
