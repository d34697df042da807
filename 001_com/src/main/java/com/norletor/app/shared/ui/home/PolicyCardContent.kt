/*
 * Renders policy options as a monospaced segmented control whose selection writes back into the
 * shared query state.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norletor.app.shared.ui.components.ObSegmented

@Composable
internal fun PolicyCardContent(
    options: List<Triple<String, String, Int>>,
    query: String,
    queryState: MutableState<String>
) {
    // Remembered so the same callback instance is reused on every recomposition; the highlighted
    // segment still comes from query.
    val onQueryChanged = remember { { value: String -> queryState.value = value } }
    // Each triple becomes a key-to-label pair, e.g. ("all", "All", 3) gives "All (3)".
    ObSegmented(
        options.map { (key, label, count) ->
            // Show the count next to the label only when there is one
            key to if (count > 0) "$label ($count)" else label
        },
        query,
        onQueryChanged,
    )
}
