/*
 * Builds the dismissKeyboard modifier: it records the node's window position after each layout and
 * installs a pointer handler that, on an outside tap, clears focus and hides the software
 * keyboard.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController

internal object DismissKeyboardComposable {
    val instance: @Composable Modifier.() -> Modifier = { dismissKeyboardContent() }

    private fun hideKeyboard(
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
    ) {
        // Focus is cleared first so the field's focus listener gets a blur and releases its state
        // from the holder.
        focusManager.clearFocus()
        keyboardController?.hide()
    }

    private fun recordPosition(
        position: DismissKeyboardPosition,
        coordinates: LayoutCoordinates,
    ) {
        position.point = coordinates.positionInWindow()
    }

    @Composable
    private fun Modifier.dismissKeyboardContent(): Modifier {
        val holder = LocalKeyboardHolder.current
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // This is keyed on both locals, so a fresh lambda is built only when one of them changes.
        val hideKeyboard = remember(focusManager, keyboardController) {
            { -> this@DismissKeyboardComposable.hideKeyboard(focusManager, keyboardController) }
        }
        // rememberUpdatedState keeps the same State object across recompositions, so the handler
        // remembered below stays put while its value follows hideKeyboard.
        val currentCallback = rememberUpdatedState(hideKeyboard)
        val state = remember { DismissKeyboardPosition() }
        val movedModifier = onGloballyPositioned { recordPosition(state, it) }
        val handler = remember(holder, state, currentCallback) {
            DismissKeyboardPointerHandler(holder, state, currentCallback)
        }
        // Keying on holder restarts the gesture loop when a different holder is provided.
        return movedModifier.pointerInput(holder, handler)
    }
}
