/*
 * Drives latency probes for proxy groups, members and view subscriptions, and gates settings
 * writes and node refreshes on the store's availability. Each subscribe helper turns its request
 * into string keys and test targets, then calls startSubscriptions. That function marks the keys
 * in the shared inFlight list, launches the probes on the given scope and writes the results into
 * the shared cache map. A key stays in inFlight until its whole batch ends, so any overlapping
 * request is dropped rather than queued.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.kernel.KernelProxy
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.BundleSettingsReader
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.theme.StatusColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Reads the availability once, so the when over its result sees one consistent value.
 */
private fun readState(state: MutableState<LocalSubscriptionStore.Availability?>): LocalSubscriptionStore.Availability? =
    state.value

/**
 * Returns what settingsStore.saveValue returns for key and value, passing the state through
 * readAppData as the third argument.
 */
private fun resolveValue(importer: ConfigImporter, key: String, state: State<String>, value: String): String =
    importer.settingsStore.saveValue(key, value, readAppData(state))

private fun assignValue(state: MutableState<String>, value: String) =
    writeText(state, value)

private fun writeState(
    state: MutableState<LocalSubscriptionStore.Availability?>,
    availability: LocalSubscriptionStore.Availability
) {
    state.value = availability
}

private val defaultIconColor = StatusColors.colorLow

private val defaultTimeout = StatusColors.colorHigh

/**
 * Runs one probe batch for keys. It does nothing when there is no running status or endpoint, or
 * when targets is empty.
 */
private fun startSubscriptions(
    status: TunnelStatus.Running?,
    inFlight: SnapshotStateList<String>,
    scope: CoroutineScope,
    proxyState: ProxyState,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    keys: List<String>,
    targets: List<TestTarget>,
    extra: List<String>
) {
    val endpoint = status?.endpoint ?: return
    // All-or-nothing check: with keys [a, b] and b already in flight, the whole batch is skipped,
    // including a.
    if (targets.isEmpty() || keys.any { it in inFlight }) return
    // Keys are marked before launching, so a call made while the coroutine is still starting
    // already sees them as busy.
    inFlight += keys
    scope.launch {
        try {
            // One parser store per batch, shared by every latency check and by the group counts
            // below.
            val store = ProxyParser.create(endpoint)
            // distinct() keeps repeated targets from being checked twice. Every check runs
            // concurrently with the shared semaphore, and awaitAll waits for all of them before
            // the extra tags are counted.
            targets.distinct()
                .map { target ->
                    async {
                        SubscriptionLatencyCheck(
                            semaphore = semaphore,
                            store = store,
                            tag = target.tag,
                            name = target.url,
                            bundle = bundle,
                            retries = target.expected,
                            cache = cache
                        ).runSuspend(this)
                    }
                }
                .awaitAll()
            // Then probe each extra table tag in turn.
            for (tableTag in extra.distinct()) {
                // Each extra tag is counted with its own test URL and expected status, using the
                // timeout from the bundle's test settings.
                store.countByGroup(
                    tableTag,
                    proxyState.testUrl(tableTag),
                    BundleSettingsReader.resolveTestSettings(bundle).timeoutMs,
                    false,
                    expectedStatus = proxyState.expectStatus(tableTag)
                )
            }
            // The cache is filled only after every check and count succeeds. An exception skips
            // this step but still reaches finally.
            cache.putAll(store.getAllEntries())
        } finally {
            // Runs on success, failure or cancellation, so keys are never left marked as in
            // flight.
            inFlight -= keys.toSet()
        }
    }
}

/** Subscribes the keys that are not already in flight. */
private fun subscribeNew(
    proxyState: ProxyState,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    keys: List<String>
) {
    // Unlike startSubscriptions, busy keys are filtered out one by one, so the remaining keys
    // still run.
    val newKeys = keys.filterNot { it in inFlight }
    if (newKeys.isEmpty()) return
    // resolveTargets supplies both the targets to check and the reselect tags, which are counted
    // afterwards as extra tags.
    val resolved = proxyState.resolveTargets(newKeys)
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, newKeys, resolved.targets, resolved.reselect)
}

/** Probes a single key. */
private fun subscribeOne(
    proxyState: ProxyState,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    key: String
) {
    subscribeNew(proxyState, inFlight, status, scope, bundle, cache, semaphore, listOf(key))
}

/** Probes one member under a section. */
private fun subscribeNode(
    proxyState: ProxyState,
    inFlight: SnapshotStateList<String>,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    section: String,
    member: String
) {
    // A member that does not resolve is ignored.
    val leaf = proxyState.resolveLeaf(member) ?: return
    // A group member is probed under its own tag key, so it shares in-flight tracking with a
    // direct probe of that group.
    if (leaf.isGroup()) {
        subscribeOne(proxyState, inFlight, status, scope, bundle, cache, semaphore, leaf.tag)
        return
    }
    // A plain member uses the composite key "m:section:member", so the same member under two
    // sections is tracked separately. It is tested with the section's URL and expected status.
    startSubscriptions(
        status, inFlight, scope, proxyState, bundle, cache,
        semaphore,
        listOf("m:$section:$member"),
        proxyState.expandEndpoints(leaf.tag, proxyState.testUrl(section), proxyState.expectStatus(section)),
        emptyList()
    )
}

