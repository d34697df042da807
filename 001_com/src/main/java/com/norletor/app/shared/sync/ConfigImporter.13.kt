/*
 * Imports a client bundle from JSON text and applies it. The bundle is decoded and checked for
 * format and version, and its optional content filter and its rule-sets are installed. Its
 * background is then fetched, the bundle is saved, and the router's nodes are refreshed. The whole
 * import runs on the Default dispatcher while holding syncLock, so it never overlaps other work
 * that uses the same lock. A separate helper opens an AES-GCM envelope stored as JSON and returns
 * its plaintext.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.router.RoutePatterns
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalEncodingApi::class)
class ConfigImporter {

    private val countFlow: MutableStateFlow<Int>

    private val keys: Set<String>

    private val stateFlow: StateFlow<ImporterState>

    /**
     * Import a client bundle from its JSON text.
     */
    private suspend fun importFromText(configText: String): OperationResult = withContext(Dispatchers.Default) {
        // Every store write below happens inside this lock, so the filter, rule-set and bundle
        // writes from two imports cannot interleave.
        syncLock.withLock {
            // Any decode failure becomes null and returns the badFile error before anything has
            // been written.
            val bundle = runCatching {
                JsonCodec.json.decodeFromString(ClientBundle.serializer(), configText)
            }.getOrNull()
                ?: return@withContext OperationResult.error(Localizer.translate("import.badFile"))
            if (bundle.format != "open-box-client") {
                return@withContext OperationResult.error(Localizer.translate("import.badFile"))
            }
            // Versions up to 2 are accepted; 3 or higher is reported as needing a newer app.
            if (bundle.version > 2) {
                return@withContext OperationResult.error(Localizer.translate("bundle.appTooOld"))
            }
            // Install the bundle's content filter document, if it carries one.
            bundle.contentFilter?.let { filter ->
                val document = filter["document"]?.jsonPrimitive?.contentOrNull
                // A filter without a string "document" installs nothing. Otherwise the other keys
                // are stored as settings, so {"document":"d","mode":"m"} stores {"mode":"m"}
                // alongside "d".
                if (document != null) {
                    platform.filterStore()?.setSetting(
                        bundle.router.id,
                        JsonObject(filter.filterKeys { it != "document" }).toString(),
                        document,
                    )
                }
            }
            // Install the bundle's rule-sets before writing the bundle.
            for (ruleSet in bundle.ruleSets) {
                // Ignored tags are skipped without decoding or hash checks.
                if (platform.ruleStore().isIgnored(ruleSet.tag)) continue
                // This aborts the whole import, but rule-sets already stored earlier in this loop
                // stay stored.
                if (RoutePatterns.GEOSITE_REGEX.matches(ruleSet.tag)) {
                    return@withContext OperationResult.error(
                        Localizer.format("ruleSet.needsAppUpdate", "tag" to ruleSet.tag),
                    )
                }
                // Data is used only when the tag matches HOST_REGEX; for any other tag, bytes
                // stays null and the import fails.
                val data = ruleSet.data?.takeIf { RoutePatterns.HOST_REGEX.matches(ruleSet.tag) }
                val bytes = data?.let { runCatching { Base64.decode(it) }.getOrNull() }
                // An empty sha256 skips the hash check. Invalid Base64 or a hash mismatch aborts
                // the import.
                if (bytes == null || (ruleSet.sha256.isNotEmpty() && CryptoHelper.sha256Hex(bytes) != ruleSet.sha256)) {
                    return@withContext OperationResult.error(
                        Localizer.format("import.ruleSetFailed", "tag" to ruleSet.tag),
                    )
                }
                // Bytes are rewritten only when the stored hash differs from the declared one.
                if (platform.ruleStore().getHash(ruleSet.tag) != ruleSet.sha256) {
                    platform.ruleStore().putRuleSet(ruleSet.tag, bytes)
                }
            }

            // A single-router import link for the same router may carry sync settings.
            val singleImport = ShareLinkParser.parseJsonImport(configText)
                ?.takeIf { it.router.id == bundle.router.id }
            // When such a link matched, the background is fetched through it.
            val fetch = singleImport?.let { link -> suspend { fetchWithRouter(link) } }
            // The background is fetched before the bundle is saved, using the matching link's
            // router when there is one.
            fetchBackground(bundle.router.id, bundle.view.background, routerOverride = fetch)
            // Without a matching link, both overrides are null.
            val newId = settingsStore.saveBundle(
                bundle,
                syncDefaults = singleImport?.sync,
                routerOverride = singleImport?.router,
            )
            settings.refreshNodes(newId)
            platform.ruleStore().putText(settingsStore.bundle())
            OperationResult.success(Localizer.format("import.configAdded", "name" to bundle.router.name))
        }
    }

    /**
     * Expects {"iv":…,"data":…} in standard Base64 and a URL-safe key with optional padding. A
     * missing field, bad Base64 or a failed decryption all yield null.
     */
    private fun decryptPayload(raw: String, key: String): String? = runCatching {
        val json = JsonCodec.json.parseToJsonElement(raw).jsonObject
        val iv = Base64.decode(json.getValue("iv").jsonPrimitive.content)
        val data = Base64.decode(json.getValue("data").jsonPrimitive.content)
        val keyBytes = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(key)
        CryptoHelper.decryptAesGcm(keyBytes, iv, data).decodeToString()
    }.getOrNull()

    class Payload(val id: String, val bytes: ByteArray, val code: Int, val text: String)

    class TunnelHolder(val tunnel: TunnelStatus)

    private class SyncException : Exception()
}
