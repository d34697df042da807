/*
 * Runs one profile's router sync from the network down to a message for the user. importProfile
 * pairs with the router through a RouterCodec service, fetches the settings and checks them, then
 * writes the result into AppDataStore and passes the stored profile to applyProfile.
 * describeResult turns every ImportOutcome into a localized OperationResult. ensureTunnel runs
 * first and again after the network calls, just before anything is merged or written.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.PairingState2
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pulls a profile's configuration from its router. A profile of kind `router` re-fetches its whole
 * settings; any other profile re-enrolls each node still listed in the router's regions and replaces
 * that node's override by tag.
 */
class ConfigImporter(
    private val store: AppDataStore,
    private val runtime: RouteViewModel,
    private val profileLock: Mutex,
) {

    class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    private class TunnelHolder(val t: TunnelStatus)

    private class SyncError : Exception()

    /** Sync one profile's config from its router. */
    private suspend fun importProfile(profile: Profile): OperationResult {
        ensureTunnel()
        /**
         * A profile with no router ends as NotSyncable before any network work.
         */
        val router = profile.router ?: return describeResult(ImportOutcome.NotSyncable)
        val service = RouterCodec.create(currentPingMsOrNull())
        if (profile.kind == "router") {
            val pairing = service.pairWithRouter(router)
            // Any pairing state other than PairingReady becomes an error result, because only a
            // ready state carries the nonce the next call needs.
            if (pairing !is PairingState2.PairingReady) return errorResult(pairing)
            // The null node id makes this a fetch for the whole router. A Failure already holds
            // its OperationResult and is returned as it is. A payload that parsePayload rejects
            // becomes the bad-config error.
            val sync = when (val s = registerAndFetchSettings(service, router, pairing.nonce, profile.name, null, true)) {
                is SyncResult.Failure -> return s.a
                is SyncResult.Success -> parsePayload(s.a) ?: return OperationResult.error(Localizer.t("import.badConfig"))
            }
            ensureTunnel()
            return describeResult(mergeConfigs(profile.copy(sync = sync)))
        }
        val regions = service.fetchRouterSettings(router) ?: return describeResult(ImportOutcome.Failed)
        val ov = linkedMapOf<String, ShareNode>()
        /**
         * Only nodes that match at least one link in the router's regions are refreshed. Other
         * nodes get no entry in the override map.
         */
        for (node in profile.nodes.filter { ShareNodeMatcher.matchesAnyLink(listOf(it), regions) }) {
            // If a matched node yields no link, the whole import fails and no overrides are
            // written.
            val link = ShareNodeMatcher.matchingLinkToNode(node, regions) ?: return describeResult(ImportOutcome.Failed)
            val pairing = service.pairNode(router, link.id)
            if (pairing !is PairingState2.PairingReady) return errorResult(pairing)
            // A blank link name falls back to the profile name.
            val result = registerAndFetchSettings(service, router, pairing.nonce, link.name.ifBlank { profile.name }, link.id, true)
            if (result is SyncResult.Failure) return result.a
            val obj = runCatching {
                JsonCodec.json.parseToJsonElement((result as SyncResult.Success).a).jsonObject
            }.getOrNull()
            // JSON that cannot be parsed gives a null object, so both fields become empty strings
            // and the check below rejects them.
            val outbound = obj?.get("link")?.jsonPrimitive?.contentOrNull.orEmpty()
            val gen = obj?.get("gen")?.jsonPrimitive?.contentOrNull.orEmpty()
            val updated = ShareLinkParser.parseServerUri(outbound)
            // The generation token must be 16 lowercase hex digits.
            if (updated == null || !Regex("^[0-9a-f]{16}$").matches(gen)) {
                return OperationResult.error(Localizer.t("import.badConfig"))
            }
            // Overrides are keyed by node tag in insertion order, so a repeated tag keeps the
            // later node.
            ov[node.tag] = node.copy(name = updated.name, outbound = outbound, nodeId = link.id, gen = gen, managed = true)
        }
        /**
         * The profile may have been removed during the network calls, and then nothing is written.
         */
        if (store.state.value.profiles.none { it.id == profile.id }) return describeResult(ImportOutcome.NotSyncable)
        ensureTunnel()
        /**
         * The profile list from before the override write is kept for pruneLatencies.
         */
        val existing = store.state.value.profiles
        store.setNodeOverrides(profile.id, ov)
        pruneLatencies(existing)
        val updated = store.state.value.profiles.first { it.id == profile.id }
        val merged = applyProfile(updated)
        /**
         * Overrides were just written, so an Unchanged result from applyProfile is still reported
         * as Updated with no notice.
         */
        return describeResult(if (merged == ImportOutcome.Unchanged) ImportOutcome.Updated() else merged)
    }

    /** Maps a sync outcome to the result shown to the user. */
    private fun describeResult(outcome: ImportOutcome): OperationResult = when (outcome) {
        is ImportOutcome.Updated ->
            outcome.notice?.let { OperationResult.success(Localizer.format("localSub.syncedWithNotice", "notice" to it) ?: Localizer.t("settings.synced")) }
                ?: OperationResult.success(Localizer.t("settings.synced"))
        ImportOutcome.Unchanged -> OperationResult.info(Localizer.t("settings.syncUnchanged"))
        ImportOutcome.Unpaired -> OperationResult.error(Localizer.t("profile.unpaired"))
        ImportOutcome.Rotated -> OperationResult.error(Localizer.t("profile.rotated"))
        ImportOutcome.Disabled -> OperationResult.error(Localizer.t("profile.syncDisabled"))
        is ImportOutcome.NeedsAppUpdate -> OperationResult.error(Localizer.format("ruleSet.needsAppUpdate", "tag" to outcome.tag))
        ImportOutcome.AppTooOld -> OperationResult.error(Localizer.t("bundle.appTooOld"))
        else -> OperationResult.error(Localizer.t("settings.syncFailed"))
    }
}
