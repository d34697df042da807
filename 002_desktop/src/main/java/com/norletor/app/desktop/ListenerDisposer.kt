/*
 * Stops the Linux tray controller when the owning Compose DisposableEffect leaves composition or
 * restarts.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * A disposable result that stops the tray controller on dispose.
 *
 * @property tray tray controller to stop
 */
class ListenerDisposer(
    private val tray: LinuxTrayController,
) : DisposableEffectResult {
    override fun dispose() = tray.stop()
}
