/*
 * Runs TapAwaitLambda once per gesture; awaitEachGesture starts a fresh instance after each tap
 * ends, whether or not it dismissed, so one handler serves every tap.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DismissKeyboardPointerHandler(
    private val target: DropTargetHolder,
    private val offset: DismissKeyboardPosition,
    private val state: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            TapAwaitLambda(target, offset, state).run { awaitTap() }
        }
    }
}
