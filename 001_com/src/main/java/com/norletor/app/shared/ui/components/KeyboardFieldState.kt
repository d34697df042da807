/*
 * Per-field focus flag and last window bounds, shared by the focus and layout callbacks.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.ui.geometry.Rect

internal class KeyboardFieldState {
    var isFocused = false
    var bounds: Rect? = null
}
