/*
 * The app's quit sequence, shared by the tray's quit item and the system quit handler: mark the
 * quit, stop the tunnel, take the tray icons away and end the process.
 */
package com.norletor.app.desktop

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * Sets [quitFlag] so window handlers know the app is going away, then [DesktopPlatform.release]
 * stops the tunnel (at most 15 s) and closes the helper lease; it runs on the caller's thread and
 * never returns.
 */
fun exitApp(quitFlag: AtomicBoolean, platform: DesktopPlatform) {
    quitFlag.set(true)
    platform.release()
    TrayCleanup.removeAllTrayIcons()
    exitProcess(0)
}
