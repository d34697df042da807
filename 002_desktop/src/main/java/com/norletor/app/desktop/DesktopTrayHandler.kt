/*
 * Forwards tray open and quit clicks to the constructor lambdas, and turns every toggle click into
 * a toggleConnection call on the importer.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter

class DesktopTrayHandler(
    private val onOpen: () -> Unit,
    private val store: ConfigImporter,
    private val onQuit: () -> Unit,
) : TrayController.TrayCallbacks {
    override fun onOpen() = onOpen.invoke()
    override fun onToggle() {
        store.toggleConnection()
    }
    override fun onQuit() = onQuit.invoke()
}
