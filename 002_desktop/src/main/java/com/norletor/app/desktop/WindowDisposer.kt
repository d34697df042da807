/*
 * Hides the tray controller when the owning Compose DisposableEffect leaves composition or its
 * keys change.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * A disposable result that hides the tray controller on dispose.
 *
 * @property tray tray controller to hide
 */
class WindowDisposer(
    private val tray: TrayController,
) : DisposableEffectResult {
    override fun dispose() = tray.hide()
}
