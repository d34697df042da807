/*
 * Adapts StatusItem callbacks to the app's lambdas and AppStore. Each callback is posted to the
 * Swing event thread with invokeLater, so the calling thread returns at once and the actions run
 * on the UI thread in the order they were received.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.core.AppStore
import javax.swing.SwingUtilities

internal class TrayListener(
    private val open: () -> Unit,
    private val toggleWindow: () -> Unit,
    private val appStore: AppStore,
    private val quit: () -> Unit,
) : StatusItem.Listener {
    override fun onOpen() {
        SwingUtilities.invokeLater { runOpen(open) }
    }

    override fun onToggleWindow() {
        SwingUtilities.invokeLater { runToggleWindow(toggleWindow) }
    }

    override fun onToggle() {
        SwingUtilities.invokeLater { runToggle(appStore) }
    }

    override fun onQuit() {
        SwingUtilities.invokeLater { runQuit(quit) }
    }

    private fun runOpen(open: () -> Unit) {
        open()
    }

    private fun runToggleWindow(toggleWindow: () -> Unit) {
        toggleWindow()
    }

    /**
     * The toggle callback ends in appStore.shutdown().
     */
    private fun runToggle(appStore: AppStore) {
        appStore.shutdown()
    }

    private fun runQuit(quit: () -> Unit) {
        quit()
    }
}
