/*
 * Renders the policy entries as a lazy, scrolling list whose position lives in the given
 * LazyListState, with one row per entry and its index. While the refreshing flag is true, it adds
 * a centered loading line after the last row.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.PolicyEntry
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

@Composable
internal fun ListContent(
    listState: LazyListState,
    colors: WfColors,
    entries: SnapshotStateList<PolicyEntry>,
    refreshingState: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
    ) {
        // Because entries is a SnapshotStateList, adding or removing entries recomposes the list.
        // No key is given, so rows are identified by position and each index is the entry's place
        // in the current list.
        itemsIndexed(entries) { index, entry ->
            EntryRow(index, entry)
        }
        // Loading hint below the list while entries are being refreshed
        if (refreshingState.value) {
            item {
                Text(
                    text = Localizer.translate("penetration.loading"),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    color = colors.secondaryText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
