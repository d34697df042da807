/*
 * Waits for one gesture on the Initial pass, before children can consume it, and dismisses the
 * keyboard when a press outside the focused field's window bounds is released or dragged past
 * touch slop.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class TapAwaitLambda(
    private val target: DropTargetHolder,
    private val offset: DismissKeyboardPosition,
    private val state: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.awaitTap() {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val bounds = target.bounds ?: return
        // down.position is local to this node, so adding the node's window position makes it
        // comparable with the field's boundsInWindow.
        val rootPosition = down.position + offset.point
        if (bounds.contains(rootPosition)) return

        val touchSlop = viewConfiguration.touchSlop
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val samePointer = event.changes.firstOrNull { it.id == down.id } ?: return
            // Keep waiting while the pointer is held within the touch slop; a release or a drag dismisses.
            if (samePointer.pressed &&
                !((samePointer.position - down.position).getDistance() > touchSlop)
            ) {
                continue
            }
            // This is checked again because the field may have lost focus while the pointer was
            // down.
            if (target.bounds != null) {
                state.value.invoke()
            }
            return
        }
    }
}
