/*
 * Maps each ThemeMode to the integer nativeSet takes and forwards it, but only when the
 * native library is available.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.ui.theme.ThemeMode

/**
 * Passes the chosen appearance to the native library.
 *
 * Does nothing when [StatusItemLoader.isStatusItemAvailable] reports the native library as unavailable.
 */
object MacAppearance {
    @JvmStatic
    private external fun nativeSet(mode: Int)

    fun apply(appearance: ThemeMode) {
        if (!StatusItemLoader.isStatusItemAvailable()) return
        // runCatching drops any Throwable from the native call, so a failed call leaves the
        // appearance unchanged.
        runCatching {
            val mode = when (appearance) {
                ThemeMode.Light -> 0
                ThemeMode.Dark -> 1
                ThemeMode.System -> 2
            }
            nativeSet(mode)
        }
    }
}
