/*
 * Runs one policy-entry query against the store for the given drill. It passes a callback that
 * maps each raw value through the importer's platform preferences.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.PolicyDrill
import com.norletor.app.shared.model.PolicyEntries
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.store.PolicyEntryStore

import kotlinx.coroutines.CoroutineScope

internal class LoadPolicyEntries(
    val store: PolicyEntryStore,
    val drill: PolicyDrill,
    val query: PolicyEntriesQuery,
    val importer: ConfigImporter,
) {
    /**
     * The store decides when and how often the resolver callback runs.
     */
    suspend fun run(scope: CoroutineScope): PolicyEntries =
        store.queryEntries(drill, query) { rawValue ->
            importer.platform.preferences.getValue(rawValue)
        }
}
