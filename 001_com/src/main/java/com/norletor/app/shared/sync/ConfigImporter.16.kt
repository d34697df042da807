package com.norletor.app.shared.sync

import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs each profile sync while holding the injected mutex, so calls that share that mutex never
 * overlap.
 */
class ConfigImporter(
    private val store: AppDataStore,
    private val mutex: Mutex,
) {
    internal class ImportBundle(
        val name: String,
        val bytes: ByteArray,
        val size: Int,
        val label: String,
    )

    /** Holds the status of a tunnel. */
    internal class ActiveTunnel(val status: TunnelStatus)

    /**
     * syncProfile catches only this exception and turns it into the disconnect-to-sync info
     * message.
     */
    private class SyncException : Exception()

    /**
     * Syncs the profile with [profileId] under the sync mutex. Router profiles and
     * plain profiles take separate paths; an unpaired or rotated outcome leads to a
     * full import of the profile.
     */
    suspend fun syncProfile(profileId: String): OperationResult = mutex.withLock {
        try {
            // This runs before the profile lookup, so if it throws a SyncException, even an
            // unknown id gets the disconnect message.
            connectTunnel()
            val profile = store.observeState().value.profiles.find { it.id == profileId }
                ?: return describeResult(ImportOutcome.NotFound)
            // Only the exact kind "router" goes to the one-argument overload; any other kind takes
            // the plain path.
            val status = if (profile.kind == "router") syncProfile(profile) else syncPlainProfile(profile)
            return when (status) {
                // Unpaired and Rotated both fall back to a full import, and that import's result
                // is returned as is rather than passed through describeResult.
                ImportOutcome.Unpaired, ImportOutcome.Rotated -> importProfile(profile)
                else -> describeResult(status)
            }
        } catch (e: SyncException) {
            return OperationResult.info(Localizer.translate("settings.disconnectToSync"))
        }
    }
}
