/*
 * Maps each AppearanceMode to the integer nativeSet takes and forwards it, but only when the
 * native library is available.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.ui.theme.AppearanceMode

/**
 * Passes the chosen appearance to the native library.
 *
 * Does nothing when [StatusItemLoader.isStatusItemAvailable] reports the native library as unavailable.
 */
object MacAppearance {
    @JvmStatic
    private external fun nativeSet(mode: Int)

    fun apply(appearance: AppearanceMode) {
        if (!StatusItemLoader.isStatusItemAvailable()) return
        // runCatching drops any Throwable from the native call, so a failed call leaves the
        // appearance unchanged.
        runCatching {
            val mode = when (appearance) {
                AppearanceMode.LIGHT -> 0
                AppearanceMode.DARK -> 1
                AppearanceMode.SYSTEM -> 2
            }
            nativeSet(mode)
        }
    }
}
