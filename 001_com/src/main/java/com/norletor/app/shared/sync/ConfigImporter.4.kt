package com.norletor.app.shared.sync

import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.SkippedNode
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ConfigImporter(
    private val store: AppDataStore,
    private val mutex: Mutex,
) {
    // Идентификаторы подписок, которые сейчас обновляются.
    private val _pendingSubscriptionIds = MutableStateFlow<Set<String>>(emptySet())

    private class TunnelHolder(val tunnel: TunnelStatus)

    private class Payload(val name: String, val data: ByteArray, val version: Int, val checksum: String)

    /** Обновляет указанные подписки профиля по одной и возвращает уведомление с итогом. */
    suspend fun refreshNodes(profileId: String, ids: List<String>): Notice {
        _pendingSubscriptionIds.update { it + ids }
        try {
            val results = ArrayList<LocalSubscriptionStore.RefreshResult>()
            for (id in ids) {
                val result = withContext(Dispatchers.Default) {
                    getSettings().refreshSubscription(profileId, id, getLatestRevision(this@ConfigImporter))
                }
                _pendingSubscriptionIds.update { it - id }
                if (result is LocalSubscriptionStore.RefreshResult.Unavailable) {
                    // Если ещё ничего не обновлено — сразу ошибка, иначе прервать обход и подвести итог.
                    return if (results.isEmpty()) Notice.error(result.reason) else break
                }
                results.add(result)
            }
            if (results.any { it is LocalSubscriptionStore.RefreshResult.Refreshed }) {
                reconnectIfProfileMatches(profileId)
            }
            val failed = results.filterIsInstance<LocalSubscriptionStore.RefreshResult.Failed>()
            val ok = results.size - failed.size
            val failedNames = failed.joinToString(separator = Localizer.translate("localSub.nameSep")) { subscriptionName(it) }
            val notice = when {
                failed.isEmpty() -> Notice.success(Localizer.format("localSub.refreshedAll", "n" to ok))
                ok == 0 -> Notice.error(Localizer.format("localSub.refreshedNone", "failed" to failed.size, "names" to failedNames))
                else -> Notice.error(Localizer.format("localSub.refreshedPartly", "ok" to ok, "failed" to failed.size, "names" to failedNames))
            }
            val invalid = results.filterIsInstance<LocalSubscriptionStore.RefreshResult.Refreshed>().flatMap { it.invalid }
            return appendInvalid(notice, invalid)
        } finally {
            _pendingSubscriptionIds.update { it - ids.toSet() }
        }
    }

    private fun appendInvalid(notice: Notice, invalid: List<RoutingEngine.InvalidNode>): Notice {
        if (invalid.isEmpty()) return notice
        val list = joinWithSeparator(invalid.map { Localizer.format("localSub.invalidItem", "name" to it.name, "detail" to it.detail) }, Localizer.translate("nodes.listSep"))
        val text = Localizer.format("localSub.invalidNodes", "n" to invalid.size, "list" to list)
        return Notice.error(notice.text + Localizer.translate("notice.sep") + text)
    }

    private fun describeSkipped(skipped: List<SkippedNode>): String {
        val bundle = store.activeProfile()?.let { store.getBundle(it.id) }
        val subscriptions = bundle?.view?.subscriptions ?: emptyList()
        val list = skipped.map { s ->
            val reason = if (s.reason == "detour") Localizer.format("tunnel.skippedVia", "via" to s.detail) else s.detail
            val sub = subscriptions.firstOrNull { s.tag in it.nodes }?.name?.takeIf { it.isNotEmpty() }
            if (sub != null) {
                Localizer.format("tunnel.skippedItemSub", "name" to s.tag, "sub" to sub, "reason" to reason)
            } else {
                Localizer.format("tunnel.skippedItem", "name" to s.tag, "reason" to reason)
            }
        }
        val joined = joinWithSeparator(list, Localizer.translate("tunnel.skippedSep"))
        return Localizer.format("tunnel.skippedNodes", "n" to skipped.size, "list" to joined)
    }
}
