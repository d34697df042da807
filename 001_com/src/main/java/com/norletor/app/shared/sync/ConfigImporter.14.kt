/*
 * Pulls encrypted config documents for a router into a local cache, decodes encrypted client
 * bundles, runs policy drills against a lazily supplied entry store, and edits user rules.
 * applyConfigUpdate validates the update metadata and fetches and decrypts the document only when
 * its hash differs from the cached one. It then saves the document and bumps the shared counter.
 * drillProfile and drillRuleSet both lead into runDrill, which does the store work on the default
 * dispatcher and turns ordinary errors into a failure result. User rule edits write to the data
 * store before the active profile is re-pushed.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.DrillRuleSet
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.PolicyDrill
import com.norletor.app.shared.model.PolicyEntries
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ProfileSync
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.RouterService
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.store.PolicyEntryStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import java.util.concurrent.CancellationException
import kotlin.Lazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val latencyFlow: MutableStateFlow<Int>,
    private val cacheStore: LocalSubscriptionStore,
    private val router: RouteViewModel,
    private val state: StateFlow<PairingState>,
    engineLazy2: Lazy<*>,
) {

    /// A named payload with its bytes, version and checksum.
    class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    class TunnelSlot(
        val status: TunnelStatus,
    )

    private class SyncException : Exception()

    /// Resolved lazily; yields null where penetration is unavailable.
    private val engineLazy: Lazy<*> = engineLazy2

    /// Decrypts [payload] with [key] and decodes it as a client bundle; null unless
    /// it decodes and carries the client format marker.
    private fun decodeClientBundle(payload: String, key: String): ClientBundle? {
        // A payload that does not decrypt ends the decode here with null.
        val json = decryptPayload(payload, key) ?: return null
        // A decode error becomes null instead of throwing, and a bundle with any other format
        // string is also discarded.
        return runCatching { JsonCodec.json.decodeFromString(ClientBundle.serializer(), json) }
            .getOrNull()
            ?.takeIf { it.format == "open-box-client" }
    }

    /// Applies the config update described by [meta] for [routerInfo]. The document is
    /// fetched and decrypted only when its sha256 differs from the stored one.
    /// Returns true when the stored document changed.
    private suspend fun applyConfigUpdate(
        service: RouterService,
        routerInfo: RouterInfo,
        sync: ProfileSync,
        meta: JsonObject?,
        manual: Boolean = false,
    ): Boolean {
        // Without a config cache on this platform there is nowhere to store a document, so nothing
        // is applied.
        val cache = platform.configCache() ?: return false
        if (meta == null) return false
        val sha256 = meta["sha256"]?.jsonPrimitive?.contentOrNull ?: return false
        // The hash must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected.
        if (!Regex("[a-f0-9]{64}").matches(sha256)) return false
        if (meta["version"]?.jsonPrimitive?.contentOrNull != "1") return false
        // The comparison is against the hash cached for this router id.
        val changed = cache.storedSha256(routerInfo.id) != sha256
        // In a manual update, connectTunnel is called here and again after the fetch and after
        // decoding.
        if (manual) connectTunnel()
        val document = if (!changed) {
            ""
        } else {
            // The token and expected hash go with the request, and a null response aborts without
            // touching the cache.
            val encrypted = service.fetchConfig(routerInfo, sync.token, sha256) ?: return false
            if (manual) connectTunnel()
            val plain = decryptPayload(encrypted, sync.key) ?: return false
            runCatching {
                // The decrypted text must be a JSON object with a string "document" field. A parse
                // error or a missing field aborts the update.
                JsonCodec.json.parseToJsonElement(plain).jsonObject["document"]?.jsonPrimitive?.contentOrNull
            }.getOrNull() ?: return false
        }
        if (manual) connectTunnel()
        // The stored metadata is everything except the document itself.
        val metadata = JsonObject(meta.filterKeys { it != "document" }).toString()
        // A failed save returns false before the counter is bumped.
        if (!cache.saveDocument(routerInfo.id, metadata, document)) return false
        // The counter rises after every successful save, including unchanged ones. For example, if
        // the stored hash equals the incoming one, nothing is fetched and the method returns
        // false, but the counter still goes up.
        latencyFlow.update { it + 1 }
        return changed
    }

    /**
     * Reading value resolves the lazy on the first call, and null means drills are unavailable.
     */
    private fun getStore(): PolicyEntryStore? = engineLazy.value as PolicyEntryStore?

    /// Runs the drill of the policy group matching [query] in [profile]'s client bundle.
    suspend fun drillProfile(profile: Profile, query: PolicyEntriesQuery): DrillResult {
        // A missing bundle and a missing policy drill both report that an update is needed.
        val bundle = store.clientBundle(profile.id)
            ?: return DrillResult.Failure(Localizer.string("penetration.needUpdate"))
        // The first policy whose tag equals the query tag is used, and a matching policy with no
        // drill also fails.
        val drill = bundle.view.policies.firstOrNull { it.tag == query.tag }?.drill
            ?: return DrillResult.Failure(Localizer.string("penetration.needUpdate"))
        return runDrill(drill, query)
    }

    /// Runs a drill made of the single [ruleSet].
    suspend fun drillRuleSet(ruleSet: DrillRuleSet, query: PolicyEntriesQuery): DrillResult =
        runDrill(PolicyDrill(ruleSets = listOf(ruleSet)), query)

    private suspend fun runDrill(drill: PolicyDrill, query: PolicyEntriesQuery): DrillResult {
        val entryStore = getStore()
            ?: return DrillResult.Failure(Localizer.string("penetration.unsupported"))
        return try {
            // The entry lookup runs off the caller's dispatcher.
            val entries: PolicyEntries = withContext(Dispatchers.Default) {
                entryStore.entries(drill, query)
            }
            DrillResult.Success(entries)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to its toString text.
            DrillResult.Failure(e.message ?: e.toString())
        }
    }

    /// Adds [rule] and re-pushes the active profile; false when the store rejects it.
    fun addUserRule(rule: UserRule): Boolean {
        // A rejected rule returns false without re-pushing the profile.
        if (!store.addUserRule(rule)) return false
        pushActiveProfile()
        return true
    }

    /// Updates [rule] in the store and re-pushes the active profile.
    fun updateUserRule(rule: UserRule) {
        // The store's result is not checked, so the profile is always re-pushed.
        store.updateUserRule(rule)
        pushActiveProfile()
    }
}
