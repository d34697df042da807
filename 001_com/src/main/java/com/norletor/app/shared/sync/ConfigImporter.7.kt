/*
 * Connects stored app state to the running tunnel. Changes to the active node, bundle flags or
 * region are written to the store first. When the tunnel is up, a push is then launched on a
 * coroutine to bring the live configuration in line. Latency results reach the shared map and
 * history only while the node and tunnel that started the measurement are still current, and
 * cached latencies are dropped when a node's link or generation changes. For router profiles, the
 * kernel's live selections are copied back into the store, and the stored routing rules are then
 * checked against the running config for drift.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.IpLookup
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.RoutingRulesDiff
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

/**
 * latencyMap and tunnelStates are shared with the caller and keyed by the same latency key, built
 * from a profile id and a node tag.
 */
class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
    private val router: RouteViewModel,
    private val latencyMap: SnapshotStateMap<String, Int>,
    private val latencyHistory: LatencyHistory,
    private val tunnelStates: SnapshotStateMap<String, TunnelHolder>,
) {

    class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    class TunnelHolder(val tunnel: TunnelStatus)

    /**
     * A result counts only if the holder is the very instance registered for this key (reference
     * equality, so a newer holder for the same node supersedes it), its tunnel status still equals
     * the live status, and isSameNode agrees.
     */
    private fun isNodeActive(
        profile: Profile,
        node: ShareNode,
        holder: TunnelHolder,
    ) = tunnelStates[buildLatencyKey(profile.id, node.tag)] === holder &&
        holder.tunnel == platform.tunnelConfig.stateFlow.value.status &&
        isSameNode(profile, node)

    private fun applyLatency(
        profile: Profile,
        node: ShareNode,
        latency: Int?,
        holder: TunnelHolder,
    ) {
        if (!isNodeActive(profile, node, holder)) return
        val key = buildLatencyKey(profile.id, node.tag)
        /**
         * Null, zero and negative latencies all become a failed sample: for example, -1 is stored
         * as 0 in the map and recorded as null in the history.
         */
        val value = latency?.takeIf { it > 0 }
        latencyMap[key] = value ?: 0
        latencyHistory.recordSample(key, value, false)
    }

    // Drops cached latencies of nodes whose link or generation changed.
    private fun pruneLatencies(prev: List<Profile>) {
        val oldProfiles = prev.associateBy { it.id }
        val newProfiles = store.observeState().value.profiles
        newProfiles.forEach { profile ->
            val old = oldProfiles[profile.id] ?: return@forEach
            val oldNodes = old.nodes ?: return@forEach
            val oldByTag = oldNodes.associateBy { it.tag }
            val newByTag = profile.nodes.associateBy { it.tag }
            (oldByTag.keys + newByTag.keys).forEach { tag ->
                val o = oldByTag[tag]
                val n = newByTag[tag]
                // Taking the union of tags covers added and removed nodes: a tag on one side only
                // compares a link against null, so its entry is always removed.
                if (o?.link != n?.link || o?.gen != n?.gen) {
                    latencyMap.remove(buildLatencyKey(profile.id, tag))
                }
            }
        }
    }

    private class SyncException : Exception()

    suspend fun autoLocate(): OperationResult {
        /**
         * A failed IP lookup and an IP that matches no catalog region both end in the same error
         * message.
         */
        val ip = IpLookup.lookupLocalIp()
            ?: return OperationResult.error(Localizer.translate("home.locateFailed"))
        val group = JsonCodec.matchRegion(store.getRegionCatalog(), ip)
            ?: return OperationResult.error(Localizer.translate("home.locateFailed"))
        store.setActiveProfileLocale(group.id)
        return OperationResult.success(
            Localizer.format("home.autoLocated", "name" to group.label(Localizer.getCurrentLanguage())),
        )
    }

    fun startTunnel(nodeTag: String, scope: CoroutineScope) {
        store.setActiveNode(nodeTag)
        val status = platform.tunnelConfig.stateFlow.value.status
        // The active node is stored even when the tunnel is down, and the push happens only for a
        // connected tunnel, using the status read before the launch.
        if (!isTunnelConnected(status)) return
        scope.launch { executePush { ProxyRefresher(status, nodeTag, this@ConfigImporter).runSuspend(this) } }
    }

    fun updateBundleFlag(selector: String, value: String) {
        val profile = store.getActiveProfile() ?: return
        store.setSelection(profile.id, selector, value)
        val bundle = store.getBundle(profile.id) ?: return
        val flag = bundle.flags.firstOrNull { it.selector == selector }
        val status = platform.tunnelConfig.stateFlow.value.status
        // status and flag are captured before the launch, so the applier works on the state at
        // call time; flag is null when the bundle has no flag for this selector.
        scope.launch { executePush { BundleApplier(status, selector, value, flag, this@ConfigImporter, bundle).runSuspend(this) } }
    }

    private suspend fun reconcileBundle() {
        val status = platform.tunnelConfig.stateFlow.value.status
        // Drift is checked only against a running or paused tunnel, and a missing or unparsable
        // config on either side exits without a push.
        if (status !is TunnelStatus.Running && status !is TunnelStatus.Paused) return
        val currentRaw = platform.tunnelConfig.currentConfig ?: return
        val currentJson = runCatching { JsonCodec.json.parseToJsonElement(currentRaw).jsonObject }.getOrNull() ?: return
        val stored = store.resolveSelections(platform.preferences.activeProfileId) ?: return
        val storedJson = runCatching { JsonCodec.json.parseToJsonElement(stored).jsonObject }.getOrNull() ?: return
        if (currentJson.getMode() != "full" || storedJson.getMode() != "full") return
        // When both configs route all traffic, the rules are not compared; otherwise any rule
        // difference pushes the stored config.
        if (currentJson.isAllTraffic() && storedJson.isAllTraffic()) return
        val drift = RoutingRulesDiff.hasRuleChanges(currentJson.getFullEntry(), storedJson.getFullEntry())
        if (drift) pushConfig(stored)
    }

    private suspend fun applyFailoverGroups() {
        val profile = store.getActiveProfile() ?: return
        if (profile.kind != "router") return
        val status = platform.tunnelConfig.stateFlow.value.status
        val endpoint = (status as? TunnelStatus.Running)?.endpoint ?: return
        val bundle = store.getBundle(profile.id) ?: return
        val realNodes = ProxyParser.create(endpoint).getAllValues()
        if (realNodes.isEmpty()) return
        // Selector groups whose tag matches a failover group are skipped, so only policies and the
        // remaining selectors take their live value, and a store write happens only when that
        // value differs.
        val failover = bundle.view.groups.filter { it.type == "failover" }.map { it.tag }.toSet()
        for (g in bundle.policies() + bundle.groups().filter { it.type == "selector" && it.tag !in failover }) {
            val now = realNodes[g.tag] ?: continue
            if (store.resolveSelection(profile.id, g.tag) != now) store.setSelection(profile.id, g.tag, now)
        }
        // reconcileBundle runs last, after the store already holds the kernel's selections.
        store.getFlags(profile.id).forEach { (k, v) -> platform.preferences.putFlag(k, v) }
        reconcileBundle()
    }

    fun setUseSystemDns(enabled: Boolean) { store.setIpv6(enabled); refreshTunnelState() }
    fun setAllowInsecure(enabled: Boolean) { store.setBlockQuic(enabled); refreshTunnelState() }
    fun setDirectRouting(enabled: Boolean) { store.setAllTraffic(!enabled); refreshTunnelState() }
    fun setNotify(enabled: Boolean) { store.setGoogleCnRewrite(enabled); refreshTunnelState() }

    fun setAppsMode(mode: String) {
        if (store.observeState().value.appsMode == mode) return
        store.setDnsServer(mode)
        refreshTunnelState()
    }

    fun setSelectorEnabled(selector: String, enabled: Boolean) {
        // Unlike the setters above, this one does not refresh the tunnel state.
        store.setAppSelected(selector, enabled)
    }

}
