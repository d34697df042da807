/*
 * Turns each value emitted by a flow into a page load of policy entries. The collector keeps only
 * references: the shared Compose state holders, a mutable offset array, a loader and a tab name.
 * It forwards all of them unchanged to loadPageEntries, with replace set to true.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletor.app.shared.model.PolicyEntry
import com.norletor.app.shared.model.PolicyEntryCounts
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every holder is shared with the caller by reference, so any write made through them is seen by
 * whatever reads them. The collector keeps no state of its own.
 */
internal class LoadOnEmitCollector(
    private val offsetRef: IntArray,
    private val loader: suspend (PolicyEntriesQuery) -> ConfigImporter.Result2,
    private val tab: String,
    private val entries: SnapshotStateList<PolicyEntry>,
    private val busy: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val searchText: MutableState<String>,
    private val requestCounter: MutableIntState,
    private val domainInput: MutableState<String>,
    private val sortOrder: MutableState<String>,
    private val filterType: MutableState<String>,
    private val selectedColumn: MutableState<String>,
    private val fallback: MutableState<Boolean>,
    private val counts: MutableState<PolicyEntryCounts>,
    private val missingTypes: MutableState<List<String>>,
    private val offset: MutableIntState,
) : FlowCollector<Int> {
    /**
     * The emitted Int is ignored, so every emission, even a repeat of the same value, starts one
     * more call. emit returns only after that call finishes, so the next value waits for it.
     */
    override suspend fun emit(value: Int) {
        loadPageEntries(
            offsetRef,
            loader,
            tab,
            entries,
            busy,
            refreshing,
            hasMore,
            searchText,
            requestCounter,
            domainInput,
            sortOrder,
            filterType,
            selectedColumn,
            fallback,
            counts,
            missingTypes,
            offset,
            replace = true,
        )
    }
}
