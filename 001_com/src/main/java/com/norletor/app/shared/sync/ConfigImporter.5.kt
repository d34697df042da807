/*
 * Starts, stops and refreshes the tunnel from the active profile's resolved selection, and answers
 * latency lookups for nodes. Manual and startup connects run on the supplied scope under syncLock
 * and hand the selection to ConnectOnStartup on the main dispatcher. A config pushed while
 * connected goes through buildHotSwapConfig, which can embed an engine swap plan so the running
 * tunnel changes in place. Latency reads check latencyMap against the tunnel status saved in
 * tunnelStates. Every lateinit field must be assigned before any method runs.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ConfigImporter {
    lateinit var router: RouteViewModel
    /**
     * Holds the tunnel status saved with each latency measurement, under the same key as
     * latencyMap. getLatency compares it with the live status.
     */
    private lateinit var tunnelStates: SnapshotStateMap<String, TunnelHolder>
    lateinit var platform: PlatformHost
    lateinit var store: AppDataStore
    lateinit var cacheStore: LocalSubscriptionStore
    /**
     * Keys come from buildLatencyKey, so the same node id under two profiles is stored twice.
     */
    lateinit var latencyMap: SnapshotStateMap<String, Int>
    lateinit var latencyHistory: LatencyHistory
    lateinit var state: StateFlow<PairingState>
    lateinit var scope: CoroutineScope

    class PayloadEntry(val name: String, val data: ByteArray, val code: Int, val tag: String)

    /** Tunnel status recorded together with a latency measurement. */
    class TunnelHolder(val tunnel: TunnelStatus)

    private class AbortException : Exception()

    /** Joins at most five items and appends a localized "and n more" suffix for the rest. */
    private fun formatNodeList(nodes: List<String>, separator: String): String {
        val head = nodes.take(5).joinToString(separator)
        return if (nodes.size > 5) {
            // With 7 nodes, the first five are joined and the suffix gets n = 2. With 5 or fewer
            // nodes, no suffix is added.
            head + Localizer.format("nodes.listMore", "n" to nodes.size - 5)
        } else {
            head
        }
    }

    /**
     * Re-pushes config only when the active profile is the given one, the tunnel is connected and
     * a selection resolves. If any check fails, it returns without a sign.
     */
    private suspend fun reconnectIfProfileMatches(profileId: String) {
        val active = store.getActiveProfile() ?: return
        if (active.id != profileId) return
        if (!isTunnelConnected(platform.tunnelConfig.state.value.status)) return
        val selection = store.resolveSelections(platform.preferences.d()) ?: return
        pushConfig(selection)
    }

    private suspend fun pushConfig(config: String) {
        val backendConfig = platform.tunnelConfig
        // JSON parsing and hashing run off the caller's dispatcher. connect receives either the
        // plain config or the config with the hot-swap plan.
        val withKey = withContext(Dispatchers.Default) { buildHotSwapConfig(config) }
        backendConfig.connect(withKey)
    }

    /**
     * On a running tunnel, attaches a hot-swap plan to the new config when the engine
     * can apply the change without a full restart; otherwise returns the config unchanged.
     */
    private fun buildHotSwapConfig(baseConfig: String): String {
        // A plan is built only for Running. Paused, Starting and other states get the plain
        // config.
        if (platform.tunnelConfig.state.value.status !is TunnelStatus.Running) return baseConfig
        val engine = getEngine() ?: return baseConfig
        val currentConfig = platform.tunnelConfig.config ?: return baseConfig
        return runCatching {
            val oldConfig = JsonCodec.json.parseToJsonElement(currentConfig).jsonObject
            val newConfig = JsonCodec.json.parseToJsonElement(baseConfig).jsonObject
            val oldMode = stringField(oldConfig, "mode")
            val newMode = stringField(newConfig, "mode")
            // Both configs must be in "full" mode for the same profileId. Otherwise the change
            // needs a full restart config.
            if (oldMode != "full" || newMode != "full" ||
                stringField(oldConfig, "profileId") != stringField(newConfig, "profileId")
            ) return baseConfig
            // JsonElement equality is structural, so any difference in "apps", order included,
            // rules out a hot swap.
            if (oldConfig["apps"] != newConfig["apps"]) return baseConfig
            val oldFull = normalizeFullConfig(oldConfig)
            val newFull = normalizeFullConfig(newConfig)
            // The plan compares normalized forms, so a missing "full", "config" or "ruleFiles"
            // counts the same as an empty one.
            val plan = engine.swapPlan(oldFull, newFull)
            if (!plan.ok) return baseConfig
            buildJsonObject {
                // "base" ties the plan to the exact text of the config now applied, through its
                // SHA-256 hex.
                put("base", CryptoHelper.sha256Hex(currentConfig.encodeToByteArray()))
                put("endpoints", JsonArray(plan.endpoints.map { JsonPrimitive(it) }))
                put("outbounds", JsonArray(plan.outbounds.map { JsonPrimitive(it) }))
                put("remove", JsonArray(plan.remove.map { JsonPrimitive(it) }))
            }.let { hotSwap -> JsonObject(newConfig + ("hotSwap" to hotSwap)).toString() }
        }.getOrDefault(baseConfig)
    }

    private fun normalizeFullConfig(config: JsonObject): JsonObject {
        // A missing or non-object "full" becomes an empty object instead of failing.
        val full = config["full"] as? JsonObject ?: JsonObject(emptyMap())
        return buildJsonObject {
            put("config", full["config"] ?: JsonObject(emptyMap()))
            put("ruleFiles", full["ruleFiles"] ?: JsonObject(emptyMap()))
        }
    }

    fun toggleConnection() {
        if (platform.tunnelConfig.state.value.isConnectionActive) {
            platform.tunnelConfig.disconnect()
        } else {
            val s = platform.tunnelConfig.state.value.status
            // When the connection is not counted as active but the tunnel is still Running, Paused
            // or Starting, the tunnel is stopped rather than started a second time.
            if (s is TunnelStatus.Running || s is TunnelStatus.Paused || s == TunnelStatus.Starting) {
                platform.tunnelConfig.disconnect()
            } else {
                startConnection(false)
            }
        }
    }

    fun autoConnect() {
        if (!store.observeState().value.connectOnStartup) return
        // Auto-connect requires status to be exactly Stopped. strict is passed as true.
        if (platform.tunnelConfig.state.value.status != TunnelStatus.Stopped) return
        startConnection(true)
    }

    private fun startConnection(strict: Boolean) {
        scope.launch {
            syncLock.withLock {
                val active = store.getActiveProfile()
                val profileState = when {
                    // A rotated profile is reported before an unpaired one, and both block
                    // connecting.
                    active?.rotated == true -> "profile.rotated"
                    active?.unpaired == true -> "profile.unpaired"
                    else -> null
                }
                if (profileState != null) {
                    NoticeManager.showError(Localizer.translate(profileState))
                } else {
                    val selection = store.resolveSelections(platform.preferences.d())
                        ?: return@launch
                    withContext(Dispatchers.Main) {
                        ConnectOnStartup(strict, this@ConfigImporter, selection).runSuspend()
                    }
                }
            }
        }
    }

    /** Builds a "profileId/nodeId" key for latency maps. */
    fun buildLatencyKey(profileId: String, nodeId: String): String = "$profileId/$nodeId"

    /** Get latency for a node. Returns null if the tunnel status has changed since measurement. */
    fun getLatency(profileId: String, nodeId: String): Int? {
        val key = buildLatencyKey(profileId, nodeId)
        val stored = tunnelStates[key]
        // Example: status saved as Running and now Paused returns null, even if latencyMap has a
        // value. A key with no saved status returns latencyMap's value directly.
        if (stored != null && stored.tunnel != platform.tunnelConfig.state.value.status) return null
        return latencyMap[key]
    }

}
