/*
 * Turns pasted text into stored profiles and keeps a running tunnel in step with profile and sync
 * changes. importFromText first tries the whole text as an import link, then splits it into share
 * links. Link-less sealed codes go through pairing; other link-less codes are resolved by a locked
 * router run whose JSON reply must supply a server link. Pairing is a handshake: requestPairing
 * publishes a SyncState on pairStateFlow and suspends until completePairing completes its
 * deferred.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Holds the tunnel state of one profile. */
private class TunnelHolder(val tunnel: TunnelStatus)

internal class Payload(
    val gen: String,
    val config: ByteArray,
    val idx: Int,
    val present: String,
)

private class AbortedException : Exception()

class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val latencyHistory: LatencyHistory,
) {

    private val tunnelStates: SnapshotStateMap<String, TunnelHolder> = mutableStateMapOf()

    fun setAutoSync(enabled: Boolean) {
        store.setAutoSync(enabled)
        refreshTunnelState()
    }

    /**
     * Returns the store's answer unchanged, and refreshes the tunnel only when the profile was
     * newly excluded.
     */
    fun removeProfile(id: String): Boolean {
        val added = store.excludeProfileFromSync(id)
        if (added) refreshTunnelState()
        return added
    }

    fun deleteProfile(id: String) {
        store.deleteProfile(id)
        refreshTunnelState()
    }

    /** Restarts the connection when the tunnel is up or on its way up. */
    fun refreshTunnelState() {
        // Reads the current snapshot of the tunnel state once, so a change arriving after this
        // line does not trigger a restart.
        val status = platform.tunnelController().state().value.status
        if (status is TunnelStatus.Connected || status is TunnelStatus.Connecting ||
            status == TunnelStatus.Reconnecting
        ) {
            startConnection()
        }
    }

    private val syncState = MutableStateFlow<SyncState?>(null)

    /** Non-null while a pairing request is waiting to be completed. */
    val pairStateFlow: StateFlow<SyncState?> = syncState.asStateFlow()

    /** Completes the pending pairing request; a null code completes it without one. */
    fun completePairing(code: String?) {
        // With no pending request the call is ignored.
        val state = syncState.value ?: return
        val normalized = code?.let { ShareCodec.normalizeCode(it) }
        // An invalid non-null code is dropped silently and leaves the request pending; a null code
        // skips validation.
        if (normalized != null && !ShareCodec.isValidCode(normalized)) return
        // The compare-and-set lets only the first accepted call complete the deferred, so later
        // calls are ignored.
        if (state.loading.compareAndSet(false, true)) {
            state.result.complete(normalized)
        }
    }

    /** Publishes a pairing request and suspends until it is completed. */
    private suspend fun requestPairing(name: String, sid: String, pin: Boolean = false): String? {
        val request = SyncState(name, sid, pin, CompletableDeferred())
        // Overwrites any request already published, so observers see only the newest one.
        syncState.value = request
        return request.result.await()
    }

    /**
     * Imports whatever was pasted: an import link, or share links separated by whitespace.
     * Returns the notice to show.
     */
    suspend fun importFromText(text: String): Notice {
        val trimmed = text.trim()
        // V2 is tried before V1, and the first match returns at once without parsing share links.
        ShareLinkParser.parseImportV2(trimmed)?.let { return importProfile(it) }
        ShareLinkParser.parseImportV1(trimmed)?.let { return importProfile(it) }
        // Splits the untrimmed text, so whitespace-only tokens are passed to parseShare too.
        val links = text.split(Regex("\\s+"))
            .mapNotNull { ShareLinkParser.parseShare(it.trim()) }

        val resolved = mutableListOf<AppShareCode>()
        val pullLinkLess = links.filter { code -> code.isLinkEmpty() }
        val importing = pullLinkLess.filter { it.sealed.isNotEmpty() }
        // If any sealed code matches an existing node, the whole import fails before any pairing
        // starts.
        if (importing.isNotEmpty() && containsMatchingNode(importing)) {
            return Notice.error(Localizer.translate("pair.expired"))
        }
        // distinct drops repeated codes, so each code is paired or run once.
        for (code in pullLinkLess.distinct()) {
            if (code.sealed.isNotEmpty()) {
                // A null pairing result aborts the whole import, and codes already resolved in
                // this call are not stored.
                val added = pairNodeLocked(code) ?: return Notice.info(Localizer.translate("pair.cancelled"))
                resolved += added
                continue
            }
            val collector = RouterCodec.create(currentLatency())
            when (val run = runLocked(collector, code.router, code.gen, code.router.name, code.sid)) {
                is RunResult.Failed -> return run.notice
                is RunResult.Plain -> {
                    // runCatching turns malformed JSON or a non-object reply into null, which ends
                    // in the badConfig notice.
                    val serverLink = runCatching {
                        val payload = (JsonCodec.json()).parseToJsonElement(run.plain).jsonObject
                        val gen = payload["gen"]?.jsonPrimitive?.contentOrNull
                        // The link is kept only if the reply's gen equals the code's gen and the
                        // link parses as a server URI; for example, a reply gen of "b" against a
                        // code gen of "a" yields null.
                        payload["link"]?.jsonPrimitive?.contentOrNull
                            ?.takeIf { gen == code.gen && ShareLinkParser.parseServerUri(it) != null }
                    }.getOrNull()
                    if (serverLink == null) return Notice.error(Localizer.translate("import.badConfig"))
                    resolved += code.copy(link = serverLink)
                }
            }
        }
        // This profile snapshot is taken before the import so pruneLatencies can compare against
        // the earlier profile list.
        val before = store.observeState().value.profiles
        val added = store.importShareLinks(text, resolved)
        if (added > 0) {
            pruneLatencies(before)
            // Memory sync runs in a separate coroutine, so this function returns without waiting
            // for it.
            scope.launch { syncMemoryAxis() }
            launchShareSync()
        }
        // Zero added profiles is reported as an error, even when every link parsed.
        return if (added == 0) Notice.error(Localizer.translate("import.invalid"))
        else Notice.success(Localizer.format("import.added", "n" to added))
    }

}
