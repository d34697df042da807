/*
 * Pointer input handler that runs tap detection but does nothing on a tap, so taps are recognised
 * without any action.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object NoopTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onTap = {},
    )
}
