/*
 * Keeps a bounded list of timestamped probe samples for each node key, loaded lazily from one JSON
 * string in key-value storage the first time it is used. Reads and appends run under historyLock.
 * A save copies the history under that lock, then encodes and writes the copy under saveLock, so
 * two saves never write at the same time. Each recorded sample raises a counter that observers can
 * watch as a flow.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.Synchronizer
import com.norletor.app.shared.platform.currentMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * Per-node probe samples, kept in memory and persisted to storage as
 * `latency-history.json`.
 */
class LatencyHistory(private val storage: KeyValueStore) {
    /** One probe sample taken at [at]; [ms] may be null. */
    @Serializable
    data class Sample(val at: Long, val ms: Int?)

    @Serializable
    private data class Store(val nodes: Map<String, List<Sample>> = emptyMap())

    private val historyLock = Synchronizer()
    private val saveLock = Synchronizer()
    /**
     * Null until the first access; after that, loadHistory returns this same map every time, so
     * every read or change of it must hold historyLock.
     */
    private var history: MutableMap<String, MutableList<Sample>>? = null

    /** Bumps whenever [appendSample] records a sample. */
    private val mutableCount = MutableStateFlow(0)
    val count: StateFlow<Int> = mutableCount

    private fun loadHistory(): MutableMap<String, MutableList<Sample>> {
        history?.let { return it }
        // Missing or unparseable stored JSON becomes null here, so the history starts empty
        // instead of failing.
        val loaded =
            storage
                .getString("latency-history.json")
                ?.let { runCatching { JsonCodec.json().decodeFromString(Store.serializer(), it) }.getOrNull() }
                ?.nodes
                ?.mapValues { it.value.toMutableList() }
                ?.toMutableMap()
        return (loaded ?: mutableMapOf()).also { history = it }
    }

    fun recentSamples(
        key: String,
        n: Int = 10,
    ): List<Sample> = historyLock.runSynchronized { latestSamples(key, n) }

    /** Records a sample for [key]; saves the history when [save] is set. */
    fun appendSample(
        key: String,
        ms: Int?,
        save: Boolean,
    ) {
        // The history lock is released before saving; persist takes that lock again only long
        // enough to copy the state.
        historyLock.runSynchronized { appendSample(key, ms) }
        if (save) scheduleSave()
    }

    /** Writes the history to storage, one save at a time. */
    fun scheduleSave() = saveLock.runSynchronized { persist() }

    private fun latestSamples(
        key: String,
        n: Int,
    ): List<Sample> = loadHistory()[key]?.takeLast(n) ?: emptyList()

    private fun appendSample(
        key: String,
        ms: Int?,
    ): Int {
        val map = loadHistory()
        map.getOrPut(key) { mutableListOf() }.run {
            add(Sample(currentMillis(), ms))
            // With 30 samples already stored, adding a 31st removes the oldest one, leaving 30.
            while (size > MAX_SAMPLES) removeAt(0) // keep the last MAX_SAMPLES
        }
        // Returns the count from before the increment, for example 5 while the flow moves to 6.
        return mutableCount.value.also { mutableCount.value = it + 1 }
    }

    /** Copies the state; persist takes the copy under the history lock and
     *  encodes it outside the lock. */
    private fun snapshot(): Store = Store(loadHistory().mapValues { it.value.toList() })

    private fun persist() {
        val state = historyLock.runSynchronized { snapshot() }
        // A failed encode or write is dropped silently, and the in-memory history is left
        // unchanged.
        runCatching {
            storage.putString(
                "latency-history.json",
                JsonCodec.json().encodeToString(Store.serializer(), state),
            )
        }
    }

    private companion object {
        const val MAX_SAMPLES = 30
    }
}
