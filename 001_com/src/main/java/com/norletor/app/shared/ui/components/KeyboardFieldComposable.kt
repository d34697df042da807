/*
 * Builds the keyboardField modifier: each field keeps its own focus flag and window bounds, and
 * while it is focused pushes them to the shared holder, releasing them on blur or disposal. The
 * dismiss handler reads holder.bounds to decide whether a tap lands inside the focused field.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

internal object KeyboardFieldComposable {
    val instance: @Composable Modifier.() -> Modifier = { keyboardFieldContent() }

    private fun registerDisposable(
        holder: DropTargetHolder,
        state: KeyboardFieldState,
        scope: DisposableEffectScope,
    ): DisposableEffectResult {
        return KeyboardFieldDisposable(holder, state)
    }

    private fun onFocusChanged(
        state: KeyboardFieldState,
        holder: DropTargetHolder,
        focusState: FocusState,
    ) {
        // The flag is set before the holder call so that a later layout pass, seeing isFocused,
        // can push bounds that were still null when focus arrived.
        state.isFocused = focusState.isFocused
        if (focusState.isFocused) {
            holder.update(state, state.bounds)
        } else {
            holder.release(state)
        }
    }

    private fun onBoundsChanged(
        state: KeyboardFieldState,
        holder: DropTargetHolder,
        coordinates: LayoutCoordinates,
    ) {
        state.bounds = coordinates.boundsInWindow()
        // Unfocused fields only cache their bounds, so only the focused field reaches the holder.
        if (state.isFocused) holder.update(state, state.bounds)
    }

    @Composable
    private fun Modifier.keyboardFieldContent(): Modifier {
        val holder = LocalKeyboardHolder.current
        val state = remember { KeyboardFieldState() }
        // Keyed on holder, so a new holder disposes the old registration and releases this state
        // there.
        DisposableEffect(holder) {
            registerDisposable(holder, state, this)
        }
        return onFocusChanged { onFocusChanged(state, holder, it) }
            .onGloballyPositioned { onBoundsChanged(state, holder, it) }
    }
}