/**
 * Probes the endpoints expanded from several seed tags under the single key, all using the test
 * URL and expected status of tag.
 */
private fun subscribeChildren(
    proxyState: ProxyState,
    status: TunnelStatus.Running?,
    inFlight: SnapshotStateList<String>,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    key: String,
    tag: String,
    seeds: List<String>
) {
    val url = proxyState.testUrl(tag)
    val targets = seeds.flatMap { seed ->
        proxyState.expandEndpoints(seed, url, proxyState.expectStatus(tag))
    }
    // The key itself is tracked as in flight while its children are probed.
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, listOf(key), targets, emptyList())
}

/** Subscribes every view subscription that is not already in flight. */
private fun subscribeViews(
    list: List<ViewSubscription>,
    inFlight: SnapshotStateList<String>,
    proxyState: ProxyState,
    status: TunnelStatus.Running?,
    scope: CoroutineScope,
    bundle: com.norletor.app.shared.model.ClientBundle,
    cache: SnapshotStateMap<String, KernelProxy>,
    semaphore: kotlinx.coroutines.sync.Semaphore
) {
    // Subscriptions already in flight drop out one by one; their keys take the form "sub:id".
    val enabled = list.filterNot { "sub:${it.id}" in inFlight }
    val keys = enabled.map { "sub:${it.id}" }
    // Targets use each subscription's own test URL, and no expected status is passed here.
    val targets = enabled.flatMap { sub ->
        sub.nodes.flatMap { tag ->
            proxyState.expandEndpoints(tag, proxyState.testUrl("sub:${sub.id}"))
        }
    }
    // If every subscription is busy or none has nodes, targets is empty and nothing starts.
    startSubscriptions(status, inFlight, scope, proxyState, bundle, cache, semaphore, keys, targets, emptyList())
}

private fun refreshViews(
    scope: CoroutineScope,
    state: MutableState<LocalSubscriptionStore.Availability?>,
    importer: ConfigImporter,
    name: String,
    subscriptions: List<ViewSubscription>
) {
    // Ready launches a refresh of the given subscription ids and shows its result as a notice.
    // Unavailable shows the reason instead.
    when (val s = readState(state)) {
        LocalSubscriptionStore.Availability.Ready -> scope.launch {
            val telemetryResult = importer.refreshNodes(name, subscriptions.map { it.id })
            NoticeManager.show(telemetryResult)
        }
        is LocalSubscriptionStore.Availability.Unavailable -> NoticeManager.showError(s.reason)
        // A null availability does nothing and shows no notice.
        null -> {}
    }
}

private fun onValueChanged(
    scope: CoroutineScope,
    state: MutableState<LocalSubscriptionStore.Availability?>,
    importer: ConfigImporter,
    key: String,
    value: String
) {
    when (val s = readState(state)) {
        // The save runs in a coroutine so the caller does not wait for it.
        LocalSubscriptionStore.Availability.Ready -> scope.launch { importer.saveSettingsNonBlocking(key, value) }
        is LocalSubscriptionStore.Availability.Unavailable -> NoticeManager.showError(s.reason)
        null -> {}
    }
}

/** Updates the stored selection of a group and persists it when it changed. */
private fun updateSelection(
    map: SnapshotStateMap<String, Map<String, String>>,
    proxyState: ProxyState,
    importer: ConfigImporter,
    group: String,
    selected: String,
    mapKey: String?
) {
    // The map entry is rewritten only when mapKey is given; the persistence step below runs either
    // way.
    if (mapKey != null) {
        val current = (map[mapKey] ?: emptyMap()).toMutableMap()
        // Clears every tag reachable from the group first, so choices left over from the old
        // selection do not remain.
        proxyState.reachableTags(group).forEach { current.remove(it) }
        val members = proxyState.membersOf(group)
        // The group keeps an entry only when selected is one of its members and is selector-like;
        // otherwise the entry is removed.
        if (selected in members && proxyState.isSelectorLike(selected)) current[group] = selected else current.remove(group)
        // Storing a fresh map under the key records the change in the SnapshotStateMap.
        map[mapKey] = current
    }
    // Persistence is skipped when selected already equals the group's current child.
    if (selected != proxyState.selectedChild(group)) importer.persistSelection(group, selected)
}

private fun resetValue(state: MutableState<String>, value: String) =
    writeLabel(state, value)
