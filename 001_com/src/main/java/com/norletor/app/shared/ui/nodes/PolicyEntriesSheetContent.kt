/*
 * Renders key, label and count triples as a segmented selector, adding positive counts to the
 * label, so label All with count 3 shows All (3). Picking a segment stores its key in searchText.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletor.app.shared.ui.components.ObSegmented

@Composable
internal fun SheetContent(
    items: List<Triple<String, String, Int>>,
    query: String,
    searchText: MutableState<String>,
) {
    val display = items.map { (k, label, c) ->
        k to if (c > 0) "$label ($c)" else label
    }
    ObSegmented(
        tabs = display,
        selected = query,
        onSelect = { searchText.value = it },
    )
}
