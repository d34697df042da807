/*
 * Adapts StatusItem callbacks to the app's lambdas and ConfigImporter. Each callback is posted to the
 * Swing event thread with invokeLater, so the calling thread returns at once and the actions run
 * on the UI thread in the order they were received.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter
import javax.swing.SwingUtilities

internal class TrayListener(
    private val open: () -> Unit,
    private val toggleWindow: () -> Unit,
    private val appStore: ConfigImporter,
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
     * The toggle callback ends in appStore.toggleConnection().
     */
    private fun runToggle(appStore: ConfigImporter) {
        appStore.toggleConnection()
    }

    private fun runQuit(quit: () -> Unit) {
        quit()
    }
}
