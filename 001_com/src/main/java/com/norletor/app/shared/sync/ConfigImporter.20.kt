/*
 * Holds the state and result types for an import flow: a coroutine mutex, a local subscription
 * store, an observable map of tunnel statuses keyed by string, and a nullable flow for the current
 * sync state. Sealed interfaces model each step's result, from page fetches, decoding and tag
 * checks to a whole import run.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.model.PolicyEntries
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class ConfigImporter {
    private val mutex = Mutex()

    private val cacheStore = LocalSubscriptionStore()

    /**
     * Compose snapshot map, so composables that read it recompose when entries change.
     */
    private val tunnelStates: SnapshotStateMap<String, TunnelHolder> = mutableStateMapOf()

    /**
     * Starts as null, and collectors see null until a SyncState is assigned.
     */
    private val syncState = MutableStateFlow<SyncState?>(null)

    sealed interface PolicyPageResult {
        data class Failed(val message: String) : PolicyPageResult

        data class Ok(val page: PolicyEntries) : PolicyPageResult
    }

    private sealed interface DecodeResult {
        data class Failed(val notice: ImportNotice) : DecodeResult

        data class Ok(val plain: String) : DecodeResult
    }

    /**
     * The fields are fixed, but result can be completed once and loading can change.
     */
    class SyncState(val key: String, val error: String?, val done: Boolean, val result: CompletableDeferred<String>) {
        val loading = MutableStateFlow(false)
    }

    private sealed interface TagCheck {
        data class Failed(val tag: String) : TagCheck

        data class NeedsAppUpdate(val tag: String) : TagCheck
    }

    /**
     * Plain class, so equality compares references, not the ByteArray contents.
     */
    private class Payload(val name: String, val bytes: ByteArray, val code: Int, val tag: String)

    private class TunnelHolder(val status: TunnelStatus)

    private class ImportAbortedException : Exception()

    // Result of a single import run.
    private sealed interface ImportOutcome {
        data class Updated(val notice: String? = null) : ImportOutcome

        data object Failed : ImportOutcome

        data object AppTooOld : ImportOutcome

        data class NeedsAppUpdate(val tag: String) : ImportOutcome

        data object NotSyncable : ImportOutcome

        data object Rotated : ImportOutcome

        data object Unpaired : ImportOutcome

        data object Disabled : ImportOutcome

        data object Unchanged : ImportOutcome
    }
}
