/*
 * Builds and connects the app's shared stores, routing engine and route controller around one
 * PlatformHost, and runs their background work on its own coroutine scope. At construction it sets
 * the store's entry transform, starts restore followed by refresh, and subscribes several times to
 * the tunnel's status flow. Only status changes after the first observed value trigger a refresh,
 * and any status other than Running empties trackedIds. Init blocks and property initializers run
 * in declaration order, so preload is launched after the routes and preferences fields are
 * assigned.
 * The start-up block stands after the last field, so the work it launches finds every field
 * assigned. The members import pasted share and router links and client-bundle files, pair with
 * routers under a PIN, sync profiles and local subscriptions, start and stop the tunnel, and
 * measure node latencies.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.engine.NativeEngine
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.engine.fetchSubscription
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.AppShareCode
import com.norletor.app.shared.model.ClientBundle
import com.norletor.app.shared.model.DrillRuleSet
import com.norletor.app.shared.model.ImportCode
import com.norletor.app.shared.model.ImportPairing
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.model.PolicyDrill
import com.norletor.app.shared.model.PolicyEntries
import com.norletor.app.shared.model.Profile
import com.norletor.app.shared.model.ProfileSync
import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.RouterInfo
import com.norletor.app.shared.model.RouterRegions
import com.norletor.app.shared.model.ShareCodec
import com.norletor.app.shared.model.ShareLinkParser
import com.norletor.app.shared.model.ShareNode
import com.norletor.app.shared.model.UserRule
import com.norletor.app.shared.platform.CryptoHelper
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.router.PairingState
import com.norletor.app.shared.router.PairingState2
import com.norletor.app.shared.router.RoutePatterns
import com.norletor.app.shared.router.create
import com.norletor.app.shared.router.lookupIp
import com.norletor.app.shared.router.resolveHostIp
import com.norletor.app.shared.router.RouterService
import com.norletor.app.shared.router.UnlockState
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.BackgroundStore
import com.norletor.app.shared.store.EncodedImageBytes
import com.norletor.app.shared.store.hasRuleChanges
import com.norletor.app.shared.store.isImage
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.store.PolicyEntriesQuery
import com.norletor.app.shared.store.PolicyEntryStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.SkippedNode
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.tunnel.isDisconnected
import com.norletor.app.shared.tunnel.isIdle
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@OptIn(ExperimentalEncodingApi::class)
class ConfigImporter(
    val platform: PlatformHost,
) {

    /**
     * Wraps a status so every key in one measurement batch points at the same captured instance.
     */
    internal class ActiveTunnel(val status: TunnelStatus)

    private class Aborted : Exception()

    /**
     * For a sealed string, name holds the router name, data the decoded salt, version the
     * iteration count and checksum the encrypted data text.
     * Plain class, so equality compares references, not the ByteArray contents.
     */
    internal class Payload(val name: String, val data: ByteArray, val version: Int, val checksum: String)

    val store: AppDataStore = AppDataStore(platform.router)

    val latencyFlow: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the scope and the other
     * collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Held for the whole PIN exchange, so concurrent pairShareCode calls wait and only one prompt
     * is active at a time.
     * Held for a whole pairing attempt, so a second caller of runLocked waits until the first one
     * finishes.
     */
    private val sessionMutex = Mutex()

    /** Serialises imports, syncs and connects, and one share-sync pass at a time. */
    private val storeMutex = Mutex()

    private val trackedIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * The engine is built on first access. cacheStore gets a provider lambda, so creating
     * cacheStore does not create the engine.
     */
    // Created on first use; stays null when the platform offers no bridge or the engine cannot be built.
    val engine: RoutingEngine? by lazy {
        // The new engine is preloaded with the preference keys the preferences report as
        // available. A preload failure is swallowed, so the created engine is still kept.
        platform.textFormatter?.let { bridge ->
            runCatching { RoutingEngine(NativeEngine(bridge)) }.getOrNull()?.also { created ->
                runCatching {
                    created.setGeoTags(platform.preferences.keys.filter(platform.preferences::containsKey))
                }
            }
        }
    }

    private val policyStore: PolicyEntryStore? by lazy {
        platform.updater?.let { PolicyEntryStore(it) }
    }

    val cacheStore = LocalSubscriptionStore(store, { engine }, ::fetchSubscription)

    private val routes = RouteViewModel(platform, store, scope)

    private val preferences = BackgroundStore(platform.router)

    val refreshCounter: MutableStateFlow<Int> = MutableStateFlow(0)

    init {
        scope.launch {
            preload()
        }
    }

    /** ids com refresh de assinatura em andamento. */
    val selectedIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())

    /**
     * Keys come from buildLatencyKey, so the same node id under two profiles is stored twice.
     */
    // Latency per node key; -1 marks a node whose latency is being measured.
    internal val latencyByTag: SnapshotStateMap<String, Int> = mutableStateMapOf()

    internal val latencyHistory = LatencyHistory(platform.router)

    /**
     * Holds the tunnel status saved with each latency measurement, under the same key as
     * latencyByTag. getLatency compares it with the live status.
     * Compose snapshot map, so composables that read it recompose when entries change.
     */
    internal val tunnelsById: SnapshotStateMap<String, ActiveTunnel> = mutableStateMapOf()

    /** Held while a selection is pushed to the running tunnel, so pushes never interleave. */
    private val tunnelMutex = Mutex()

    /**
     * Null means no pairing prompt is active.
     * Starts as null, and collectors see null until a SyncState is assigned.
     * Set back to null whenever a pairing attempt ends, including on cancellation or exception.
     */
    private val _importStatus: MutableStateFlow<SyncState?> = MutableStateFlow(null)

    /**
     * This is the read-only view of _importStatus and starts as null.
     */
    val importStatus: StateFlow<SyncState?> = _importStatus

    /**
     * The watcher is created on first access and receives this importer.
     */
    private val watcher by lazy { TunnelWatcher(this) }

    init {
        /**
         * This is set before any coroutine is launched, so the work started below already finds
         * the transform in place.
         */
        store.entryTransform = { json, entries -> buildConfig(json, entries) }

        scope.launch {
            // Both calls run in one coroutine, so refresh starts only after restore returns.
            restore()
            refresh()
        }

        scope.launch {
            var previous: TunnelStatus? = null
            platform.tunnelConfig.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status -> previous = status }
        }

        scope.launch {
            // The value already present at start is not a change.
            var first = true
            platform.tunnelConfig.state
                .map { it.status }
                .distinctUntilChanged()
                .collect {
                    // A StateFlow gives a new collector its current value first. For example,
                    // Stopped then Running skips Stopped and refreshes once, on Running.
                    if (first) {
                        first = false
                    } else {
                        refresh()
                    }
                }
        }

        scope.launch {
            // Any non-Running status clears the set. Running then Stopped empties it, and repeated
            // equal statuses are filtered out first.
            platform.tunnelConfig.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    if (status !is TunnelStatus.Running) trackedIds.clear()
                }
        }
    }

    // Port of the endpoint of a running tunnel, or null when none is running.
    internal fun runningPort(): Int? {
        // The as? cast gives null for every non-Running status. Running with endpoint port 1080
        // returns 1080, and Running with a null endpoint returns null.
        val running = platform.tunnelConfig.state.value.status as? TunnelStatus.Running
        if (running != null) {
            val endpoint = running.endpoint
            if (endpoint != null) {
                return endpoint.port
            }
        }
        return null
    }

    /** Start-up work before the first refresh: failovers of router profiles, then the tunnel watcher. */
    private suspend fun restore() {
        restoreRouterFailovers()
        watcher.start(scope)
    }

    /**
     * Brings the store in line with the tunnel at start and after every status change: the
     * kernel's live selections, then the region lookup of new share nodes.
     */
    internal suspend fun refresh() {
        applyFailoverGroups()
        launchShareSync()
    }

    /** Builds the routing engine off the caller's thread, so the first import does not wait for it. */
    private fun preload() {
        engine
    }

    /** The store's entry transform: the engine's entry plan for a bundle source and its selections. */
    private fun buildConfig(json: JsonObject, entries: Map<String, String>): JsonObject? =
        engine?.entryPlan(json, entries)?.get("entry") as? JsonObject

    /** Runs one push to the running tunnel; pushes run one at a time under tunnelMutex. */
    private suspend fun executePush(block: suspend CoroutineScope.() -> Unit) =
        tunnelMutex.withLock { coroutineScope { block() } }

    /*
     * Keeps router state in step with its stores and shared flows. launchShareSync runs under a lock,
     * walks share profiles and resolves each new node link's host to an IP, saving it through
     * setNodeSid. fetchBackground saves a category's background settings, then stores or removes its
     * image in the background store. Each image change increments refreshCounter so observers reload it.
     * The remaining getters return the fields.
     */
    private fun launchShareSync() {
        scope.launch {
            // Holding the lock means that two launched passes run one after the other instead of
            // interleaving over the same profiles.
            storeMutex.withLock {
                val storeState = store.state.value
                // This builds profileId-to-link pairs only from share profiles that have no server
                // card, and only from nodes whose region is still empty.
                val newLinks =
                    storeState.profiles
                        .filter { it.kind == "share" && store.getServerCard(it, storeState) == null }
                        .flatMap { profile ->
                            profile.nodes
                                .filter { it.region.isEmpty() }
                                .map { profile.id to it.link }
                        }
                for ((profileId, link) in newLinks) {
                    // Once the tunnel is no longer connected, the loop ends and the remaining pairs
                    // are left for a later pass.
                    if (!isTunnelConnected(platform.tunnelConfig.state.value.status)) break
                    // The key joins profile id and link, so the same link under profiles p1 and p2
                    // gives two keys, "p1|link" and "p2|link".
                    val key = "$profileId|$link"
                    // The key is added before parsing, so a pair whose parse or lookup fails below
                    // is still skipped by every later pass.
                    if (!trackedIds.add(key)) continue
                    // A link with no parsable host, or a host that resolves to no IP, is skipped
                    // without any record.
                    val host = ShareLinkParser.parseServerUri(link)?.host ?: continue
                    val ip = resolveHostIp(host) ?: continue
                    store.setNodeSid(profileId, link, ip)
                }
            }
        }
    }

    fun getSettings(): LocalSubscriptionStore = cacheStore

    fun getRouter(): RouteViewModel = routes

    fun getVersionStore(): BackgroundStore = preferences

    fun getRevision(): MutableStateFlow<Int> = refreshCounter

    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun fetchBackground(
        category: String,
        background: RouterBackground?,
        force: Boolean = false,
        downloader: (suspend () -> ByteArray?)?,
    ) {
        if (force) connectTunnel()
        // The settings copy is kept without the inline image data.
        store.setBackground(category, background?.copy(data = null))

        // A null or empty version clears the saved image, and refreshCounter is bumped only when an
        // image was really removed.
        if (background == null || background.version.isEmpty()) {
            if (preferences.getBackgroundName(category) != null) {
                preferences.removeBackground(category)
                refreshCounter.update { it + 1 }
            }
            return
        }
        // A version that is already saved needs no work and no bump.
        if (preferences.getBackgroundName(category) == background.version) return

        // These two versions use the bundled image bytes.
        val asset =
            EncodedImageBytes.bytes.takeIf {
                background.version == "c186487334799882" ||
                    background.version == "77479b6de9584e4a"
            }
        // Sources are tried in order: bundled bytes, then inline Base64 that decodes and passes
        // isImage, then the downloader. If all give null, it returns with only the settings copy
        // updated.
        val imageBytes =
            asset
                ?: background.data
                    ?.let { runCatching { Base64.decode(it) }.getOrNull() }
                    ?.takeIf { isImage(it) }
                ?: runCatching { downloader?.invoke() }.getOrNull()
                ?: return
        if (force) connectTunnel()
        withContext(Dispatchers.Default) {
            preferences.saveBackground(category, background.version, imageBytes)
        }
        // The bump tells observers to reload the image for this category.
        refreshCounter.update { it + 1 }
    }

    /*
     * Keeps local subscriptions refreshed and tracks which refreshes are running.
     * refreshLocalSubscription marks the subscription id in selectedIds and runs the store refresh
     * on the Default dispatcher. On success it reloads the profile, then turns the outcome into a
     * localized Notice and always clears the id. restoreRouterFailovers walks the router
     * profiles and restores failovers that are missing. It calls pushActiveProfile once, and only
     * if the active profile got its failover back.
     */
    /**
     * Restaura o auto-failover de roteadores cujo failover ficou `null`.
     *
     * Escopo intencionalmente restrito:
     * - so perfis `router` cujo bundle tem failover configurado (`hasFailover`) e cuja
     *   assinatura local esta em `Availability.Ready`;
     * - se o failover do perfil ativo voltar, `pushActiveProfile` e chamado no final.
     */
    internal suspend fun restoreRouterFailovers() {
        // This flag is set only for the active profile, so restoring other routers never triggers
        // pushActiveProfile.
        var changed = false
        val routers = store.state.value.profiles.filter { it.kind == "router" }
        for (profile in routers) {
            val bundle = store.getBundle(profile.id) ?: continue
            // A bundle qualifies only when failover is null, hasFailover reports one is configured
            // and the local subscription is Ready.
            if (bundle.failover == null && bundle.hasFailover() &&
                cacheStore.checkAvailability(profile.id) == LocalSubscriptionStore.Availability.Ready
            ) {
                cacheStore.refreshNodes(profile.id)
                // The bundle is looked up again because the copy read above still has failover
                // null from before the restore.
                if (profile.id == store.getActiveProfile()?.id &&
                    store.getBundle(profile.id)?.failover != null
                ) {
                    changed = true
                }
            }
        }
        if (changed) {
            pushActiveProfile()
        }
    }

    /**
     * The state is read on the Default dispatcher, not on the caller's dispatcher.
     */
    suspend fun subscriptionState(profileId: String): LocalSubscriptionStore.Availability =
        withContext(Dispatchers.Default) {
            cacheStore.checkAvailability(profileId)
        }

    suspend fun refreshLocalSubscription(profileId: String, subscriptionId: String): Notice {
        selectedIds.update { it + subscriptionId }
        try {
            val result = withContext(Dispatchers.Default) {
                cacheStore.refreshSubscription(profileId, subscriptionId, runningPort())
            }
            // Only Refreshed reloads the profile, so Failed and Unavailable results leave the loaded
            // profile as it was.
            if (result is LocalSubscriptionStore.RefreshResult.Refreshed) {
                reconnectIfProfileMatches(profileId)
            }
            return when (result) {
                is LocalSubscriptionStore.RefreshResult.Refreshed -> appendInvalid(
                    Notice.success(
                        Localizer.format("localSub.refreshed", "name" to result.name, "n" to result.nodes),
                    ),
                    result.invalid,
                )
                is LocalSubscriptionStore.RefreshResult.Failed -> Notice.error(
                    Localizer.format("localSub.refreshFailed", "name" to result.name, "reason" to result.reason),
                )
                is LocalSubscriptionStore.RefreshResult.Unavailable -> Notice.error(result.reason)
            }
        } finally {
            // This runs in finally, so the id is removed even when the refresh throws or the
            // coroutine is cancelled.
            selectedIds.update { it - subscriptionId }
        }
    }

    /** Обновляет указанные подписки профиля по одной и возвращает уведомление с итогом. */
    suspend fun refreshNodes(profileId: String, ids: List<String>): Notice {
        selectedIds.update { it + ids }
        try {
            val results = ArrayList<LocalSubscriptionStore.RefreshResult>()
            for (id in ids) {
                val result = withContext(Dispatchers.Default) {
                    getSettings().refreshSubscription(profileId, id, runningPort())
                }
                selectedIds.update { it - id }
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
            val failedNames = failed.joinToString(separator = Localizer.translate("localSub.nameSep")) { it.name }
            val notice = when {
                failed.isEmpty() -> Notice.success(Localizer.format("localSub.refreshedAll", "n" to ok))
                ok == 0 -> Notice.error(Localizer.format("localSub.refreshedNone", "failed" to failed.size, "names" to failedNames))
                else -> Notice.error(Localizer.format("localSub.refreshedPartly", "ok" to ok, "failed" to failed.size, "names" to failedNames))
            }
            val invalid = results.filterIsInstance<LocalSubscriptionStore.RefreshResult.Refreshed>().flatMap { it.invalid }
            return appendInvalid(notice, invalid)
        } finally {
            selectedIds.update { it - ids.toSet() }
        }
    }

    private fun appendInvalid(notice: Notice, invalid: List<RoutingEngine.InvalidNode>): Notice {
        if (invalid.isEmpty()) return notice
        val list = formatNodeList(invalid.map { Localizer.format("localSub.invalidItem", "name" to it.name, "detail" to it.detail) }, Localizer.translate("nodes.listSep"))
        val text = Localizer.format("localSub.invalidNodes", "n" to invalid.size, "list" to list)
        return Notice.error(notice.text + Localizer.translate("notice.sep") + text)
    }

    internal fun describeSkipped(skipped: List<SkippedNode>): String {
        val bundle = store.getActiveProfile()?.let { store.getBundle(it.id) }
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
        val joined = formatNodeList(list, Localizer.translate("tunnel.skippedSep"))
        return Localizer.format("tunnel.skippedNodes", "n" to skipped.size, "list" to joined)
    }

    /*
     * Starts, stops and refreshes the tunnel from the active profile's resolved selection, and answers
     * latency lookups for nodes. Manual and startup connects run on the supplied scope under storeMutex
     * and hand the selection to ConnectOnStartup on the main dispatcher. A config pushed while
     * connected goes through buildHotSwapConfig, which can embed an engine swap plan so the running
     * tunnel changes in place. Latency reads check latencyByTag against the tunnel status saved in
     * tunnelsById.
     */

    /** Joins at most five items and appends a localized "and n more" suffix for the rest. */
    private fun formatNodeList(nodes: List<String>, separator: String): String {
        val head = nodes.take(5).joinToString(separator)
        return if (nodes.size > 5) {
            // With 7 nodes, the first five are joined and the suffix gets n = 2. With 5 or fewer
            // nodes, no suffix is added.
            head + Localizer.format("nodes.listMore", "n" to nodes.size - 5)
        } else {
            head
        }
    }

    /**
     * Re-pushes config only when the active profile is the given one, the tunnel is connected and
     * a selection resolves. If any check fails, it returns without a sign.
     */
    private suspend fun reconnectIfProfileMatches(profileId: String) {
        val active = store.getActiveProfile() ?: return
        if (active.id != profileId) return
        if (!isTunnelConnected(platform.tunnelConfig.state.value.status)) return
        val selection = store.buildShareLink(platform.preferences.keys) ?: return
        pushConfig(selection)
    }

    internal suspend fun pushConfig(config: String) {
        val backendConfig = platform.tunnelConfig
        // JSON parsing and hashing run off the caller's dispatcher. connect receives either the
        // plain config or the config with the hot-swap plan.
        val withKey = withContext(Dispatchers.Default) { buildHotSwapConfig(config) }
        backendConfig.start(withKey)
    }

    /**
     * On a running tunnel, attaches a hot-swap plan to the new config when the engine
     * can apply the change without a full restart; otherwise returns the config unchanged.
     */
    private fun buildHotSwapConfig(baseConfig: String): String {
        // A plan is built only for Running. Paused, Starting and other states get the plain
        // config.
        if (platform.tunnelConfig.state.value.status !is TunnelStatus.Running) return baseConfig
        val engine = this.engine ?: return baseConfig
        val currentConfig = platform.tunnelConfig.lastError ?: return baseConfig
        return runCatching {
            val oldConfig = JsonCodec.json.parseToJsonElement(currentConfig).jsonObject
            val newConfig = JsonCodec.json.parseToJsonElement(baseConfig).jsonObject
            val oldMode = stringField(oldConfig, "mode")
            val newMode = stringField(newConfig, "mode")
            // Both configs must be in "full" mode for the same profileId. Otherwise the change
            // needs a full restart config.
            if (oldMode != "full" || newMode != "full" ||
                stringField(oldConfig, "profileId") != stringField(newConfig, "profileId")
            ) return baseConfig
            // JsonElement equality is structural, so any difference in "apps", order included,
            // rules out a hot swap.
            if (oldConfig["apps"] != newConfig["apps"]) return baseConfig
            val oldFull = normalizeFullConfig(oldConfig)
            val newFull = normalizeFullConfig(newConfig)
            // The plan compares normalized forms, so a missing "full", "config" or "ruleFiles"
            // counts the same as an empty one.
            val plan = engine.swapPlan(oldFull, newFull)
            if (!plan.ok) return baseConfig
            buildJsonObject {
                // "base" ties the plan to the exact text of the config now applied, through its
                // SHA-256 hex.
                put("base", CryptoHelper.sha256Hex(currentConfig.encodeToByteArray()))
                put("endpoints", JsonArray(plan.endpoints.map { JsonPrimitive(it) }))
                put("outbounds", JsonArray(plan.outbounds.map { JsonPrimitive(it) }))
                put("remove", JsonArray(plan.remove.map { JsonPrimitive(it) }))
            }.let { hotSwap -> JsonObject(newConfig + ("hotSwap" to hotSwap)).toString() }
        }.getOrDefault(baseConfig)
    }

    private fun normalizeFullConfig(config: JsonObject): JsonObject {
        // A missing or non-object "full" becomes an empty object instead of failing.
        val full = config["full"] as? JsonObject ?: JsonObject(emptyMap())
        return buildJsonObject {
            put("config", full["config"] ?: JsonObject(emptyMap()))
            put("ruleFiles", full["ruleFiles"] ?: JsonObject(emptyMap()))
        }
    }

    fun toggleConnection() {
        if (!isDisconnected(platform.tunnelConfig.state.value)) {
            platform.tunnelConfig.stop()
        } else {
            val s = platform.tunnelConfig.state.value.status
            // When the connection is not counted as active but the tunnel is still Running, Paused
            // or Starting, the tunnel is stopped rather than started a second time.
            if (s is TunnelStatus.Running || s is TunnelStatus.Paused || s == TunnelStatus.Starting) {
                platform.tunnelConfig.stop()
            } else {
                startConnection(false)
            }
        }
    }

    fun autoConnect() {
        if (!store.state.value.connectOnStartup) return
        // Auto-connect requires status to be exactly Stopped. strict is passed as true.
        if (platform.tunnelConfig.state.value.status != TunnelStatus.Stopped) return
        startConnection(true)
    }

    private fun startConnection(strict: Boolean) {
        scope.launch {
            storeMutex.withLock {
                val active = store.getActiveProfile()
                val profileState = when {
                    // A rotated profile is reported before an unpaired one, and both block
                    // connecting.
                    active?.rotated == true -> "profile.rotated"
                    active?.unpaired == true -> "profile.unpaired"
                    else -> null
                }
                if (profileState != null) {
                    NoticeManager.showError(Localizer.translate(profileState))
                } else {
                    val selection = store.buildShareLink(platform.preferences.keys)
                        ?: return@launch
                    withContext(Dispatchers.Main) {
                        ConnectOnStartup(strict, this@ConfigImporter, selection).run(this)
                    }
                }
            }
        }
    }

    /** Builds a "profileId/nodeId" key for latency maps. */
    fun buildLatencyKey(profileId: String, nodeId: String): String = "$profileId/$nodeId"

    /** Get latency for a node. Returns null if the tunnel status has changed since measurement. */
    fun getLatency(profileId: String, nodeId: String): Int? {
        val key = buildLatencyKey(profileId, nodeId)
        val stored = tunnelsById[key]
        // Example: status saved as Running and now Paused returns null, even if latencyByTag has a
        // value. A key with no saved status returns latencyByTag's value directly.
        if (stored != null && stored.status != platform.tunnelConfig.state.value.status) return null
        return latencyByTag[key]
    }

    /*
     * Tracks latency measurement and profile or node selection for a tunnel app, deciding from the
     * current tunnel status and platform records which profiles may be measured or switched.
     * Measurement marks each node key with -1 and records the status it started under in two shared
     * maps, then hands the work to a coroutine. Selection methods update the active profile or node in
     * the store, then in a launched coroutine sync the router before applying the selection.
     */
    /**
     * True only while some batch has been started and a non-router profile still has a node at -1.
     */
    fun isSwitchPending(): Boolean =
        tunnelsById.isNotEmpty() &&
            store.state.value.profiles
                .any { it.kind != "router" && it.nodes.any { n -> getLatency(it.id, n.tag) == -1 } }

    /**
     * A running tunnel in filter-direct mode also needs records, as any non-running, non-starting
     * status does.
     */
    fun isConnected(): Boolean = when (val t = platform.tunnelConfig.state.value.status) {
        TunnelStatus.Starting -> false
        is TunnelStatus.Running -> !t.filterDirect || platform.records != null
        else -> platform.records != null
    }

    /**
     * If any active entry is already at -1, nothing new starts, so batches never overlap.
     */
    fun measureUnmeasured(scope: CoroutineScope) {
        val entries = store.getShareEntries().filter { (profile, _) -> isActiveProfile(profile) }
        val hasMeasured = entries.any { (profile, node) -> getLatency(profile.id, node.tag) == -1 }
        if (hasMeasured) return
        startMeasurement(entries, scope)
    }

    fun measureNode(profile: Profile, node: ShareNode, scope: CoroutineScope) {
        if (getLatency(profile.id, node.tag) == -1) return
        if (!isActiveProfile(profile)) return
        startMeasurement(listOf(profile to node), scope)
    }

    /**
     * With a running, non-filter-direct tunnel only the store's active profile qualifies: if "a"
     * is active, "a" gives true and "b" false.
     */
    fun isActiveProfile(profile: Profile): Boolean =
        when (val status = platform.tunnelConfig.state.value.status) {
            is TunnelStatus.Running ->
                if (status.filterDirect) {
                    platform.records != null
                } else {
                    profile.id == store.getActiveProfile()?.id
                }
            TunnelStatus.Starting -> false
            else -> platform.records != null
        }

    private fun startMeasurement(entries: List<Pair<Profile, ShareNode>>, scope: CoroutineScope) {
        // The status is read once, so the guard and the launched work see the same value.
        val snapshot = ActiveTunnel(platform.tunnelConfig.state.value.status)
        val running = snapshot.status as? TunnelStatus.Running
        val records = platform.records
        if (entries.isEmpty() || (running == null && records == null)) return
        val keys = entries.map { (profile, node) -> buildLatencyKey(profile.id, node.tag) }
        for (key in keys) {
            tunnelsById[key] = snapshot
            // Marked before the launch so calls arriving meanwhile already see the node as in
            // progress.
            latencyByTag[key] = -1
        }
        scope.launch { CheckAllJob(running, entries, this@ConfigImporter, snapshot, records).runSuspend(this) }
    }

    fun isTunnelBusy(): Boolean = !isIdle(platform.tunnelConfig.state.value)

    /**
     * Returns quietly when there is no client, active profile or router, and command failures are
     * swallowed.
     */
    private suspend fun syncRouterSelection() {
        val client = platform.routerClient ?: return
        val profile = store.getActiveProfile() ?: return
        val routerId = profile.router?.id ?: return
        if (!isTunnelBusy()) {
            runCatching { client.sendCommand(routerId, "select", profile.id) }
        }
    }

    fun selectMatchingProfile(query: String) {
        if (isTunnelBusy()) return
        val profile = store.getLastProfile(query) ?: return
        store.activateProfile(profile.id)
        // The router is synced before the selection is applied, both inside one launch.
        scope.launch {
            syncRouterSelection()
            pushActiveProfile()
        }
    }

    fun selectProfile(profileId: String) {
        if (isTunnelBusy()) return
        // Reselecting the active profile is a no-op.
        if (profileId == store.getActiveProfile()?.id) return
        store.activateProfile(profileId)
        scope.launch {
            syncRouterSelection()
            pushActiveProfile()
        }
    }

    fun selectNode(profile: Profile, node: ShareNode, scope: CoroutineScope) {
        // The active profile's node switches through the caller's scope even while the tunnel is
        // busy; other profiles use the class scope.
        if (profile.id == store.getActiveProfile()?.id) {
            startTunnel(node.tag, scope)
            return
        }
        if (isTunnelBusy()) return
        store.selectProfileNode(profile.id, node.tag)
        this.scope.launch {
            syncRouterSelection()
            pushActiveProfile()
        }
    }

    private fun matchesStoredNode(profile: Profile, node: ShareNode): Boolean {
        val stored = store.state.value.profiles
            .firstOrNull { it.id == profile.id }
            ?.nodes
            ?.firstOrNull { it.tag == node.tag }
        // False when the profile or tag is absent from the stored state, or when link or gen
        // differ.
        return stored != null && stored.link == node.link && stored.gen == node.gen
    }

    /*
     * Connects stored app state to the running tunnel. Changes to the active node, bundle flags or
     * region are written to the store first. When the tunnel is up, a push is then launched on a
     * coroutine to bring the live configuration in line. Latency results reach the shared map and
     * history only while the node and tunnel that started the measurement are still current, and
     * cached latencies are dropped when a node's link or generation changes. For router profiles, the
     * kernel's live selections are copied back into the store, and the stored routing rules are then
     * checked against the running config for drift.
     */
    /*
     * latencyByTag and tunnelsById are shared with the caller and keyed by the same latency key, built
     * from a profile id and a node tag.
     */

    /**
     * A result counts only if the holder is the very instance registered for this key (reference
     * equality, so a newer holder for the same node supersedes it), its tunnel status still equals
     * the live status, and matchesStoredNode agrees.
     */
    internal fun isNodeActive(
        profile: Profile,
        node: ShareNode,
        holder: ActiveTunnel,
    ) = tunnelsById[buildLatencyKey(profile.id, node.tag)] === holder &&
        holder.status == platform.tunnelConfig.state.value.status &&
        matchesStoredNode(profile, node)

    internal fun applyLatency(
        profile: Profile,
        node: ShareNode,
        latency: Int?,
        holder: ActiveTunnel,
    ) {
        if (!isNodeActive(profile, node, holder)) return
        val key = buildLatencyKey(profile.id, node.tag)
        /**
         * Null, zero and negative latencies all become a failed sample: for example, -1 is stored
         * as 0 in the map and recorded as null in the history.
         */
        val value = latency?.takeIf { it > 0 }
        latencyByTag[key] = value ?: 0
        latencyHistory.appendSample(key, value, false)
    }

    // Drops cached latencies of nodes whose link or generation changed.
    private fun pruneLatencies(prev: List<Profile>) {
        val oldProfiles = prev.associateBy { it.id }
        val newProfiles = store.state.value.profiles
        newProfiles.forEach { profile ->
            val old = oldProfiles[profile.id] ?: return@forEach
            val oldNodes = old.nodes ?: return@forEach
            val oldByTag = oldNodes.associateBy { it.tag }
            val newByTag = profile.nodes.associateBy { it.tag }
            (oldByTag.keys + newByTag.keys).forEach { tag ->
                val o = oldByTag[tag]
                val n = newByTag[tag]
                // Taking the union of tags covers added and removed nodes: a tag on one side only
                // compares a link against null, so its entry is always removed.
                if (o?.link != n?.link || o?.gen != n?.gen) {
                    latencyByTag.remove(buildLatencyKey(profile.id, tag))
                }
            }
        }
    }

    suspend fun autoLocate(): Notice {
        /**
         * A failed IP lookup and an IP that matches no catalog region both end in the same error
         * message.
         */
        val ip = lookupIp()
            ?: return Notice.error(Localizer.translate("home.locateFailed"))
        val group = JsonCodec.matchRegion(store.getRegionCatalog(), ip)
            ?: return Notice.error(Localizer.translate("home.locateFailed"))
        store.setDefaultRegion(group.id)
        return Notice.success(
            Localizer.format("home.autoLocated", "name" to group.label(Localizer.getCurrentLanguage())),
        )
    }

    fun startTunnel(nodeTag: String, scope: CoroutineScope) {
        store.setActiveNode(nodeTag)
        val status = platform.tunnelConfig.state.value.status
        // The active node is stored even when the tunnel is down, and the push happens only for a
        // connected tunnel, using the status read before the launch.
        if (!isTunnelConnected(status)) return
        scope.launch { executePush { ProxyRefresher(status, nodeTag, this@ConfigImporter).runSuspend(this) } }
    }

    fun updateBundleFlag(selector: String, value: String) {
        val profile = store.getActiveProfile() ?: return
        store.setSelection(profile.id, selector, value)
        val bundle = store.getBundle(profile.id) ?: return
        val flag = bundle.flags.firstOrNull { it.selector == selector }
        val status = platform.tunnelConfig.state.value.status
        // status and flag are captured before the launch, so the applier works on the state at
        // call time; flag is null when the bundle has no flag for this selector.
        // The selection is stored again inside the push, over any copy of the kernel's older one
        // that applyFailoverGroups made meanwhile.
        scope.launch { executePush { store.setSelection(profile.id, selector, value); BundleApplier(status, selector, value, flag, this@ConfigImporter, bundle).runSuspend(this) } }
    }

    private suspend fun reconcileBundle() {
        val status = platform.tunnelConfig.state.value.status
        // Drift is checked only against a running or paused tunnel, and a missing or unparsable
        // config on either side exits without a push.
        if (status !is TunnelStatus.Running && status !is TunnelStatus.Paused) return
        val currentRaw = platform.tunnelConfig.lastError ?: return
        val currentJson = runCatching { JsonCodec.json.parseToJsonElement(currentRaw).jsonObject }.getOrNull() ?: return
        val stored = store.buildShareLink(platform.preferences.keys) ?: return
        val storedJson = runCatching { JsonCodec.json.parseToJsonElement(stored).jsonObject }.getOrNull() ?: return
        if (modeOf(currentJson) != "full" || modeOf(storedJson) != "full") return
        // When both configs route all traffic, the rules are not compared; otherwise any rule
        // difference pushes the stored config.
        if (routesAllTraffic(currentJson) && routesAllTraffic(storedJson)) return
        val drift = hasRuleChanges(fullEntry(currentJson), fullEntry(storedJson))
        if (drift) pushConfig(stored)
    }

    internal suspend fun applyFailoverGroups() {
        val profile = store.getActiveProfile() ?: return
        if (profile.kind != "router") return
        val status = platform.tunnelConfig.state.value.status
        val endpoint = (status as? TunnelStatus.Running)?.endpoint ?: return
        val bundle = store.getBundle(profile.id) ?: return
        // Read and copied under the push lock, so a pick pushed meanwhile (updateBundleFlag) is not
        // overwritten by selections the kernel had before it.
        tunnelMutex.withLock {
            val realNodes = ProxyParser.create(endpoint).getAllValues()
            if (realNodes.isNullOrEmpty()) return
            // Selector groups whose tag matches a failover group are skipped, so only policies and the
            // remaining selectors take their live value, and a store write happens only when that
            // value differs.
            val failover = bundle.view.groups.filter { it.type == "failover" }.map { it.tag }.toSet()
            for (g in bundle.policies() + bundle.groups().filter { it.type == "selector" && it.tag !in failover }) {
                val now = realNodes[g.tag] ?: continue
                if (store.resolveSelection(profile.id, g.tag) != now) store.setSelection(profile.id, g.tag, now)
            }
        }
        // reconcileBundle runs last, after the store already holds the kernel's selections.
        store.getFlags(profile.id).forEach { (k, v) -> platform.preferences.putFlag(k, v) }
        reconcileBundle()
    }

    fun setIpv6(enabled: Boolean) { store.setIpv6(enabled); refreshTunnelState() }
    fun setBlockQuic(enabled: Boolean) { store.setBlockQuic(enabled); refreshTunnelState() }
    fun setDirectBypass(enabled: Boolean) { store.setAllTraffic(!enabled); refreshTunnelState() }
    fun setGoogleCnRewrite(enabled: Boolean) { store.setGoogleCnRewrite(enabled); refreshTunnelState() }

    fun setAppsMode(mode: String) {
        if (store.state.value.appsMode == mode) return
        store.setAppsMode(mode)
        refreshTunnelState()
    }

    fun setSelectorEnabled(selector: String, enabled: Boolean) {
        // Unlike the setters above, this one does not refresh the tunnel state.
        store.setAppSelected(selector, enabled)
    }

    /*
     * Turns pasted text into stored profiles and keeps a running tunnel in step with profile and sync
     * changes. importFromText first tries the whole text as an import link, then splits it into share
     * links. Link-less sealed codes go through pairing; other link-less codes are resolved by a locked
     * router run whose JSON reply must supply a server link. Pairing is a handshake: requestPairing
     * publishes a SyncState on importStatus and suspends until completePairing completes its
     * deferred.
     */
    /** Turns the Wi-Fi pause on or off, and restarts a running tunnel with the new config. */
    fun setAutoSync(enabled: Boolean) {
        store.setWifiPause(enabled)
        refreshTunnelState()
    }

    /**
     * Returns the store's answer unchanged, and refreshes the tunnel only when the profile was
     * newly excluded. The id is a Wi-Fi network name, added to the list the tunnel pauses on.
     */
    fun removeProfile(id: String): Boolean {
        val added = store.addPauseWifi(id)
        if (added) refreshTunnelState()
        return added
    }

    fun deleteProfile(id: String) {
        store.removeProfile(id)
        refreshTunnelState()
    }

    /** Restarts the connection when the tunnel is up or on its way up. */
    fun refreshTunnelState() {
        // Reads the current snapshot of the tunnel state once, so a change arriving after this
        // line does not trigger a restart.
        val status = platform.tunnelConfig.state.value.status
        if (status is TunnelStatus.Running || status is TunnelStatus.Starting ||
            status is TunnelStatus.Paused
        ) {
            startConnection(false)
        }
    }

    /** Completes the pending pairing request; a null code completes it without one. */
    fun completePairing(code: String?) {
        // With no pending request the call is ignored.
        val state = _importStatus.value ?: return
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
    private suspend fun requestPairing(name: String, error: String?, pin: Boolean = false): String? {
        val request = SyncState(name, error, pin, CompletableDeferred())
        // Overwrites any request already published, so observers see only the newest one.
        _importStatus.value = request
        return request.result.await()
    }

    /**
     * Imports whatever was pasted: an import link, or share links separated by whitespace.
     * Returns the notice to show.
     */
    suspend fun importFromText(text: String): Notice {
        val trimmed = text.trim()
        // V2 is tried before V1, and the first match returns at once without parsing share links.
        ShareLinkParser.parseImportV2(trimmed)?.let { return importConfig(it) }
        ShareLinkParser.parseImportV1(trimmed)?.let { return importProfile(it) }
        // Splits the untrimmed text, so whitespace-only tokens are passed to parseShare too.
        val links = text.split(Regex("\\s+"))
            .mapNotNull { ShareLinkParser.parseShare(it.trim()) }

        val resolved = mutableListOf<AppShareCode>()
        val pullLinkLess = links.filter { code -> code.isLinkEmpty }
        val importing = pullLinkLess.filter { it.sealed.isNotEmpty() }
        // If any sealed code matches an existing node, the whole import fails before any pairing
        // starts.
        if (importing.isNotEmpty() && hasNodeUpdates(importing)) {
            return Notice.error(Localizer.translate("pair.expired"))
        }
        // distinct drops repeated codes, so each code is paired or run once.
        for (code in pullLinkLess.distinct()) {
            if (code.sealed.isNotEmpty()) {
                // A null pairing result aborts the whole import, and codes already resolved in
                // this call are not stored.
                val added = pairShareCode(code) ?: return Notice.info(Localizer.translate("pair.cancelled"))
                resolved += added
                continue
            }
            val collector = create(runningPort())
            when (val run = runLocked(collector, code.router, code.gen, code.router.name, code.sid)) {
                is DecodeResult.Failed -> return run.notice
                is DecodeResult.Ok -> {
                    // runCatching turns malformed JSON or a non-object reply into null, which ends
                    // in the badConfig notice.
                    val serverLink = runCatching {
                        val payload = JsonCodec.json.parseToJsonElement(run.plain).jsonObject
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
        val before = store.state.value.profiles
        val added = store.importShareLinks(text, resolved)
        if (added > 0) {
            pruneLatencies(before)
            // Memory sync runs in a separate coroutine, so this function returns without waiting
            // for it.
            scope.launch { refresh() }
            launchShareSync()
        }
        // Zero added profiles is reported as an error, even when every link parsed.
        return if (added == 0) Notice.error(Localizer.translate("import.invalid"))
        else Notice.success(Localizer.format("import.added", "n" to added))
    }

    /*
     * Imports router configuration and unlocks PIN-protected share codes. PIN prompts are serialized
     * by a mutex, and the shared prompt state is cleared whenever pairing ends. importConfig pairs
     * with the router, validates the token and key it returns, then passes them to importProfile.
     * hasNodeUpdates compares each router's node generations against the share codes' gen values.
     */
    /** True when any router reports a node whose `g` is set and differs from the share code's gen. */
    private suspend fun hasNodeUpdates(codes: List<AppShareCode>): Boolean {
        val service = create(runningPort())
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

    private suspend fun pairShareCode(code: AppShareCode): AppShareCode? = sessionMutex.withLock {
        try {
            unlockShareCode(code)
        } finally {
            // Runs in finally, so the prompt is cleared even when unlocking throws or the
            // coroutine is cancelled.
            _importStatus.value = null
        }
    }

    /** Asks for the code's PIN until it unlocks the share code; null when the prompt is dismissed. */
    private suspend fun unlockShareCode(code: AppShareCode): AppShareCode? {
        var message: String? = null
        while (true) {
            val label = code.serverName.ifBlank { code.router.name }
            val pin = requestPairing(label, message) ?: return null
            // The unlock runs on the Default dispatcher, off the caller's thread.
            val unlocked = withContext(Dispatchers.Default) {
                ShareLinkParser.transformShare(code, pin)
            }
            if (unlocked != null) return unlocked
            // A wrong PIN loops back to ask again with this message, so only a dismissed prompt
            // ends without a result.
            message = Localizer.translate("pair.wrong")
        }
    }

    private suspend fun importConfig(code: ImportPairing): Notice {
        val service = create(runningPort())
        return when (val outcome = runLocked(service, code.router, code.nonce, code.router.name)) {
            is DecodeResult.Ok -> {
                val sync = parseSync(outcome.plain)
                    ?: return Notice.error(Localizer.translate("import.badConfig"))
                importProfile(ImportCode(code.router, sync))
            }
            is DecodeResult.Failed -> outcome.notice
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

    private fun failureResult(failure: PairingState2?): Notice = Notice.error(
        Localizer.translate(
            when (failure) {
                PairingState2.PairingDisabled -> "profile.syncDisabled"
                PairingState2.PairingUnsupported -> "pair.routerUpdate"
                PairingState2.PairingUnpaired -> "profile.unpaired"
                else -> "import.routerUnreachable"
            }
        )
    )

    /*
     * Imports a configuration held on a router by pairing with it under a code the user enters.
     * runLocked allows one attempt at a time through a mutex and resets the shared pairing state when
     * the attempt ends, whatever the outcome. pairWithRouter loops: it asks for a code, derives a key
     * from it, proves that key to the router and decrypts the sealed config it returns. A wrong code,
     * or an expired challenge while prompting, sends the loop round again with a reason; every other
     * router answer ends the attempt.
     */
    private suspend fun runLocked(
        routerService: RouterService,
        router: RouterInfo,
        nonce: String,
        deviceId: String,
        host: String = "",
        prompt: Boolean = false,
    ): DecodeResult {
        sessionMutex.lock()
        try {
            return pairWithRouter(routerService, router, nonce, deviceId, host, prompt)
        } finally {
            _importStatus.value = null
            sessionMutex.unlock()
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
    ): DecodeResult {
        if (prompt) connectTunnel()
        var currentNonce = nonce
        var failure: String? = null
        while (true) {
            // failure is null on the first round and afterwards holds the previous round's reason;
            // a null code means the user cancelled.
            val pin = requestPairing(deviceId, failure, prompt)
                ?: return DecodeResult.Failed(
                    Notice.info(if (prompt) Localizer.translate("settings.syncCancelled") else Localizer.translate("pair.cancelled")),
                )
            if (prompt) connectTunnel()
            // An empty host selects the message built from the nonce; otherwise the message binds
            // the host instead.
            val message = if (host.isEmpty()) ShareCodec.pairMessageBytes(router.id, currentNonce) else ShareCodec.shareMessageBytes(router.id, host)
            // Key derivation runs on the Default dispatcher, away from the caller's thread.
            val key = withContext(Dispatchers.Default) { BytesLoader(pin, message).runSuspend(this) }
            val proof = ShareCodec.sealPairToken(key, currentNonce)
            when (val open = routerService.login(router, currentNonce, proof, host)) {
                is UnlockState.UnlockOk -> {
                    // A config that will not decrypt with the derived key ends the attempt instead
                    // of asking again.
                    val text = ShareCodec.decryptText(key, open.sealed)
                        ?: return DecodeResult.Failed(Notice.error(Localizer.translate("import.badConfig")))
                    return DecodeResult.Ok(text)
                }
                is UnlockState.UnlockWrongCode -> failure = Localizer.format("pair.wrongRemaining", "n" to open.remaining)
                is UnlockState.UnlockLocked -> {
                    // Seconds rounded up to whole minutes.
                    val minutes = (open.retryAfterSeconds + 59) / 60
                    // For example, 61 seconds gives (61 + 59) / 60 = 2 minutes, and 60 seconds
                    // gives 1.
                    return DecodeResult.Failed(Notice.error(Localizer.format("pair.locked", "min" to minutes)))
                }
                is UnlockState.UnlockExpired -> {
                    if (!prompt) return DecodeResult.Failed(Notice.error(Localizer.translate("pair.expired")))
                    val fresh = routerService.pairingChallenge(router, host)
                    if (fresh !is PairingState2.PairingReady) return DecodeResult.Failed(failureResult(fresh))
                    // The next round builds its message and proof from this fresh nonce.
                    currentNonce = fresh.nonce
                    failure = Localizer.translate("pair.changed")
                }
                // These states end the attempt at once, with no retry.
                UnlockState.UnlockDisabled -> return DecodeResult.Failed(Notice.error(Localizer.translate("import.syncDisabled")))
                UnlockState.UnlockUnpaired -> return DecodeResult.Failed(Notice.error(Localizer.translate("profile.unpaired")))
                UnlockState.UnlockUnavailable, null -> return DecodeResult.Failed(Notice.error(Localizer.translate("import.routerUnreachable")))
            }
        }
    }

    /**
     * Pulls the profile from the router, checks and stores it, and reloads the running tunnel
     * with the selected profile.
     */
    private suspend fun importProfile(code: ImportCode): Notice {
        /**
         * The whole import runs under this mutex, so it never interleaves with other work holding
         * the same mutex, from the router fetch through saving and reloading.
         */
        storeMutex.withLock {
            // Tunnel status is read once before any network work, and the reload decision near the
            // end uses this snapshot.
            val tunnel = platform.tunnelConfig.state.value.status
            val service = create(runningPort())
            val router = code.router
            val token = code.sync.token

            // Each pairing state other than Ok returns a localized error before anything is parsed
            // or stored.
            val fetched = when (val state = service.fetchRouterSettings(router, token)) {
                PairingState.Unpaired -> return Notice.error(Localizer.translate("import.unpaired"))
                PairingState.Disabled -> return Notice.error(Localizer.translate("import.syncDisabled"))
                PairingState.Unavailable, null -> return Notice.error(Localizer.translate("import.routerUnreachable"))
                is PairingState.Ok -> {
                    // The body is decoded with the sync key, and a null result is reported as a
                    // bad configuration.
                    val bundle = decodeClientBundle(state.body, code.sync.key)
                        ?: return Notice.error(Localizer.translate("import.badConfig"))
                    applyConfigUpdate(service, router, code.sync, bundle.contentFilter)
                    // Only bundle versions up to 2 are accepted: version 3 returns the appTooOld
                    // error, version 2 continues.
                    if (bundle.version > 2) {
                        return Notice.error(Localizer.translate("bundle.appTooOld"))
                    }
                    // The download is passed as a lambda, so fetchBackground decides whether the
                    // router is contacted again.
                    fetchBackground(
                        router.id,
                        bundle.view.background,
                        downloader = { FetchWithProfile(service, code).run() },
                    )
                    bundle
                }
            }

            // A null gate means every rule set synced, and a failing tag ends the import before
            // the bundle is saved.
            when (val gate = syncRuleSets(service, router, token, fetched)) {
                is TagCheck.NeedsAppUpdate ->
                    return Notice.error(Localizer.format("ruleSet.needsAppUpdate", "tag" to gate.tag))
                is TagCheck.Failed ->
                    return Notice.error(Localizer.format("import.ruleSetFailed", "tag" to gate.tag))
                null -> Unit
            }

            // The value returned by the save, not the fetched bundle, is what the availability
            // check receives.
            val saved = store.saveBundle(fetched, code.sync, router)
            cacheStore.checkAvailability(saved)

            // The pushed configuration is the currently selected profile's config, which is not
            // necessarily the one just imported.
            if (isTunnelConnected(tunnel)) {
                val loaded = store.buildShareLink(platform.preferences.keys)
                if (loaded != null) pushConfig(loaded)
            }
            // The preference keys are reset only after any reload, to the rule tags the store
            // collects.
            platform.preferences.setKeys(store.collectRuleTags())
            return Notice.success(
                Localizer.format("import.configAdded", "name" to fetched.router.name)
            )
        }
    }

    /*
     * Imports a shared config string: a sealed JSON envelope is validated and unpacked, then decrypted
     * with a user-supplied password before being passed on, while any other string goes straight to
     * finishPairing. Decryption runs under a mutex so only one password loop runs at a time, and
     * _importStatus is cleared afterwards whatever the outcome.
     */
    // Pairing flow: parses a sealed config string, decrypts its payload under the lock,
    // and hands the result on to the finishing step.

    // Returns null when the string is not a well-formed sealed config.
    private fun parseSealed(raw: String): Payload? {
        return try {
            val json = JsonCodec.parseToJsonElement(raw).jsonObject
            if (json["format"]?.jsonPrimitive?.contentOrNull != "open-box-client-sealed") return null
            val kdf = json.getValue("kdf").jsonObject
            if (kdf["alg"]?.jsonPrimitive?.contentOrNull != "pbkdf2-sha256") return null
            val iter = kdf.getValue("iterations").jsonPrimitive.content.toInt()
            // An iteration count outside ShareCodec.portRange rejects the string before any
            // decryption is tried.
            if (iter !in ShareCodec.portRange) return null
            val routerName = json["router"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull.orEmpty()
            val salt = ShareCodec.decodeBase64OrNull(kdf.getValue("salt").jsonPrimitive.content) ?: return null
            Payload(
                name = routerName,
                data = salt,
                version = iter,
                checksum = json.getValue("data").jsonPrimitive.content,
            )
        } catch (_: Throwable) {
            // A missing key, a bad number or non-object JSON ends here, so unsealed input yields
            // null instead of throwing.
            null
        }
    }

    // Prompts for the password until decryption succeeds or the prompt is cancelled.
    private suspend fun decryptPayload(payload: Payload): String? {
        var error: String? = null
        while (true) {
            // A null password means the prompt was cancelled; error is null on the first prompt
            // and the wrong-password text after a failed attempt.
            val password = requestPairing(payload.name, error) ?: return null
            // Key derivation is CPU-bound, so it runs on the Default dispatcher; any decrypt
            // exception counts as a wrong password.
            val decrypted = withContext(Dispatchers.Default) {
                try {
                    LinkBuilder(password, payload).runSuspend(this)
                } catch (_: Throwable) {
                    null
                }
            }
            if (decrypted != null) return decrypted
            error = Localizer.translate("pair.wrong")
        }
    }

    suspend fun pair(serialized: String): Notice {
        /**
         * A string that fails sealed parsing is treated as a plain config.
         */
        val payload = parseSealed(serialized) ?: return importFiles(serialized)

        var decrypted: String? = null
        sessionMutex.withLock {
            try {
                decrypted = decryptPayload(payload)
            } finally {
                _importStatus.value = null
            }
        }
        /**
         * Null here means the password prompt was cancelled.
         */
        decrypted ?: return Notice.info(Localizer.translate("pair.cancelled"))
        return importFiles(decrypted)
    }

    /*
     * Imports a client bundle from JSON text and applies it. The bundle is decoded and checked for
     * format and version, and its optional content filter and its rule-sets are installed. Its
     * background is then fetched, the bundle is saved, and the router's nodes are refreshed. The whole
     * import runs on the Default dispatcher while holding storeMutex, so it never overlaps other work
     * that uses the same lock. A separate helper opens an AES-GCM envelope stored as JSON and returns
     * its plaintext.
     */
    /**
     * Import a client bundle from its JSON text.
     */
    suspend fun importFiles(configText: String): Notice = withContext(Dispatchers.Default) {
        // Every store write below happens inside this lock, so the filter, rule-set and bundle
        // writes from two imports cannot interleave.
        storeMutex.withLock {
            // Any decode failure becomes null and returns the badFile error before anything has
            // been written.
            val bundle = runCatching {
                JsonCodec.json.decodeFromString(ClientBundle.serializer(), configText)
            }.getOrNull()
                ?: return@withContext Notice.error(Localizer.translate("import.badFile"))
            if (bundle.format != "open-box-client") {
                return@withContext Notice.error(Localizer.translate("import.badFile"))
            }
            // Versions up to 2 are accepted; 3 or higher is reported as needing a newer app.
            if (bundle.version > 2) {
                return@withContext Notice.error(Localizer.translate("bundle.appTooOld"))
            }
            // Install the bundle's content filter document, if it carries one.
            bundle.contentFilter?.let { filter ->
                val document = filter["document"]?.jsonPrimitive?.contentOrNull
                // A filter without a string "document" installs nothing. Otherwise the other keys
                // are stored as settings, so {"document":"d","mode":"m"} stores {"mode":"m"}
                // alongside "d".
                if (document != null) {
                    platform.settingsStore?.setSetting(
                        bundle.router.id,
                        JsonObject(filter.filterKeys { it != "document" }).toString(),
                        document,
                    )
                }
            }
            // Install the bundle's rule-sets before writing the bundle.
            for (ruleSet in bundle.ruleSets) {
                // Ignored tags are skipped without decoding or hash checks.
                if (platform.preferences.containsKey(ruleSet.tag)) continue
                // This aborts the whole import, but rule-sets already stored earlier in this loop
                // stay stored.
                if (RoutePatterns.geositeRegex.matches(ruleSet.tag)) {
                    return@withContext Notice.error(
                        Localizer.format("ruleSet.needsAppUpdate", "tag" to ruleSet.tag),
                    )
                }
                // Data is used only when the tag matches the host pattern; for any other tag, bytes
                // stays null and the import fails.
                val data = ruleSet.data?.takeIf { RoutePatterns.hostRegex.matches(ruleSet.tag) }
                val bytes = data?.let { runCatching { Base64.decode(it) }.getOrNull() }
                // An empty sha256 skips the hash check. Invalid Base64 or a hash mismatch aborts
                // the import.
                if (bytes == null || (ruleSet.sha256.isNotEmpty() && CryptoHelper.sha256Hex(bytes) != ruleSet.sha256)) {
                    return@withContext Notice.error(
                        Localizer.format("import.ruleSetFailed", "tag" to ruleSet.tag),
                    )
                }
                // Bytes are rewritten only when the stored hash differs from the declared one.
                if (platform.preferences.getValue(ruleSet.tag) != ruleSet.sha256) {
                    platform.preferences.putBlob(ruleSet.tag, bytes)
                }
            }

            // A single-router import link for the same router may carry sync settings.
            val singleImport = ShareLinkParser.parseJsonImport(configText)
                ?.takeIf { it.router.id == bundle.router.id }
            // When such a link matched, the background is fetched through it.
            val fetch = singleImport?.let { link -> suspend { FetchWithRouter(this@ConfigImporter, link).run() } }
            // The background is fetched before the bundle is saved, using the matching link's
            // router when there is one.
            fetchBackground(bundle.router.id, bundle.view.background, downloader = fetch)
            // Without a matching link, both overrides are null.
            val newId = store.saveBundle(
                bundle,
                sync = singleImport?.sync,
                lan = singleImport?.router,
            )
            cacheStore.refreshNodes(newId)
            platform.preferences.setKeys(store.collectRuleTags())
            Notice.success(Localizer.format("import.configAdded", "name" to bundle.router.name))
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

    /*
     * Pulls encrypted config documents for a router into a local cache, decodes encrypted client
     * bundles, runs policy drills against a lazily supplied entry store, and edits user rules.
     * applyConfigUpdate validates the update metadata and fetches and decrypts the document only when
     * its hash differs from the cached one. It then saves the document and bumps the shared counter.
     * drillProfile and drillRuleSet both lead into runDrill, which does the store work on the default
     * dispatcher and turns ordinary errors into a failure result. User rule edits write to the data
     * store before the active profile is re-pushed.
     */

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
        val cache = platform.settingsStore ?: return false
        if (meta == null) return false
        val sha256 = meta["sha256"]?.jsonPrimitive?.contentOrNull ?: return false
        // The hash must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected.
        if (!Regex("[a-f0-9]{64}").matches(sha256)) return false
        if (meta["version"]?.jsonPrimitive?.contentOrNull != "1") return false
        // The comparison is against the hash cached for this router id.
        val changed = cache.getSetting(routerInfo.id) != sha256
        // In a manual update, connectTunnel is called here and again after the fetch and after
        // decoding.
        if (manual) connectTunnel()
        val document = if (!changed) {
            ""
        } else {
            // The token and expected hash go with the request, and a null response aborts without
            // touching the cache.
            val encrypted = service.readSetting(routerInfo, sync.token, sha256) ?: return false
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
        if (cache.setSetting(routerInfo.id, metadata, document) != true) return false
        // The counter rises after every successful save, including unchanged ones. For example, if
        // the stored hash equals the incoming one, nothing is fetched and the method returns
        // false, but the counter still goes up.
        latencyFlow.update { it + 1 }
        return changed
    }

    /**
     * Reading value resolves the lazy on the first call, and null means drills are unavailable.
     */
    private fun getStore(): PolicyEntryStore? = policyStore

    /// Runs the drill of the policy group matching [query] in [profile]'s client bundle.
    suspend fun drillProfile(profile: Profile, query: PolicyEntriesQuery): PolicyPageResult {
        // A missing bundle and a missing policy drill both report that an update is needed.
        val bundle = store.getBundle(profile.id)
            ?: return PolicyPageResult.Failed(Localizer.translate("penetration.needUpdate"))
        // The first policy whose tag equals the query tag is used, and a matching policy with no
        // drill also fails.
        val drill = bundle.view.policies.firstOrNull { it.tag == query.name }?.drill
            ?: return PolicyPageResult.Failed(Localizer.translate("penetration.needUpdate"))
        return runDrill(drill, query)
    }

    /// Runs a drill made of the single [ruleSet].
    suspend fun drillRuleSet(ruleSet: DrillRuleSet, query: PolicyEntriesQuery): PolicyPageResult =
        runDrill(PolicyDrill(rulesets = listOf(ruleSet)), query)

    private suspend fun runDrill(drill: PolicyDrill, query: PolicyEntriesQuery): PolicyPageResult {
        val entryStore = getStore()
            ?: return PolicyPageResult.Failed(Localizer.translate("penetration.unsupported"))
        return try {
            // The entry lookup runs off the caller's dispatcher.
            val entries: PolicyEntries = withContext(Dispatchers.Default) {
                LoadPolicyEntries(entryStore, drill, query, this@ConfigImporter).run(this)
            }
            PolicyPageResult.Ok(entries)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to its toString text.
            PolicyPageResult.Failed(e.message ?: e.toString())
        }
    }

    /// Adds [rule] and re-pushes the active profile; false when the store rejects it.
    fun addUserRule(rule: UserRule): Boolean {
        // A rejected rule returns false without re-pushing the profile.
        if (!store.addUserRule(rule)) return false
        pushActiveProfile()
        return true
    }

    /// Removes [rule] from the store and re-pushes the active profile.
    fun removeUserRule(rule: UserRule) {
        // The store's result is not checked, so the profile is always re-pushed.
        store.removeUserRule(rule)
        pushActiveProfile()
    }

    /*
     * Re-syncs the active profile and stores a bundle's rule-set blobs in platform preferences.
     * isProfileSynced holds storeMutex for the whole check, so two checks never overlap. It first
     * requires the tunnel state to count as disconnected, then routes the profile to syncProfile or
     * importRouter by kind and turns the outcome into a boolean plus notices. syncRuleSets walks
     * rule sets in order and stops at the first tag that matches the geosite pattern or fails the host
     * pattern, download or checksum. Aborted is the private signal that turns a failed tunnel
     * check into false.
     */
    // -- Router sync --------------------------------------------------------

    private fun pushActiveProfile() {
        // Starts the re-push without waiting for it and returns at once; does nothing when there
        // is no active profile.
        store.getActiveProfile()?.let { profile -> scope.launch { reconnectIfProfileMatches(profile.id) } }
    }

    // Checks the tunnel, re-syncs the active profile and shows a notice when it was unpaired or rotated.
    suspend fun isProfileSynced(): Boolean = storeMutex.withLock {
        try {
            connectTunnel()
            val active = store.getActiveProfile() ?: return@withLock false
            // Only the kind "router" goes to syncProfile; every other kind, unknown ones included,
            // goes to importRouter.
            val outcome = if (active.kind == "router") {
                syncProfile(active)
            } else {
                importRouter(active)
            }
            if (outcome == ImportOutcome.Unpaired) {
                NoticeManager.showError(Localizer.translate("profile.unpaired"))
            }
            if (outcome == ImportOutcome.Rotated) {
                NoticeManager.showError(Localizer.translate("profile.rotated"))
            }
            // Unpaired and Rotated show a notice and yield false; only Updated or Unchanged count
            // as synced.
            return@withLock outcome is ImportOutcome.Updated || outcome is ImportOutcome.Unchanged
        } catch (e: Aborted) {
            return@withLock false
        }
    }

    private suspend fun connectTunnel() {
        val status = platform.tunnelConfig.fetchState()
        // Any state that isDisconnected rejects aborts the caller with Aborted.
        if (!isDisconnected(status)) throw Aborted()
    }

    private suspend fun syncRuleSets(
        service: RouterService,
        info: RouterInfo,
        routerId: String,
        bundle: ClientBundle,
        verify: Boolean = false,
    ): TagCheck? {
        for (ruleSet in bundle.ruleSets) {
            val tag = ruleSet.tag
            if (platform.preferences.containsKey(tag)) continue
            // Returns on the first match, so later rule sets in the bundle are not processed.
            if (RoutePatterns.geositeRegex.matches(tag)) return TagCheck.NeedsAppUpdate(tag)
            if (!RoutePatterns.hostRegex.matches(tag)) return TagCheck.Failed(tag)
            if (ruleSet.sha256.isNotEmpty() && platform.preferences.getValue(tag) == ruleSet.sha256) continue
            val bytes = service.fetchBytes(info, routerId, tag) ?: return TagCheck.Failed(tag)
            // An empty sha256 skips verification; otherwise the hex digest of the downloaded bytes
            // must equal it exactly.
            if (ruleSet.sha256.isNotEmpty() && CryptoHelper.sha256Hex(bytes) != ruleSet.sha256) {
                return TagCheck.Failed(tag)
            }
            // With verify, the tunnel is rechecked before each write; a Aborted here leaves
            // this blob unstored while earlier blobs stay.
            if (verify) connectTunnel()
            platform.preferences.putBlob(tag, bytes)
        }
        /**
         * Null means every rule set was skipped or stored.
         */
        return null
    }

    /**
     * Runs each profile sync while holding the injected mutex, so calls that share that mutex never
     * overlap.
     */
    /**
     * Syncs the profile with [profileId] under the sync mutex. Router profiles and
     * plain profiles take separate paths; an unpaired or rotated outcome leads to a
     * full import of the profile.
     */
    suspend fun syncProfile(profileId: String): Notice = storeMutex.withLock {
        try {
            // This runs before the profile lookup, so if it throws a Aborted, even an
            // unknown id gets the disconnect message.
            connectTunnel()
            val profile = store.state.value.profiles.find { it.id == profileId }
                ?: return describeResult(ImportOutcome.NotSyncable)
            // Only the exact kind "router" goes to the one-argument overload; any other kind takes
            // the plain path.
            val status = if (profile.kind == "router") syncProfile(profile) else importRouter(profile)
            return when (status) {
                // Unpaired and Rotated both fall back to a full import, and that import's result
                // is returned as is rather than passed through describeResult.
                ImportOutcome.Unpaired, ImportOutcome.Rotated -> importProfile(profile)
                else -> describeResult(status)
            }
        } catch (e: Aborted) {
            return Notice.info(Localizer.translate("settings.disconnectToSync"))
        }
    }

    /*
     * Runs one profile's router sync from the network down to a message for the user. importProfile
     * pairs with the router through a RouterCodec service, fetches the settings and checks them, then
     * writes the result into AppDataStore and passes the stored profile to importRouter.
     * describeResult turns every ImportOutcome into a localized Notice. connectTunnel runs
     * first and again after the network calls, just before anything is merged or written.
     */
    /**
     * Pulls a profile's configuration from its router. A profile of kind `router` re-fetches its whole
     * settings; any other profile re-enrolls each node still listed in the router's regions and replaces
     * that node's override by tag.
     */
    /** Sync one profile's config from its router. */
    private suspend fun importProfile(profile: Profile): Notice {
        connectTunnel()
        /**
         * A profile with no router ends as NotSyncable before any network work.
         */
        val router = profile.router ?: return describeResult(ImportOutcome.NotSyncable)
        val service = create(runningPort())
        if (profile.kind == "router") {
            val pairing = service.pairingChallenge(router, "")
            // Any pairing state other than Ready becomes an error result, because only a
            // ready state carries the nonce the next call needs.
            if (pairing !is PairingState2.PairingReady) return failureResult(pairing)
            // The null node id makes this a fetch for the whole router. A Failure already holds
            // its Notice and is returned as it is. A payload that parseSync rejects
            // becomes the bad-config error.
            val sync = when (val s = runLocked(service, router, pairing.nonce, profile.name, "", true)) {
                is DecodeResult.Failed -> return s.notice
                is DecodeResult.Ok -> parseSync(s.plain) ?: return Notice.error(Localizer.translate("import.badConfig"))
            }
            connectTunnel()
            return describeResult(syncProfile(profile.copy(sync = sync)))
        }
        val regions = service.fetchRegions(router) ?: return describeResult(ImportOutcome.Failed)
        val ov = linkedMapOf<String, ShareNode>()
        /**
         * Only nodes that match at least one link in the router's regions are refreshed. Other
         * nodes get no entry in the override map.
         */
        for (node in profile.nodes.filter { findMatchingMeta(it, regions) != null }) {
            // If a matched node yields no link, the whole import fails and no overrides are
            // written.
            val link = findMatchingMeta(node, regions) ?: return describeResult(ImportOutcome.Failed)
            val pairing = service.pairingChallenge(router, link.id)
            if (pairing !is PairingState2.PairingReady) return failureResult(pairing)
            // A blank link name falls back to the profile name.
            val result = runLocked(service, router, pairing.nonce, link.name.ifBlank { profile.name }, link.id, true)
            if (result is DecodeResult.Failed) return result.notice
            val obj = runCatching {
                JsonCodec.json.parseToJsonElement((result as DecodeResult.Ok).plain).jsonObject
            }.getOrNull()
            // JSON that cannot be parsed gives a null object, so both fields become empty strings
            // and the check below rejects them.
            val outbound = obj?.get("link")?.jsonPrimitive?.contentOrNull.orEmpty()
            val gen = obj?.get("gen")?.jsonPrimitive?.contentOrNull.orEmpty()
            val updated = ShareLinkParser.parseServerUri(outbound)
            // The generation token must be 16 lowercase hex digits.
            if (updated == null || !Regex("^[0-9a-f]{16}$").matches(gen)) {
                return Notice.error(Localizer.translate("import.badConfig"))
            }
            // Overrides are keyed by node tag in insertion order, so a repeated tag keeps the
            // later node.
            ov[node.tag] = node.copy(link = outbound, sid = link.id, gen = gen, genVerified = true)
        }
        /**
         * The profile may have been removed during the network calls, and then nothing is written.
         */
        if (store.state.value.profiles.none { it.id == profile.id }) return describeResult(ImportOutcome.NotSyncable)
        connectTunnel()
        /**
         * The profile list from before the override write is kept for pruneLatencies.
         */
        val existing = store.state.value.profiles
        store.setNodeOverrides(profile.id, ov)
        pruneLatencies(existing)
        val updated = store.state.value.profiles.first { it.id == profile.id }
        val merged = importRouter(updated)
        /**
         * Overrides were just written, so an Unchanged result from importRouter is still reported
         * as Updated with no notice.
         */
        return describeResult(if (merged == ImportOutcome.Unchanged) ImportOutcome.Updated() else merged)
    }

    /** Maps a sync outcome to the result shown to the user. */
    private fun describeResult(outcome: ImportOutcome): Notice = when (outcome) {
        is ImportOutcome.Updated ->
            outcome.notice?.let { Notice.success(Localizer.format("localSub.syncedWithNotice", "notice" to it) ?: Localizer.translate("settings.synced")) }
                ?: Notice.success(Localizer.translate("settings.synced"))
        ImportOutcome.Unchanged -> Notice.info(Localizer.translate("settings.syncUnchanged"))
        ImportOutcome.Unpaired -> Notice.error(Localizer.translate("profile.unpaired"))
        ImportOutcome.Rotated -> Notice.error(Localizer.translate("profile.rotated"))
        ImportOutcome.Disabled -> Notice.error(Localizer.translate("profile.syncDisabled"))
        is ImportOutcome.NeedsAppUpdate -> Notice.error(Localizer.format("ruleSet.needsAppUpdate", "tag" to outcome.tag))
        ImportOutcome.AppTooOld -> Notice.error(Localizer.translate("bundle.appTooOld"))
        else -> Notice.error(Localizer.translate("settings.syncFailed"))
    }

    /**
     * Syncs router profiles and the region rule sets their routers serve.
     */
    private suspend fun importRouter(profile: Profile): ImportOutcome {
        val router = profile.router ?: return ImportOutcome.NotSyncable
        connectTunnel()
        val before = store.buildShareLink(platform.preferences.keys)
        val service = create(runningPort())
        // Refresh the router's region list and background.
        val regions = service.fetchRegions(router) ?: return ImportOutcome.Failed
        connectTunnel()
        // Rotated profiles and profiles whose nodes no longer match the regions are marked rotated.
        if (profile.rotated || hasUnverifiedNode(profile.nodes, regions)) {
            store.markRotated(profile.id)
            disconnectIfSelected(profile.id)
            return ImportOutcome.Rotated
        }
        var updated = false
        if (platform.settingsStore != null) {
            val sync = store.state.value.profiles.firstOrNull {
                it.kind == "router" && it.router?.id == router.id && it.sync != null
            }?.sync
            if (sync != null) {
                val payload = service.fetchText(router, sync.token)?.let { decryptPayload(it, sync.key) }
                val contentFilter = payload?.let {
                    runCatching {
                        JsonCodec.json.parseToJsonElement(it).jsonObject["contentFilter"] as? JsonObject
                    }.getOrNull()
                }
                updated = applyConfigUpdate(service, router, sync, contentFilter, true)
            }
        }
        connectTunnel()
        fetchBackground(router.id, regions.background, true) { FetchByRouter(service, router).run() }
        fetchRegionRules(service, router, regions)
        connectTunnel()
        val regionsChanged = store.updateRouterRegions(router.id, regions)
        val after = store.buildShareLink(platform.preferences.keys)
        platform.preferences.setKeys(store.collectRuleTags())
        return if (!regionsChanged && after == before && !updated) ImportOutcome.Unchanged else ImportOutcome.Updated()
    }

    /**
     * Fetches router region rules into the preferences store. Skips non-host tags, blocked
     * rules, and rules whose stored sha256 matches; rules with an empty sha256 always
     * download.
     */
    private suspend fun fetchRegionRules(service: RouterService, router: RouterInfo, regions: RouterRegions) {
        val expanded = regions.groups.flatMap { group -> group.rules.flatMap { JsonCodec.expandRule(it) } }
        val seen = HashSet<String>()
        val rules = expanded.filter { seen.add(it.tag) }
        for (rule in rules) {
            if (!RoutePatterns.hostRegex.matches(rule.tag)) continue
            if (platform.preferences.containsKey(rule.tag)) continue
            if (rule.sha256.isNotEmpty() && platform.preferences.getValue(rule.tag) == rule.sha256) continue
            val fresh = service.downloadFile(router, rule.tag) ?: continue
            // An empty sha256 skips the check; a mismatching digest skips this rule.
            val verified = rule.sha256.isEmpty() || CryptoHelper.sha256Hex(fresh) == rule.sha256
            if (!verified) continue
            connectTunnel()
            platform.preferences.putBlob(rule.tag, fresh)
        }
    }

    private fun disconnectIfSelected(profileId: String) {
        val active = store.getActiveProfile()
        if (active?.id == profileId &&
            platform.tunnelConfig.state.value.status != TunnelStatus.Stopped
        ) platform.tunnelConfig.stop()
    }

    /*
     * Pulls a router's settings bundle for one profile, decodes it and saves it to the local store
     * only when it differs from what is already stored. syncProfile drives the whole path: read the
     * pairing state, parse the bundle with the sync key, sync the content filter and background,
     * re-read the profile, compare, check rule sets, then save and refresh nodes. connectTunnel
     * runs between the network steps. The routing engine and policy store are built lazily from the
     * platform host.
     */
    // Imports a router's profile configuration, syncs it with the local store and
    // tracks the tunnel state.
    private suspend fun syncProfile(profile: Profile): ImportOutcome {
        connectTunnel()
        /**
         * A profile without router or sync settings returns here, before any network call.
         */
        val router = profile.router ?: return ImportOutcome.NotSyncable
        val sync = profile.sync ?: return ImportOutcome.NotSyncable
        val client = create(runningPort())

        /**
         * Only Ok yields a body to parse. Every other pairing state ends the sync with its own
         * outcome.
         */
        val bundleJson = when (val state = client.fetchRouterSettings(router, sync.token)) {
            is PairingState.Ok -> state.body
            PairingState.Unpaired -> {
                connectTunnel()
                // An unpaired profile is flagged in the store and disconnected if it is the
                // selected one.
                store.setProfileUnpaired(profile.id, true)
                disconnectIfSelected(profile.id)
                return ImportOutcome.Unpaired
            }
            PairingState.Disabled -> return ImportOutcome.Disabled
            PairingState.Unavailable, null -> return ImportOutcome.Failed
        }

        connectTunnel()
        val bundle = decodeClientBundle(bundleJson, sync.key) ?: return ImportOutcome.Failed

        /**
         * The result is kept so the unchanged path below can still report Updated when only the
         * content filter changed.
         */
        val contentChanged = applyConfigUpdate(client, router, sync, bundle.contentFilter, true)
        fetchBackground(router.id, bundle.view.background, true) {
            FetchWithSyncToken(client, router, sync).run()
        }
        connectTunnel()
        // The profile may have changed or been removed while the network fetch was
        // in flight. Commit state from fresh app data.
        val current = store.state.value.profiles
            .firstOrNull { it.id == profile.id }
            ?: return ImportOutcome.NotSyncable
        /**
         * A bundle counts as unchanged only if all of these hold: the fingerprint matches, a
         * bundle is already stored, the sync settings are equal, the selection has not changed,
         * and the test sites and test settings equal the shared bundle's. For example, the same
         * fingerprint with different testSites still falls through to the full save.
         */
        if (bundle.fingerprint == profile.fingerprint && store.getBundle(profile.id) != null &&
            current.sync == sync && !store.hasSelectionChanged(profile.id, bundle) &&
            bundle.view.testSites == store.getSharedBundle(profile.id)?.view?.testSites &&
            bundle.view.testSettings == store.getSharedBundle(profile.id)?.view?.testSettings
        ) {
            store.setProfileUnpaired(profile.id, false)
            return if (contentChanged) ImportOutcome.Updated() else ImportOutcome.Unchanged
        }

        // Bundle format is newer than this app understands.
        if (bundle.version > 2) return ImportOutcome.AppTooOld
        /**
         * A null result lets the save go ahead. NeedsAppUpdate passes its tag into the outcome.
         */
        when (val gate = syncRuleSets(client, router, sync.token, bundle, true)) {
            is TagCheck.NeedsAppUpdate -> return ImportOutcome.NeedsAppUpdate(gate.tag)
            is TagCheck.Failed -> return ImportOutcome.Failed
            null -> Unit
        }
        connectTunnel()
        val activeProfile = store.getActiveProfile()
        /**
         * The store refreshes after saving only when this profile is the active one.
         */
        val shouldRefreshAfterSave = activeProfile?.id == profile.id
        store.saveBundle(bundle, sync, activate = shouldRefreshAfterSave)
        val nodes = cacheStore.refreshNodes(profile.id)
        /**
         * Preference keys are reset to the rule tags collected from the store after the bundle is
         * saved.
         */
        platform.preferences.setKeys(store.collectRuleTags())
        return ImportOutcome.Updated(nodes)
    }

    /**
     * Running and Paused both count as connected. Any other status does not.
     */
    private fun isTunnelConnected(status: TunnelStatus): Boolean =
        status is TunnelStatus.Running || status is TunnelStatus.Paused

    /**
     * Returns null when the key is missing, is not a primitive, or holds a JSON null.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Reads the object nested at full.entry. Returns null if either level is missing or is not an
     * object.
     */
    private fun fullEntry(obj: JsonObject): JsonObject? =
        (obj["full"] as? JsonObject)?.get("entry") as? JsonObject

    private fun modeOf(obj: JsonObject): String? =
        (obj["mode"] as? JsonPrimitive)?.contentOrNull

    /**
     * True only when full.allTraffic is a primitive whose content is exactly "true". A missing
     * field or "false" gives false.
     */
    private fun routesAllTraffic(obj: JsonObject): Boolean =
        ((obj["full"] as? JsonObject)?.get("allTraffic") as? JsonPrimitive)?.contentOrNull == "true"

    /*
     * Holds the state and result types for an import flow: a coroutine mutex, a local subscription
     * store, an observable map of tunnel statuses keyed by string, and a nullable flow for the current
     * sync state. Sealed interfaces model each step's result, from page fetches, decoding and tag
     * checks to a whole import run.
     */
    sealed interface PolicyPageResult {
        data class Failed(val message: String) : PolicyPageResult

        data class Ok(val page: PolicyEntries) : PolicyPageResult
    }

    private sealed interface DecodeResult {
        data class Failed(val notice: Notice) : DecodeResult

        data class Ok(val plain: String) : DecodeResult
    }

    /**
     * The fields are fixed, but result can be completed once and loading can change.
     */
    class SyncState(val key: String, val error: String?, val done: Boolean, val result: CompletableDeferred<String?>) {
        val loading = MutableStateFlow(false)
    }

    private sealed interface TagCheck {
        data class Failed(val tag: String) : TagCheck

        data class NeedsAppUpdate(val tag: String) : TagCheck
    }

    // Result of a single import run.
    private sealed interface ImportOutcome {
        data class Updated(val notice: String? = null) : ImportOutcome

        data object Failed : ImportOutcome

        data object AppTooOld : ImportOutcome

        data class NeedsAppUpdate(val tag: String) : ImportOutcome

        data object NotSyncable : ImportOutcome

        data object Rotated : ImportOutcome

        data object Unpaired : ImportOutcome

        data object Disabled : ImportOutcome

        data object Unchanged : ImportOutcome
    }
}
