package com.norletor.app.shared.sync

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.router.RoutePatterns
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.router.RouterService
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Syncs router profiles and the region rule sets their routers serve.
 */
class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val cacheStore: LocalSubscriptionStore,
    private val lock: Mutex,
    private val state: StateFlow<PairingState>,
) {
    /** A downloaded payload with its name and sha256. */
    internal class Payload(
        val name: String,
        val data: ByteArray,
        val mihomo: Int,
        val sha256: String,
    )

    /** Wraps a tunnel status. */
    internal class TunnelHolder(val tunnel: TunnelStatus)

    private class SyncException : Exception()

    private suspend fun importRouter(profile: Profile): ImportOutcome {
        val router = profile.router ?: return ImportOutcome.NotSyncable
        connectTunnel()
        val before = store.resolveSelections(platform.preferences.activeProfileId())
        val service = RouterCodec.create(currentLatency)
        // Refresh the router's region list and background.
        val regions = service.fetchRegions(router) ?: return ImportOutcome.Failed
        connectTunnel()
        // Rotated profiles and profiles whose nodes no longer match the regions are marked rotated.
        if (profile.rotated || NodeCheck.needsRotation(profile.nodes, regions)) {
            store.markRotated(profile.id)
            disconnectIfSelected(profile.id)
            return ImportOutcome.Rotated
        }
        var updated = false
        if (platform.syncBackend != null) {
            val sync = store.appData.value.profiles.firstOrNull {
                it.kind == "router" && it.router?.id == router.id && it.sync != null
            }?.sync
            if (sync != null) {
                val payload = service.fetchSyncPayload(router, sync.token)?.let { decryptPayload(it, sync.key) }
                val contentFilter = payload?.let {
                    runCatching {
                        JsonCodec.json.parseToJsonElement(it).jsonObject["contentFilter"] as? JsonObject
                    }.getOrNull()
                }
                updated = applyUpdate(service, router, sync, contentFilter, true)
            }
        }
        connectTunnel()
        fetchBackground(router.id, regions.background, true) { service.downloadBackground(router) }
        fetchRegionRules(service, router, regions)
        connectTunnel()
        val regionsChanged = store.applyRegions(router.id, regions)
        val after = store.resolveSelections(platform.preferences.activeProfileId())
        platform.preferences.saveSelections(store.currentSelections())
        return if (!regionsChanged && after == before && !updated) ImportOutcome.Unchanged else ImportOutcome.Updated()
    }

    /**
     * Fetches router region rules into the preferences store. Skips non-host tags, blocked
     * rules, and rules whose stored sha256 matches; rules with an empty sha256 always
     * download.
     */
    private suspend fun fetchRegionRules(service: RouterService, router: RouterInfo, regions: RouterRegions) {
        val expanded = regions.groups.flatMap { group -> group.rules.flatMap { JsonCodec.expandRule(it) } }
        val seen = HashSet<String>()
        val rules = expanded.filter { seen.add(it.tag) }
        for (rule in rules) {
            if (!RoutePatterns.hostRegex.matches(rule.tag)) continue
            if (platform.preferences.isBlocked(rule.tag)) continue
            if (rule.sha256.isNotEmpty() && platform.preferences.storedSha(rule.tag) == rule.sha256) continue
            val fresh = service.downloadFile(router, rule.tag) ?: continue
            // An empty sha256 skips the check; a mismatching digest skips this rule.
            val verified = rule.sha256.isEmpty() || CryptoHelper.sha256Hex(fresh) == rule.sha256
            if (!verified) continue
            connectTunnel()
            platform.preferences.putTagBytes(rule.tag, fresh)
        }
    }

    private fun disconnectIfSelected(profileId: String) {
        val active = store.getActiveProfile()
        if (active?.id == profileId &&
            platform.tunnelConfig.statusFlow().value.status != TunnelStatus.Stopped
        ) platform.tunnelConfig.stop()
    }
}
