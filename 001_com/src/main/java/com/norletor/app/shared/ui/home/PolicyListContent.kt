/*
 * Shows policy items as a full-screen, lazily composed list with one rule table row per item.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norletor.app.shared.model.ClientBundle

@Composable
internal fun PolicyListContent(
    items: List<PolicyItem>,
    bundle: ClientBundle
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The item's list position is passed as index, and every row receives the same bundle.
        itemsIndexed(items) { index, item ->
            renderRuleTableRow(bundle = bundle, index = index, item = item)
        }
    }
}
