/*
 * Imports router configuration and unlocks PIN-protected share codes. PIN prompts are serialized
 * by a mutex, and the shared prompt state is cleared whenever pairing ends. importConfig pairs
 * with the router, validates the token and key it returns, then passes them to importProfile.
 * hasNodeUpdates compares each router's node generations against the share codes' gen values.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.model.ImportPairing
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.ProfileSync
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.router.RouterFailure
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfigImporter {
    /**
     * Held for the whole PIN exchange, so concurrent pairShareCode calls wait and only one prompt
     * is active at a time.
     */
    private val lock = Mutex()
    private val pairingPrompt = MutableStateFlow<PairingPrompt?>(null)

    private class PausedTunnel(val status: TunnelStatus)

    private class AbortException : Exception()

    /** True when any router reports a node whose `g` is set and differs from the share code's gen. */
    private suspend fun hasNodeUpdates(codes: List<AppShareCode>): Boolean {
        val service = RouterCodec.create(getCurrentLatency())
        // Codes with an empty gen are dropped, and grouping by router id means one fetch per
        // router: three codes on two routers make two fetches.
        val byRouter = codes
            .filter { it.gen.isNotEmpty() }
            .groupBy { it.router.id }
        for (group in byRouter.values) {
            // A router that returns no regions or no nodes is skipped rather than counted as
            // changed.
            val regions = service.fetchRegions(group.first().router) ?: continue
            val nodes = regions.nodes ?: continue
            val changed = group.any { code ->
                nodes.firstOrNull { it.id == code.sid }
                    ?.g
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { it != code.gen } == true
            }
            if (changed) return true
        }
        return false
    }

    private suspend fun pairShareCode(code: AppShareCode): AppShareCode? = lock.withLock {
        try {
            unlockShareCode(code)
        } finally {
            // Runs in finally, so the prompt is cleared even when unlocking throws or the
            // coroutine is cancelled.
            pairingPrompt.value = null
        }
    }

    /** Asks for the code's PIN until it unlocks the share code; null when the prompt is dismissed. */
    private suspend fun unlockShareCode(code: AppShareCode): AppShareCode? {
        var message: String? = null
        while (true) {
            val label = code.label.ifBlank { code.router.name }
            val pin = requestPairing(label, message) ?: return null
            // The unlock runs on the Default dispatcher, off the caller's thread.
            val unlocked = withContext(Dispatchers.Default) {
                code.unlock(pin)
            }
            if (unlocked != null) return unlocked
            // A wrong PIN loops back to ask again with this message, so only a dismissed prompt
            // ends without a result.
            message = Localizer.translate("pair.wrong")
        }
    }

    private suspend fun importConfig(code: ImportPairing): OperationResult {
        val service = RouterCodec.create(getCurrentLatency())
        return when (val outcome = pairWithRouter(service, code.router, code.key, code.router.name)) {
            is SyncResult.Success -> {
                val sync = parseSync(outcome.text)
                    ?: return OperationResult.error(Localizer.translate("import.badConfig"))
                importProfile(ImportCode(code.router, sync))
            }
            is SyncResult.Failure -> outcome.result
        }
    }

    /**
     * A non-object body, a missing field or a non-primitive value throws inside runCatching and
     * yields null.
     */
    private fun parseSync(body: String): ProfileSync? = runCatching {
        val json = JsonCodec.parseToJsonElement(body).jsonObject
        val token = json.getValue("token").jsonPrimitive.content
        val key = json.getValue("key").jsonPrimitive.content
        // The token must be 48 lowercase hex characters, so an uppercase token is rejected. The
        // key must be 43 characters from the base64url alphabet.
        if (Regex("^[0-9a-f]{48}$").matches(token) && Regex("^[A-Za-z0-9_-]{43}$").matches(key)) {
            ProfileSync(token, key)
        } else {
            null
        }
    }.getOrNull()

    private fun failureResult(failure: RouterFailure): OperationResult = OperationResult.error(
        Localizer.translate(
            when (failure) {
                RouterFailure.SyncDisabled -> "profile.syncDisabled"
                RouterFailure.UpdateRequired -> "pair.routerUpdate"
                RouterFailure.Unpaired -> "profile.unpaired"
                else -> "import.routerUnreachable"
            }
        )
    )
}
