/*
 * Removes every tray icon this process added, silently ignoring failures and systems with no tray.
 */
package com.norletor.app.desktop

import java.awt.SystemTray

object TrayCleanup {
    fun removeAllTrayIcons() {
        runCatching {
            if (SystemTray.isSupported()) {
                val tray = SystemTray.getSystemTray()
                for (icon in tray.trayIcons) {
                    tray.remove(icon)
                }
            }
        }
    }
}
