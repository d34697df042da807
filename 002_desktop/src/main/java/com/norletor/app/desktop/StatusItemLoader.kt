/*
 * Loads the macOS native library behind StatusItem, MacWifi, Privileged, MacAppearance and MacDock
 * once, on first use, and reports whether it is there. On Windows and Linux nothing is loaded and
 * every caller takes its no-native branch.
 */
package com.norletor.app.desktop

/** Gate for the JNI bridges: true only on macOS once the native library has loaded. */
object StatusItemLoader {
    /** Tried once; a missing library or any load error counts as unavailable. */
    private val available: Boolean by lazy {
        DesktopPaths.getIsMac() && runCatching { System.loadLibrary("openbox-native") }.isSuccess
    }

    fun isStatusItemAvailable(): Boolean = available
}
