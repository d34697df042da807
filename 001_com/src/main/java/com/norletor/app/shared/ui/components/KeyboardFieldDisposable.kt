/*
 * Releases the field's state from the holder when its DisposableEffect ends, because the field
 * left composition or the holder changed.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class KeyboardFieldDisposable(
    private val holder: DropTargetHolder,
    private val state: KeyboardFieldState,
) : DisposableEffectResult {
    override fun dispose() {
        holder.release(state)
    }
}
