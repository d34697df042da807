/*
 * Re-syncs the active profile and stores a bundle's rule-set blobs in platform preferences.
 * isProfileSynced holds importMutex for the whole check, so two checks never overlap. It first
 * requires the tunnel state to count as disconnected, then routes the profile to syncProfile or
 * refreshProfile by kind and turns the outcome into a boolean plus notices. syncRuleSets walks
 * rule sets in order and stops at the first tag that matches the geosite pattern or fails the host
 * pattern, download or checksum. SyncException is the private signal that turns a failed tunnel
 * check into false.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.router.RoutePatterns
import com.norletor.app.shared.router.RouterService
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.tunnel.isDisconnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This excerpt covers the profile and rule-set sync steps of the config importer, with its
// private payload, tunnel and error types. It uses these members declared elsewhere in the class:
// awaitProfile(id: String)
// syncProfile(profile: Profile): ImportOutcome
// refreshProfile(profile: Profile): ImportOutcome
// ImportOutcome, RuleSetOutcome
class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
    private val importMutex: Mutex,
    private val cacheStore: LocalSubscriptionStore,
) {
    // -- Router sync --------------------------------------------------------

    private fun pushActiveProfile() {
        // Starts awaitProfile without waiting for it and returns at once; does nothing when there
        // is no active profile.
        store.getActiveProfile()?.let { profile -> scope.launch { awaitProfile(profile.id) } }
    }

    // Checks the tunnel, re-syncs the active profile and shows a notice when it was unpaired or rotated.
    suspend fun isProfileSynced(): Boolean = importMutex.withLock {
        try {
            connectTunnel()
            val active = store.getActiveProfile() ?: return@withLock false
            // Only the kind "router" goes to syncProfile; every other kind, unknown ones included,
            // goes to refreshProfile.
            val outcome = if (active.kind == "router") {
                syncProfile(active)
            } else {
                refreshProfile(active)
            }
            if (outcome == ImportOutcome.Unpaired) {
                NoticeManager.showError(Localizer.translate("profile.unpaired"))
            }
            if (outcome == ImportOutcome.Rotated) {
                NoticeManager.showError(Localizer.translate("profile.rotated"))
            }
            // Unpaired and Rotated show a notice and yield false; only Updated or Unchanged count
            // as synced.
            return@withLock outcome is ImportOutcome.Updated || outcome is ImportOutcome.Unchanged
        } catch (e: SyncException) {
            return@withLock false
        }
    }

    private suspend fun connectTunnel() {
        val status = platform.tunnelConfig.fetchState()
        // Any state that isDisconnected rejects aborts the caller with SyncException.
        if (!isDisconnected(status)) throw SyncException()
    }

    private class TunnelHolder(val tunnel: TunnelStatus)
    private class SyncException : Exception()
    private class Payload(val name: String, val data: ByteArray, val version: Int, val checksum: String)

    private suspend fun syncRuleSets(
        service: RouterService,
        info: RouterInfo,
        routerId: String,
        bundle: ClientBundle,
        verify: Boolean = false,
    ): RuleSetOutcome? {
        for (ruleSet in bundle.ruleSets) {
            val tag = ruleSet.tag
            if (platform.preferences.containsKey(tag)) continue
            // Returns on the first match, so later rule sets in the bundle are not processed.
            if (RoutePatterns.geositeRegex.matches(tag)) return RuleSetOutcome.Matched(tag)
            if (!RoutePatterns.hostRegex.matches(tag)) return RuleSetOutcome.Failed(tag)
            if (ruleSet.sha256.isNotEmpty() && platform.preferences.getValue(tag) == ruleSet.sha256) continue
            val bytes = service.fetchBytes(info, routerId, tag) ?: return RuleSetOutcome.Failed(tag)
            // An empty sha256 skips verification; otherwise the hex digest of the downloaded bytes
            // must equal it exactly.
            if (ruleSet.sha256.isNotEmpty() && CryptoHelper.sha256Hex(bytes) != ruleSet.sha256) {
                return RuleSetOutcome.Failed(tag)
            }
            // With verify, the tunnel is rechecked before each write; a SyncException here leaves
            // this blob unstored while earlier blobs stay.
            if (verify) connectTunnel()
            platform.preferences.putBlob(tag, bytes)
        }
        /**
         * Null means every rule set was skipped or stored.
         */
        return null
    }
}
