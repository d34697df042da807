/*
 * Imports a configuration held on a router by pairing with it under a code the user enters.
 * runLocked allows one attempt at a time through a mutex and resets the shared pairing state when
 * the attempt ends, whatever the outcome. pairWithRouter loops: it asks for a code, derives a key
 * from it, proves that key to the router and decrypts the sealed config it returns. A wrong code,
 * or an expired challenge while prompting, sends the loop round again with a reason; every other
 * router answer ends the attempt.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.PairingChallenge
import com.norletor.app.shared.router.RouterService
import com.norletor.app.shared.router.UnlockState
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ConfigImporter(
    private val store: LocalSubscriptionStore,
    private val router: RouteViewModel,
) {
    internal class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    internal class TunnelHolder(val tunnel: TunnelStatus)

    private class AbortException : Exception()

    /**
     * Held for a whole pairing attempt, so a second caller of runLocked waits until the first one
     * finishes.
     */
    private val lock = Mutex()

    /**
     * Null means no pairing prompt is active.
     */
    private val _pairingState = MutableStateFlow<PairingState?>(null)

    /**
     * Here and in pairWithRouter, router is the RouterInfo parameter, which hides the
     * constructor's view model of the same name.
     */
    private suspend fun runLocked(
        routerService: RouterService,
        router: RouterInfo,
        nonce: String,
        deviceId: String,
        host: String = "",
        prompt: Boolean = false,
    ): SyncResult {
        lock.lock()
        try {
            return pairWithRouter(routerService, router, nonce, deviceId, host, prompt)
        } finally {
            _pairingState.value = null
            lock.unlock()
        }
    }

    /**
     * Pairing loop: asks for the code, derives the key, unlocks the config on the router,
     * and asks again on a wrong or changed code.
     */
    private suspend fun pairWithRouter(
        routerService: RouterService,
        router: RouterInfo,
        nonce: String,
        deviceId: String,
        host: String,
        prompt: Boolean,
    ): SyncResult {
        if (prompt) connectTunnel()
        var currentNonce = nonce
        var failure: String? = null
        while (true) {
            // failure is null on the first round and afterwards holds the previous round's reason;
            // a null code means the user cancelled.
            val pin = requestPairing(deviceId, failure, prompt)
                ?: return SyncResult.Failure(
                    OperationResult.info(if (prompt) Localizer.t("settings.syncCancelled") else Localizer.t("pair.cancelled")),
                )
            if (prompt) connectTunnel()
            // An empty host selects the message built from the nonce; otherwise the message binds
            // the host instead.
            val message = if (host.isEmpty()) ShareCodec.pairMessage(router.id, currentNonce) else ShareCodec.shareMessage(router.id, host)
            // Key derivation runs on the Default dispatcher, away from the caller's thread.
            val key = withContext(Dispatchers.Default) { sealPairToken(message, pin) }
            val proof = ShareCodec.authToken(key, currentNonce)
            when (val open = routerService.login(router, currentNonce, proof, host)) {
                is UnlockState.UnlockOk -> {
                    // A config that will not decrypt with the derived key ends the attempt instead
                    // of asking again.
                    val text = ShareCodec.decrypt(key, open.sealed)
                        ?: return SyncResult.Failure(OperationResult.error(Localizer.t("import.badConfig")))
                    return SyncResult.Success(text)
                }
                is UnlockState.UnlockWrongCode -> failure = Localizer.format("pair.wrongRemaining", "n" to open.remaining)
                is UnlockState.UnlockLocked -> {
                    // Seconds rounded up to whole minutes.
                    val minutes = (open.retryAfterSeconds + 59) / 60
                    // For example, 61 seconds gives (61 + 59) / 60 = 2 minutes, and 60 seconds
                    // gives 1.
                    return SyncResult.Failure(OperationResult.error(Localizer.format("pair.locked", "min" to minutes)))
                }
                is UnlockState.UnlockExpired -> {
                    if (!prompt) return SyncResult.Failure(OperationResult.error(Localizer.t("pair.expired")))
                    val fresh = routerService.pairingChallenge(router, host)
                    if (fresh !is PairingChallenge.PairingReady) return SyncResult.Failure(errorResult(fresh))
                    // The next round builds its message and proof from this fresh nonce.
                    currentNonce = fresh.nonce
                    failure = Localizer.t("pair.changed")
                }
                // These states end the attempt at once, with no retry.
                UnlockState.UnlockDisabled -> return SyncResult.Failure(OperationResult.error(Localizer.t("import.syncDisabled")))
                UnlockState.UnlockUnpaired -> return SyncResult.Failure(OperationResult.error(Localizer.t("profile.unpaired")))
                UnlockState.UnlockUnavailable -> return SyncResult.Failure(OperationResult.error(Localizer.t("import.routerUnreachable")))
            }
        }
    }
}
