/*
 * Rebuilds a client bundle on the device from subscriptions fetched locally, and keeps each
 * fetched result alongside the shared bundle in AppDataStore. checkAvailability first confirms
 * that the engine can reproduce the shared bundle. refreshSubscription then fetches one
 * subscription through fetchUrls, stores its parts, and runs rebuildBundle over every stored
 * subscription. refreshNodes skips fetching and only rebuilds from what is already stored. Both
 * refresh calls hold one mutex because each reads the stored subscriptions, changes them and
 * writes them back. Error text shown to the user has the subscription URLs replaced by
 * replaceUrls.
 */
package com.norletor.app.shared.store

import com.norletor.app.shared.engine.FetchPlan
import com.norletor.app.shared.engine.FetchedResponse
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.model.BundleFlag
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.PhoneSubscription
import com.norletor.app.shared.model.PhoneSubscriptions
import com.norletor.app.shared.model.ViewItem
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.platform.currentMillis
import com.norletor.app.shared.strings.Localizer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.concurrent.CancellationException

/**
 * 在本机刷新订阅节点并保存本地备份；返回的错误信息中的订阅链接会被替换。
 */
class LocalSubscriptionStore(
    private val bundleStore: AppDataStore,
    private val engineProvider: () -> RoutingEngine?,
    private val fetcher: suspend (String, String, FetchPlan, Int?) -> FetchedResponse,
    private val clock: () -> Long = ::currentMillis,
) {
    /**
     * Serializes refreshNodes and refreshSubscription, so two refreshes of the same name cannot
     * each read the old phone subscriptions and then overwrite each other's result.
     */
    private val mutex = Mutex()
    /**
     * Holds the verify result per bundle fingerprint and engine version. A verify that throws is
     * stored as false, so the same pair is not verified again.
     */
    private val readyCache = LinkedHashMap<String, Boolean>()

    sealed interface Availability {
        data object Ready : Availability
        data class Unavailable(val reason: String) : Availability
    }

    sealed interface RefreshResult {
        data class Refreshed(
            val name: String,
            val nodes: Int,
            val invalid: List<RoutingEngine.InvalidNode>,
        ) : RefreshResult

        /**
         * Failed carries the subscription name, which is empty when the id is not in the recipe,
         * and the reason already has its URLs replaced.
         */
        data class Failed(val name: String, val reason: String) : RefreshResult
        data class Unavailable(val reason: String) : RefreshResult
    }

    fun checkAvailability(name: String): Availability {
        val bundle = bundleStore.getSharedBundle(name)
            ?: return Availability.Unavailable(Localizer.translate("localSub.noConfig"))
        val source = bundle.source ?: return Availability.Unavailable(Localizer.translate("localSub.routerTooOld"))
        val engine = engineProvider()
            ?: return Availability.Unavailable(Localizer.translate("localSub.noEngine"))
        // Example key "abc|1.2". A new fingerprint or a new engine version adds a fresh entry
        // rather than reusing the old verdict.
        val key = "${bundle.fingerprint}|${engine.version}"
        val ok = readyCache.getOrPut(key) {
            // The engine takes flags as raw JSON, so the typed list is encoded back into a
            // JsonArray first.
            val flags = JsonCodec.json().encodeToJsonElement(ListSerializer(BundleFlag.serializer()), bundle.flags) as JsonArray
            runCatching { engine.verify(source, bundle.config, flags, bundle.ruleFiles).ok }.getOrDefault(false)
        }
        return if (ok) Availability.Ready else Availability.Unavailable(Localizer.translate("localSub.versionMismatch"))
    }

    suspend fun refreshNodes(name: String): String? = mutex.withLock {
        // 先清除本地备份，回到共享基础快照重新选节点。
        bundleStore.saveLocalBundle(name, null)
        // If the bundle is unavailable, the local copy stays cleared and null is returned. That is
        // the same value returned when every subscription rebuilds without error.
        if (checkAvailability(name) != Availability.Ready) return null
        val engine = engineProvider()!!
        // 共享快照缺少熔断兜底数据时，用配方中的节点重新生成。
        bundleStore.getSharedBundle(name)?.takeIf {
            // Runs only when the stored failover is null and hasFailover() is true. A build
            // failure here is swallowed and the rebuild still continues.
            it.failover == null && it.hasFailover()
        }?.let { bundle ->
            runCatching {
                val pool = bundle.source!!["nodes"] as? JsonArray ?: JsonArray(emptyList())
                engine.build(bundle.source, pool).failover
            }.getOrNull()?.let { bundleStore.setFailover(name, it) }
        }
        // Read again after setFailover, so the rebuild starts from the bundle as it is now stored.
        val bundle = bundleStore.getSharedBundle(name)!!
        try {
            // When no stored subscription can be used, rebuilt.bundle is null and saving it leaves
            // the local copy cleared. Errors are keyed by subscription id and joined one per line.
            val rebuilt = rebuildBundle(bundle, bundle.source!!, engine, bundleStore.getPhoneSubscriptions(name))
            bundleStore.saveLocalBundle(name, rebuilt.bundle)
            rebuilt.errors.values.joinToString("\n").ifEmpty { null }
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an error message.
            throw cancelled
        } catch (error: Exception) {
            error.message ?: Localizer.translate("localSub.failed")
        }
    }

    suspend fun refreshSubscription(
        name: String,
        id: String,
        attempt: Int?,
    ): RefreshResult = mutex.withLock {
        val available = checkAvailability(name)
        if (available is Availability.Unavailable) return RefreshResult.Unavailable(available.reason)
        val bundle = bundleStore.getSharedBundle(name)!!
        val recipe = bundle.source!!
        val engine = engineProvider()!!
        // The id is looked up in the shared recipe, not in the stored phone subscriptions.
        val source = findSubscription(recipe, id) ?: return RefreshResult.Failed("", Localizer.translate("localSub.noSubscription"))
        val sourceName = source.string("name")
        return try {
            val rawUrls = extractUrls(source)
            // On a fetch failure, getOrElse returns from refreshSubscription itself, and any URLs
            // in the message are replaced first.
            val parts = fetchUrls(engine, source, attempt).getOrElse {
                return RefreshResult.Failed(sourceName, replaceUrls(it.message.orEmpty(), rawUrls))
            }
            // One timestamp is used both to finish the nodes and as updatedAt. rebuildBundle calls
            // finish again with updatedAt, so it reproduces the same result.
            val now = clock()
            val finished = engine.finish(source, parts, now)
            val old = bundleStore.getPhoneSubscriptions(name)
            val previous = old.subscriptions[id]
            // Replaces only this id's entry. lastAt and lastDay carry over from the previous
            // entry, or start at 0 and empty.
            val next = old.subscriptions + (id to PhoneSubscription(
                parts = parts,
                sourceKey = computeDigest(source),
                nodes = finished.nodes,
                fields = finished.fields,
                updatedAt = now,
                lastAt = previous?.lastAt ?: 0L,
                lastDay = previous?.lastDay.orEmpty(),
            ))
            val phone = PhoneSubscriptions(next)
            val rebuilt = rebuildBundle(bundle, recipe, engine, phone)
            // Only this subscription's own rebuild error blocks saving. Errors for other ids
            // simply leave those subscriptions out of the saved bundle.
            rebuilt.errors[id]?.let { return RefreshResult.Failed(sourceName, it) }
            // 只有替换该订阅后的代理池可构建时才写入手机状态和本地备份。
            bundleStore.savePhoneSubscriptions(name, phone)
            bundleStore.saveLocalBundle(name, rebuilt.bundle)
            RefreshResult.Refreshed(sourceName, finished.nodes.size, finished.invalid)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Catches everything after lookup, including the IllegalStateException that
            // rebuildBundle throws for a missing rule set.
            RefreshResult.Failed(sourceName, replaceUrls(error.message ?: Localizer.translate("localSub.failed"), extractUrls(source)))
        }
    }

    private suspend fun fetchUrls(engine: RoutingEngine, source: JsonObject, attempt: Int?): Result<List<JsonElement>> {
        val urls = extractUrls(source)
        if (urls.isEmpty()) {
            // With no URL, the subscription is judged from its own fields. Next cannot be followed
            // up without a response, so it counts as a failure.
            return when (val decision = engine.evaluate(source)) {
                is RoutingEngine.Decision.Accept -> Result.success(listOf(decision.part))
                is RoutingEngine.Decision.Next -> Result.failure(Exception(Localizer.translate("localSub.failed")))
                is RoutingEngine.Decision.Stop -> Result.failure(Exception(decision.error.ifEmpty { Localizer.translate("localSub.failed") }))
            }
        }
        // A non-blank userAgent replaces the plan's whole list with that one entry, so retries
        // cannot switch to another agent.
        val customUa = (source["userAgent"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val plan = if (customUa.isNotEmpty()) engine.plan.copy(userAgents = listOf(customUa)) else engine.plan
        val parts = mutableListOf<JsonElement>()
        for (url in urls) {
            var uaIndex = 0
            var userAgent = plan.userAgents.firstOrNull().orEmpty()
            var state: JsonElement? = null
            var accepted: JsonElement? = null
            // 最多请求 userAgents.size + 1 次，引擎可在每次响应后切换 User-Agent。
            for (round in 0..plan.userAgents.size) {
                val fetched = fetcher(url, userAgent, plan, attempt)
                when (val decision = engine.evaluateResponse(source, url, uaIndex, state, fetched)) {
                    is RoutingEngine.Decision.Accept -> accepted = decision.part
                    is RoutingEngine.Decision.Next -> {
                        uaIndex = decision.uaIndex
                        userAgent = decision.userAgent
                        state = decision.state
                    }
                    is RoutingEngine.Decision.Stop -> return Result.failure(Exception(decision.error.ifEmpty { Localizer.translate("localSub.failed") }))
                }
                if (accepted != null) break
            }
            // Any URL that is not accepted fails the whole subscription. Accepted parts keep the
            // order of the URLs.
            parts += accepted ?: return Result.failure(Exception(Localizer.translate("localSub.failed")))
        }
        return Result.success(parts)
    }

    private fun rebuildBundle(
        bundle: ClientBundle,
        recipe: JsonObject,
        engine: RoutingEngine,
        phone: PhoneSubscriptions,
    ): RebuildOutcome {
        val items = phone.subscriptions.mapNotNull { (id, returned) ->
            val source = findSubscription(recipe, id) ?: return@mapNotNull null
            // A stored result is dropped if its subscription has left the recipe, has no parts, or
            // has a changed url, urls or content since it was fetched.
            if (returned.parts.isEmpty() || returned.sourceKey != computeDigest(source)) return@mapNotNull null
            Triple(id, source, returned)
        }.sortedBy { it.third.updatedAt }
        if (items.isEmpty()) return RebuildOutcome(null, emptyMap())
        val finished = items.associate { (id, source, state) ->
            id to engine.finish(source, state.parts, state.updatedAt)
        }
        // 无法构建的订阅会被整体排除。
        val subscriptions = recipe["subscriptions"] as? JsonArray ?: JsonArray(emptyList())
        val baseNodes = recipe["nodes"] as? JsonArray ?: JsonArray(emptyList())
        val profile = recipe["profile"] as? JsonObject
        val errors = mutableMapOf<String, String>()
        var validTriplets = emptyList<Pair<String, JsonArray>>()
        var pool = baseNodes
        // Each subscription is added only if the pool still builds with it. Example: with A, B and
        // C where B fails, the triplets are A and C and errors holds B. pool keeps the last
        // successful result, starting from baseNodes.
        for ((id, _, returned) in items) {
            val candidate = validTriplets + (id to finished.getValue(id).nodes)
            val result = engine.pool(
                subscriptions = subscriptions,
                nodes = baseNodes,
                replace = candidate,
                groups = recipe["groups"],
                routing = profile?.get("routing"),
                chainProxies = profile?.get("chainProxies"),
            )
            if (result.nodes == null) errors[id] = result.error ?: Localizer.translate("localSub.failed") else {
                validTriplets = candidate
                pool = result.nodes
            }
        }
        // Errors are still returned with a null bundle, so the callers can report why nothing was
        // built.
        if (validTriplets.isEmpty()) return RebuildOutcome(null, errors)
        val validIds = validTriplets.map { it.first }.toSet()
        val subscriptionsWithFields = JsonArray(subscriptions.map { element ->
            val item = element as? JsonObject ?: return@map element
            val id = item.string("id")
            // The finished fields are merged over the subscription object, and where keys clash
            // the finished value wins.
            if (id in validIds) JsonObject(item + finished.getValue(id).fields) else element
        })
        val input = JsonObject(recipe + ("subscriptions" to subscriptionsWithFields))
        val built = engine.build(input, pool)
        // Every rule-set tag that the build refers to must already exist in the bundle. Otherwise
        // error() throws and the caller reports the message.
        built.ruleSets.firstOrNull { tag -> bundle.ruleSets.none { it.tag == tag } }?.let {
            error(Localizer.format("localSub.missingRuleSet", "tag" to it))
        }
        // A missing or undecodable element gives null, and the existing bundle value is kept
        // instead.
        fun <T> decode(element: JsonElement?, serializer: KSerializer<T>): T? =
            element?.let { runCatching { JsonCodec.json().decodeFromJsonElement(serializer, it) }.getOrNull() }
        val view = bundle.view.copy(
            subscriptions = decode(built.view["subscriptions"], ListSerializer(ViewSubscription.serializer())) ?: bundle.view.subscriptions,
            groups = decode(built.view["groups"], ListSerializer(ViewItem.serializer())) ?: bundle.view.groups,
        )
        return RebuildOutcome(bundle.copy(
            config = built.config,
            flags = decode(built.flags, ListSerializer(BundleFlag.serializer())) ?: bundle.flags,
            directTag = built.directTag.ifEmpty { bundle.directTag },
            view = view,
            ruleFiles = built.ruleFiles,
            failover = built.failover,
        ), errors)
    }

    private class RebuildOutcome(
        val bundle: ClientBundle?,
        val errors: Map<String, String>,
    )

    /**
     * Non-null entries of urls come first. The single url field is used only when there are none,
     * and an empty url yields an empty list.
     */
    private fun extractUrls(source: JsonObject): List<String> =
        (source["urls"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .ifEmpty { listOf(source.string("url")).filter { it.isNotEmpty() } }

    private fun findSubscription(source: JsonObject, id: String): JsonObject? =
        (source["subscriptions"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .firstOrNull { it.string("id") == id }

    /**
     * Only url, urls and content feed the digest, so a change to userAgent does not invalidate a
     * stored result.
     */
    private fun computeDigest(source: JsonObject): String = CryptoHelper.sha256Hex(
        JsonArray(listOf(
            source["url"] ?: JsonPrimitive(""),
            source["urls"] ?: JsonArray(emptyList()),
            source["content"] ?: JsonPrimitive(""),
        )).toString().encodeToByteArray(),
    )

    private fun JsonObject.string(name: String): String = (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

    fun replaceUrls(message: String, urls: List<String>): String {
        var text = message
        // Longest first, so a URL that is a prefix of another cannot break the replacement of the
        // longer one. Labels keep the original position: with two URLs, the second becomes number
        // 2.
        urls.indices.sortedByDescending { urls[it].length }.forEach { index ->
            val url = urls[index]
            if (url.isNotBlank()) {
                val label = if (urls.size > 1) {
                    Localizer.format("localSub.urlN", "n" to index + 1)
                } else {
                    Localizer.translate("localSub.url")
                }
                text = text.replace(url, label)
            }
        }
        // Catches any remaining text that UrlPatterns.urlRegex matches, such as redirect targets
        // that were not in the list.
        return UrlPatterns.getUrlRegex().replace(text, Localizer.translate("localSub.url"))
    }
}
