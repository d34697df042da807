/*
 * Wraps a tap callback as a pointer input handler: detectTapGestures runs in the pointer scope and
 * calls onTap once for each tap.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapHandler(
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onTap = { onTap() },
    )
}
