/*
 * Tracks latency measurement and profile or node selection for a tunnel app, deciding from the
 * current tunnel status and platform records which profiles may be measured or switched.
 * Measurement marks each node key with -1 and records the status it started under in two shared
 * maps, then hands the work to a coroutine. Selection methods update the active profile or node in
 * the store, then in a launched coroutine sync the router before applying the selection.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.tunnel.isIdle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
    private val latencyHistory: LatencyHistory,
    private val syncState: StateFlow<SyncState>,
) {
    private val stateVersion: MutableStateFlow<Int> = MutableStateFlow(0)

    // Latency per node key; -1 marks a node whose latency is being measured.
    private val latencies: SnapshotStateMap<String, Int> = mutableStateMapOf()

    // Tunnel status captured when a node's measurement was started.
    private val tunnelStates: SnapshotStateMap<String, TunnelSnapshot> = mutableStateMapOf()

    /**
     * Wraps a status so every key in one measurement batch points at the same captured instance.
     */
    internal class TunnelSnapshot(val status: TunnelStatus)

    /**
     * True only while some batch has been started and a non-router profile still has a node at -1.
     */
    fun isSwitchPending(): Boolean =
        tunnelStates.isNotEmpty() &&
            store.observeState().value.profiles
                .any { it.kind != "router" && it.nodes.any { n -> getLatency(it.id, n.tag) == -1 } }

    /**
     * A running tunnel in filter-direct mode also needs records, as any non-running, non-starting
     * status does.
     */
    fun isConnected(): Boolean = when (val t = platform.tunnelConfig.state.value.status) {
        TunnelStatus.Starting -> false
        is TunnelStatus.Running -> !t.isFilterDirect || platform.records != null
        else -> platform.records != null
    }

    /**
     * If any active entry is already at -1, nothing new starts, so batches never overlap.
     */
    fun measureUnmeasured(scope: CoroutineScope) {
        val entries = store.getShareEntries().filter { (profile, _) -> isActiveProfile(profile) }
        val hasMeasured = entries.any { (profile, node) -> getLatency(profile.id, node.tag) == -1 }
        if (hasMeasured) return
        startMeasurement(entries, scope)
    }

    fun measureNode(profile: Profile, node: ShareNode, scope: CoroutineScope) {
        if (getLatency(profile.id, node.tag) == -1) return
        if (!isActiveProfile(profile)) return
        startMeasurement(listOf(profile to node), scope)
    }

    /**
     * With a running, non-filter-direct tunnel only the store's active profile qualifies: if "a"
     * is active, "a" gives true and "b" false.
     */
    fun isActiveProfile(profile: Profile): Boolean =
        when (val status = platform.tunnelConfig.state.value.status) {
            is TunnelStatus.Running ->
                if (status.isFilterDirect) {
                    platform.records != null
                } else {
                    profile.id == store.activeProfile()?.id
                }
            TunnelStatus.Starting -> false
            else -> platform.records != null
        }

    private fun startMeasurement(entries: List<Pair<Profile, ShareNode>>, scope: CoroutineScope) {
        // The status is read once, so the guard and the launched work see the same value.
        val snapshot = TunnelSnapshot(platform.tunnelConfig.state.value.status)
        val running = snapshot.status as? TunnelStatus.Running
        val records = platform.records
        if (entries.isEmpty() || (running == null && records == null)) return
        val keys = entries.map { (profile, node) -> buildLatencyKey(profile.id, node.tag) }
        for (key in keys) {
            tunnelStates[key] = snapshot
            // Marked before the launch so calls arriving meanwhile already see the node as in
            // progress.
            latencies[key] = -1
        }
        scope.launch { measureLatencies(running, entries, snapshot, records) }
    }

    fun isTunnelBusy(): Boolean = !isIdle(platform.tunnelConfig.state.value)

    /**
     * Returns quietly when there is no client, active profile or router, and command failures are
     * swallowed.
     */
    private suspend fun syncRouterSelection() {
        val client = platform.routerClient ?: return
        val profile = store.activeProfile() ?: return
        val routerId = profile.router?.id ?: return
        if (!isTunnelBusy()) {
            runCatching { client.sendCommand(routerId, "select", profile.id) }
        }
    }

    fun selectMatchingProfile(query: String) {
        if (isTunnelBusy()) return
        val profile = store.findProfile(query) ?: return
        store.setActiveProfile(profile.id)
        // The router is synced before the selection is applied, both inside one launch.
        scope.launch {
            syncRouterSelection()
            applySelection()
        }
    }

    fun selectProfile(profileId: String) {
        if (isTunnelBusy()) return
        // Reselecting the active profile is a no-op.
        if (profileId == store.activeProfile()?.id) return
        store.setActiveProfile(profileId)
        scope.launch {
            syncRouterSelection()
            applySelection()
        }
    }

    fun selectNode(profile: Profile, node: ShareNode, scope: CoroutineScope) {
        // The active profile's node switches through the caller's scope even while the tunnel is
        // busy; other profiles use the class scope.
        if (profile.id == store.activeProfile()?.id) {
            switchActiveNode(node.tag, scope)
            return
        }
        if (isTunnelBusy()) return
        store.setActiveNode(profile.id, node.tag)
        this.scope.launch {
            syncRouterSelection()
            applySelection()
        }
    }

    private fun matchesStoredNode(profile: Profile, node: ShareNode): Boolean {
        val stored = store.observeState().value.profiles
            .firstOrNull { it.id == profile.id }
            ?.nodes
            ?.firstOrNull { it.tag == node.tag }
        // False when the profile or tag is absent from the stored state, or when link or gen
        // differ.
        return stored != null && stored.link == node.link && stored.gen == node.gen
    }
}
