/*
 * Keeps local subscriptions refreshed and tracks which refreshes are running.
 * refreshLocalSubscription marks the subscription id in refreshingIds and runs the store refresh
 * on the Default dispatcher. On success it reloads the profile, then turns the outcome into a
 * localized ActionResult and always clears the id. restoreRouterFailovers walks the router
 * profiles and restores failovers that are missing. It calls applyFailoverChanges once, and only
 * if the active profile got its failover back.
 */
package com.norletor.app.shared.sync

import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ConfigImporter(
    private val store: AppDataStore,
    private val cacheStore: LocalSubscriptionStore,
    private val latencyHistory: LatencyHistory,
) {
    /** ids com refresh de assinatura em andamento. */
    val refreshingIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())

    private class Payload(
        val name: String,
        val data: ByteArray,
        val version: Int,
        val checksum: String,
    )

    private class TunnelState(
        val status: TunnelStatus,
    )

    /**
     * Restaura o auto-failover de roteadores cujo failover ficou `null`.
     *
     * Escopo intencionalmente restrito:
     * - so perfis `router` cujo bundle tem failover configurado (`hasFailover`) e cuja
     *   assinatura local esta em `State.Ready`;
     * - se o failover do perfil ativo voltar, `applyFailoverChanges` e chamado no final.
     */
    private suspend fun restoreRouterFailovers() {
        // This flag is set only for the active profile, so restoring other routers never triggers
        // applyFailoverChanges.
        var changed = false
        val routers = store.appData().value.profiles.filter { it.kind == "router" }
        for (profile in routers) {
            val bundle = store.bundleFor(profile.id) ?: continue
            // A bundle qualifies only when failover is null, hasFailover reports one is configured
            // and the local subscription is Ready.
            if (bundle.failover == null && bundle.hasFailover() &&
                cacheStore.stateOf(profile.id) == LocalSubscriptionStore.State.Ready
            ) {
                cacheStore.restoreFailover(profile.id)
                // The bundle is looked up again because the copy read above still has failover
                // null from before the restore.
                if (profile.id == store.activeProfile()?.id &&
                    store.bundleFor(profile.id)?.failover != null
                ) {
                    changed = true
                }
            }
        }
        if (changed) {
            applyFailoverChanges()
        }
    }

    /**
     * The state is read on the Default dispatcher, not on the caller's dispatcher.
     */
    suspend fun subscriptionState(profileId: String): LocalSubscriptionStore.State =
        withContext(Dispatchers.Default) {
            subscriptionStore.stateOf(profileId)
        }

    suspend fun refreshLocalSubscription(profileId: String, subscriptionId: String): ActionResult {
        refreshingIds.update { it + subscriptionId }
        try {
            val result = withContext(Dispatchers.Default) {
                subscriptionStore.refresh(profileId, subscriptionId, currentLimit())
            }
            // Only Refreshed reloads the profile, so Failed and Invalid results leave the loaded
            // profile as it was.
            if (result is LocalSubscriptionStore.RefreshResult.Refreshed) {
                reloadProfile(profileId)
            }
            return when (result) {
                is LocalSubscriptionStore.RefreshResult.Refreshed -> withNodes(
                    ActionResult.success(
                        Localizer.format("localSub.refreshed", "name" to result.name, "n" to result.count),
                    ),
                    result.nodes,
                )
                is LocalSubscriptionStore.RefreshResult.Failed -> ActionResult.error(
                    Localizer.format("localSub.refreshFailed", "name" to result.name, "reason" to result.reason),
                )
                is LocalSubscriptionStore.RefreshResult.Invalid -> ActionResult.error(result.message)
            }
        } finally {
            // This runs in finally, so the id is removed even when the refresh throws or the
            // coroutine is cancelled.
            refreshingIds.update { it - subscriptionId }
        }
    }
}
