/*
 * Lets composables declared deep in a tree render their content in a shared host elsewhere. While
 * it is in composition, Overlay adds a slot to the provided state's item list, and it removes the
 * slot on disposal. OverlayHost draws those slots in list order. Each slot re-provides the
 * composition locals of its declaring site and always calls the latest content lambda.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** CompositionLocal for providing overlay state to descendants; null when none is provided. */
val LocalOverlayState = staticCompositionLocalOf<StatusItemsState?> {
    null
}

/**
 * Registers content to be rendered in an overlay position.
 *
 * The content keeps the composition locals of the place where it is declared.
 * Without a provided overlay state the content is rendered in place.
 *
 * @param content The composable content to render in the overlay.
 */
@Composable
fun Overlay(content: @Composable () -> Unit) {
    val state = LocalOverlayState.current
    if (state == null) {
        content()
        return
    }
    // The slot is remembered once, so rememberUpdatedState lets it read the newest content and
    // locals on every recomposition without being rebuilt.
    val currentContent by rememberUpdatedState(content)
    val parentCompositionContext = rememberUpdatedState(currentCompositionLocalContext)
    val entry = remember {
        ComposableSlot {
            CompositionLocalProvider(parentCompositionContext.value) {
                currentContent()
            }
        }
    }

    // Keyed on state and entry, so the slot re-registers if a different state is provided. The
    // dispose step removes it so the host stops drawing it.
    DisposableEffect(state, entry) {
        state.items.add(entry)
        onDispose { state.items.remove(entry) }
    }
}

/**
 * Host composable that renders the registered overlay content.
 *
 * @param state The overlay state to render.
 */
@Composable
fun OverlayHost(state: StatusItemsState) {
    // key(entry) keeps each slot's composition attached to its entry when earlier entries are
    // removed.
    state.items.forEach { entry ->
        key(entry) { entry.content() }
    }
}
