/*
 * Polls the store's test sites each second and feeds three Compose states: departed entries, the
 * current list, and per-entry download growth. The previous poll's entries and counters live in
 * local variables, so the first pass finds no departures and zero growth.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.MutableState
import com.norletor.app.shared.kernel.KernelConnection
import com.norletor.app.shared.kernel.LocalStore
import kotlinx.coroutines.delay

/**
 * Polls [store] every second. Entries of the previous poll that are gone and match [selectedNames]
 * are kept in [subscriptions] (at most 128), and the per-entry download growth goes to [usagePairs].
 */
internal class SubscriptionStateUpdate(
    private val store: LocalStore,
    private val selectedNames: Set<String>,
    private val showUsage: Boolean,
    private val subscriptions: MutableState<List<KernelConnection>>,
    private val sites: MutableState<List<KernelConnection>>,
    private val usagePairs: MutableState<List<Pair<List<String>, Long>>>,
) {
    suspend fun runSuspend() {
        var usages: Map<String, Long> = emptyMap()
        var previous: List<KernelConnection> = emptyList()
        while (true) {
            val entries = store.getTestSites() ?: emptyList()
            // With no selected names, subscriptions and sites keep their old values.
            if (selectedNames.isNotEmpty()) {
                subscriptions.value = (
                    previous.filter { e ->
                        e.id !in entries.map { it.id }.toSet() && e.chains.any { it in selectedNames }
                    } + subscriptions.value
                    ).distinctBy { it.id }.take(128)
                sites.value = entries
            }
            previous = entries
            usagePairs.value = if (showUsage) {
                // Example: 1000 on the last poll and 1500 now gives 500; an id seen for the first
                // time gives 0; a drop to 200 is clamped to 0.
                entries.map { e ->
                    Pair(
                        e.chains,
                        (e.download - (usages[e.id] ?: e.download)).coerceAtLeast(0L),
                    )
                }
            } else {
                emptyList()
            }
            usages = entries.associate { it.id to it.download }
            delay(1_000L)
        }
    }
}
