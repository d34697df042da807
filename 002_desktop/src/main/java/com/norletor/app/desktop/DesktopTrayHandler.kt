/*
 * Forwards tray open and quit clicks to the constructor lambdas, and turns every toggle click into
 * a stopServices call on the store.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.store.AppStore

class DesktopTrayHandler(
    private val onOpen: () -> Unit,
    private val store: AppStore,
    private val onQuit: () -> Unit,
) : TrayController.TrayCallbacks {
    override fun onOpen() = onOpen.invoke()
    override fun onToggle() {
        store.stopServices()
    }
    override fun onQuit() = onQuit.invoke()
}
