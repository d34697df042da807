/*
 * Forwards Dock icon visibility to the native library, only when that library is available.
 */
package com.norletor.app.desktop

/**
 * Shows or hides the Dock icon through the native library.
 *
 * Does nothing when [StatusItemLoader.isStatusItemAvailable] reports the native library as unavailable.
 */
object MacDock {
    @JvmStatic
    private external fun nativeSetVisible(visible: Boolean)

    fun setVisible(visible: Boolean) {
        if (!StatusItemLoader.isStatusItemAvailable()) return
        // Any Throwable from the native call is dropped.
        runCatching { nativeSetVisible(visible) }
    }
}
