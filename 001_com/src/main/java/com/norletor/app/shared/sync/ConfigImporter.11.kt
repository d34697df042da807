package com.norletor.app.shared.sync

import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.router.PairingState
import com.norletor.app.shared.router.RouterCodec
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfigImporter(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val mutex: Mutex,
    private val cacheStore: LocalSubscriptionStore,
    private val lock: Mutex,
) {
    private class Entry(
        val key: String,
        val data: ByteArray,
        val index: Int,
        val tag: String,
    )

    private class TunnelState(val status: TunnelStatus)

    private class AbortException : Exception()

    /**
     * Pulls the profile from the router, checks and stores it, and reloads the running tunnel
     * with the selected profile.
     */
    private suspend fun importProfile(code: ImportCode): OperationResult {
        /**
         * The whole import runs under this mutex, so it never interleaves with other work holding
         * the same mutex, from the router fetch through saving and reloading.
         */
        mutex.withLock {
            // Tunnel status is read once before any network work, and the reload decision near the
            // end uses this snapshot.
            val tunnel = platform.tunnelConfig.state.value.status
            val service = RouterCodec.create(getCurrentLatency())
            val router = code.router
            val token = code.sync.token

            // Each pairing state other than Ok returns a localized error before anything is parsed
            // or stored.
            val fetched = when (val state = service.fetchRouterSettings(router, token)) {
                PairingState.Unpaired -> return OperationResult.error(Localizer.translate("import.unpaired"))
                PairingState.Disabled -> return OperationResult.error(Localizer.translate("import.syncDisabled"))
                PairingState.Unavailable -> return OperationResult.error(Localizer.translate("import.routerUnreachable"))
                is PairingState.Ok -> {
                    // The body is decoded with the sync key, and a null result is reported as a
                    // bad configuration.
                    val bundle = parseBundle(state.body, code.sync.key)
                        ?: return OperationResult.error(Localizer.translate("import.badConfig"))
                    applyUpdate(service, router, code.sync, bundle.contentFilter)
                    // Only bundle versions up to 2 are accepted: version 3 returns the appTooOld
                    // error, version 2 continues.
                    if (bundle.version > 2) {
                        return OperationResult.error(Localizer.translate("bundle.appTooOld"))
                    }
                    // The download is passed as a lambda, so fetchBackground decides whether the
                    // router is contacted again.
                    fetchBackground(
                        router.id,
                        bundle.view.background,
                        fetch = { service.downloadBackground(code.router, code.sync.token) },
                    )
                    bundle
                }
            }

            // A null gate means every rule set synced, and a failing tag ends the import before
            // the bundle is saved.
            when (val gate = syncRuleSets(service, router, token, fetched)) {
                is Gate.NeedsAppUpdate ->
                    return OperationResult.error(Localizer.format("ruleSet.needsAppUpdate", "tag" to gate.tag))
                is Gate.Failed ->
                    return OperationResult.error(Localizer.format("import.ruleSetFailed", "tag" to gate.tag))
                null -> Unit
            }

            // The value returned by the save, not the fetched bundle, is what the availability
            // check receives.
            val saved = store.saveBundle(fetched, code.sync, router)
            cacheStore.checkAvailability(saved)

            // The pushed configuration is the currently selected profile's bundle, which is not
            // necessarily the one just imported.
            if (isTunnelConnected(tunnel)) {
                val loaded = store.getBundle(platform.preferences.selectedProfile)
                if (loaded != null) pushConfig(loaded)
            }
            // The selected profile is reassigned only after any reload, from the value clearState
            // returns.
            platform.preferences.selectedProfile = store.clearState()
            return OperationResult.success(
                Localizer.format("import.configAdded", "name" to fetched.router.name)
            )
        }
    }
}
