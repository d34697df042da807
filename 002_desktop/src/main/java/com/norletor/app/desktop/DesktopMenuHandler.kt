/*
 * Adapts the Linux tray menu's three callbacks to plain actions. Open and quit forward to the
 * lambdas supplied at construction.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.sync.ConfigImporter

/**
 * Linux tray callbacks: "Open" and "Quit" run the given actions, the toggle
 * asks the store to stop its services.
 *
 * Mirrors the AWT [DesktopTrayHandler] but uses the Linux
 * [LinuxTrayController.TrayCallbacks] interfaces.
 */
class DesktopMenuHandler(
    private val onOpen: () -> Unit,
    private val store: ConfigImporter,
    private val onQuit: () -> Unit,
) : LinuxTrayController.TrayCallbacks {

    override fun onOpen() = onOpen.invoke()

    /**
     * The toggle ignores any current state. Every call goes to toggleConnection.
     */
    override fun onToggle() {
        store.toggleConnection()
    }

    override fun onQuit() = onQuit.invoke()
}
