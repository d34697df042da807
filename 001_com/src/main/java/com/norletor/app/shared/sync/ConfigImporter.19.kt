/*
 * Pulls a router's settings bundle for one profile, decodes it and saves it to the local store
 * only when it differs from what is already stored. syncProfile drives the whole path: read the
 * pairing state, parse the bundle with the sync key, sync the content filter and background,
 * re-read the profile, compare, check rule sets, then save and refresh nodes. ensureTunnelRunning
 * runs between the network steps. The routing engine and policy store are built lazily from the
 * platform host.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.engine.NativeEngine
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.router.PairingState
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.store.PolicyEntryStore
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Imports a router's profile configuration, syncs it with the local store and
// tracks the tunnel state.
class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val cacheStore: LocalSubscriptionStore,
    private val activeNodeIds: Set<String>,
    private val latencyHistory: LatencyHistory,
) {
    private val importMutex = Mutex()

    private val stateMutex = Mutex()

    // Created on first use; stays null when the platform offers no bridge or the engine cannot be built.
    private val engine: RoutingEngine? by lazy {
        // The new engine is preloaded with the preference keys the preferences report as
        // available. A preload failure is swallowed, so the created engine is still kept.
        platform.nativeBridge?.let { bridge ->
            runCatching { RoutingEngine(NativeEngine(bridge)) }.getOrNull()?.also { created ->
                runCatching {
                    created.preload(platform.preferences.keys.filter(platform.preferences::isAvailable))
                }
            }
        }
    }

    private val policyStore: PolicyEntryStore? by lazy {
        platform.policyBackend?.let { PolicyEntryStore(it) }
    }

    private class Payload(val tag: String, val bytes: ByteArray, val version: Int, val format: String)

    private class TunnelEntry(val status: TunnelStatus)

    private suspend fun syncProfile(profile: Profile): ImportOutcome {
        ensureTunnelRunning()
        /**
         * A profile without router or sync settings returns here, before any network call.
         */
        val router = profile.router ?: return ImportOutcome.NotSyncable
        val sync = profile.sync ?: return ImportOutcome.NotSyncable
        val client = RouterCodec.create(currentLatency)

        /**
         * Only Ok yields a body to parse. Every other pairing state ends the sync with its own
         * outcome.
         */
        val bundleJson = when (val state = client.fetchRouterSettings(router, sync.token)) {
            is PairingState.Ok -> state.body
            PairingState.Unpaired -> {
                ensureTunnelRunning()
                // An unpaired profile is flagged in the store and disconnected if it is the
                // selected one.
                store.setProfileUnpaired(profile.id, true)
                disconnectIfSelected(profile.id)
                return ImportOutcome.Unpaired
            }
            PairingState.Disabled -> return ImportOutcome.Disabled
            PairingState.Unavailable -> return ImportOutcome.Failed
        }

        ensureTunnelRunning()
        val bundle = parseBundle(bundleJson, sync.key) ?: return ImportOutcome.Failed

        /**
         * The result is kept so the unchanged path below can still report Updated when only the
         * content filter changed.
         */
        val contentChanged = syncContentFilter(client, router, sync, bundle.contentFilter, true)
        fetchBackground(router.id, bundle.view.background, true) {
            client.fetchSignedFile(router, sync.token)
        }
        ensureTunnelRunning()
        // The profile may have changed or been removed while the network fetch was
        // in flight. Commit state from fresh app data.
        val current = store.observeState().value.profiles
            .firstOrNull { it.id == profile.id }
            ?: return ImportOutcome.NotSyncable
        /**
         * A bundle counts as unchanged only if all of these hold: the fingerprint matches, a
         * bundle is already stored, the sync settings are equal, the selection has not changed,
         * and the test sites and test settings equal the shared bundle's. For example, the same
         * fingerprint with different testSites still falls through to the full save.
         */
        if (bundle.fingerprint == profile.fingerprint && store.getBundle(profile.id) != null &&
            current.sync == sync && !store.hasSelectionChanged(profile.id, bundle) &&
            bundle.view.testSites == store.getSharedBundle(profile.id)?.view?.testSites &&
            bundle.view.testSettings == store.getSharedBundle(profile.id)?.view?.testSettings
        ) {
            store.setProfileUnpaired(profile.id, false)
            return if (contentChanged) ImportOutcome.Updated() else ImportOutcome.Unchanged
        }

        // Bundle format is newer than this app understands.
        if (bundle.version > 2) return ImportOutcome.AppTooOld
        /**
         * A null result lets the save go ahead. NeedsAppUpdate passes its tag into the outcome.
         */
        when (val gate = syncRuleSets(client, router, sync.token, bundle, true)) {
            is Gate.NeedsAppUpdate -> return ImportOutcome.NeedsAppUpdate(gate.tag)
            is Gate.Failed -> return ImportOutcome.Failed
            null -> Unit
        }
        ensureTunnelRunning()
        val activeProfile = store.getActiveProfile()
        /**
         * The store refreshes after saving only when this profile is the active one.
         */
        val shouldRefreshAfterSave = activeProfile?.id == profile.id
        store.saveBundle(bundle, sync, refresh = shouldRefreshAfterSave)
        val nodes = cacheStore.refreshNodes(profile.id)
        /**
         * Preference keys are reset to the rule tags collected from the store after the bundle is
         * saved.
         */
        platform.preferences.setKeys(store.collectRuleTags())
        return ImportOutcome.Updated(nodes)
    }

    /**
     * Running and Paused both count as connected. Any other status does not.
     */
    private fun isTunnelConnected(status: TunnelStatus): Boolean =
        status is TunnelStatus.Running || status is TunnelStatus.Paused

    /**
     * Returns null when the key is missing, is not a primitive, or holds a JSON null.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Reads the object nested at full.entry. Returns null if either level is missing or is not an
     * object.
     */
    private fun fullEntry(obj: JsonObject): JsonObject? =
        (obj["full"] as? JsonObject)?.get("entry") as? JsonObject

    private fun modeOf(obj: JsonObject): String? =
        (obj["mode"] as? JsonPrimitive)?.contentOrNull

    /**
     * True only when full.allTraffic is a primitive whose content is exactly "true". A missing
     * field or "false" gives false.
     */
    private fun routesAllTraffic(obj: JsonObject): Boolean =
        ((obj["full"] as? JsonObject)?.get("allTraffic") as? JsonPrimitive)?.contentOrNull == "true"

    private class SyncException : Exception()

}
