/*
 * Runs a tunnel kernel through a helper process and drives it from one event queue, so connect,
 * stop, rule pushes, health errors and Wi-Fi changes are applied one at a time and in order. A
 * request JSON is parsed and compiled into a RunConfig with loopback ports and a random secret.
 * Rule set files are synced to the helper, the kernel is started, and each state change is
 * published on a StateFlow. A running tunnel handles smaller changes without a restart: a new
 * share selection only selects a node, and an outbound-only change is hot-swapped over the
 * kernel's local HTTP API. Background jobs poll kernel health, collect blacklist destinations and
 * watch the SSID to pause and resume on listed Wi-Fi networks.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.failover.FailoverController2
import com.norletor.app.shared.failover.create
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.KernelEndpoint
import com.norletor.app.shared.tunnel.SkippedNode
import com.norletor.app.shared.tunnel.TunnelController
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.tunnel.TunnelStatus
import java.io.File
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * engineQuery is only handed to the route table factory; wifiSsid is polled every three seconds
 * while a Wi-Fi pause list is active; logger receives every diagnostic line.
 */
class TunnelManager(
    private val dirs: DesktopPaths,
    private val rulesetCache: RulesetCache,
    private val kernelClient: HelperClient,
    private val engineRunner: EngineRunner,
    private val helperInstaller: HelperInstaller,
    engineQuery: (String) -> String,
    private val logger: (String) -> Unit,
    private val wifiSsid: () -> String?,
) : TunnelController {

    /**
     * The label field holds the direct outbound tag, envVars holds rule files held back during a
     * hot swap, and extraFiles holds the base rule keys passed to the config builder.
     */
    private class RunConfig(
        val json: JsonObject,
        val httpPort: Int,
        val socksPort: Int,
        val secret: String,
        val envVars: Map<String, String>,
        val extraFiles: List<String>,
        val mode: String,
        val label: String,
        // Loopback UDP ports, only allocated when the Google CN rewrite is enabled.
        val udpPorts: Pair<Int, Int>?,
    )

    companion object {
        /**
         * Delays between automatic resume attempts after a failed resume: six tries, 2 s up to 60
         * s, 127 s in total, after which retries stop until the next SSID change.
         */
        private val BACKOFF_DELAYS = longArrayOf(2000, 5000, 10000, 20000, 30000, 60000)
    }

    /**
     * Connect carries the generation current when it was sent. Error carries the health epoch of
     * the check that raised it, so an error from a replaced check is dropped.
     */
    private sealed interface Event {
        class Connect(val config: String, val generation: Long) : Event
        data object Stop : Event
        class Push(val name: String, val content: String) : Event
        class Error(val message: String, val requestId: Long) : Event
        class NetworkChange(val ssid: String?) : Event
        data object Resume : Event
    }

    /**
     * SupervisorJob keeps a failing child job, such as the SSID poll, from cancelling the event
     * loop and the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val statusFlow = MutableStateFlow(TunnelSnapshot(TunnelStatus.Stopped))
    override val state: StateFlow<TunnelSnapshot> = statusFlow

    /**
     * Holds recently seen blacklist destinations under the tunnel directory; it feeds
     * buildRunConfig and the blacklist refresh job.
     */
    private val directAnswerCache = DirectAnswerCache(dirs.tunnelDir)

    /**
     * Loaded with the failover list and the API address after each start or swap, and reset on
     * every stop, pause and shutdown.
     */
    private val failoverController: FailoverController2 = create(dirs.tunnelDir, engineQuery, logger)

    // Requests are applied through this queue to keep start/stop ordered.
    private val events = Channel<Event>(Channel.UNLIMITED)

    // Incremented on every stop; a connect carrying a stale generation is ignored.
    @Volatile private var generation = 0L
    /**
     * Raw JSON of the last applied request; it is kept while paused on Wi-Fi so that resume can
     * restart the same request.
     */
    @Volatile private var activeRequest: String? = null
    /**
     * Non-null only while a kernel started by this manager is up; handlers use it as the running
     * test.
     */
    @Volatile private var running: RunConfig? = null
    /**
     * Set only by a full start, so a hot swap or node selection keeps the original start time in
     * Running.
     */
    private var startedAt = 0L
    private var skippedNodes: List<SkippedNode> = emptyList()
    private var kernelName: String? = null
    private var cacheJob: Job? = null
    private var healthJob: Job? = null
    /**
     * Bumped on each start, stop, pause and health-check launch; an Error event is acted on only
     * while its epoch still matches.
     */
    private val healthEpoch = AtomicLong()
    /**
     * Reused across restarts while it is alive; only shutdown closes it.
     */
    private var lease: HelperClient.HelperLease? = null

    /**
     * Comes from the request's wifiPause.ssids; a non-empty set turns SSID polling on.
     */
    private var wifiPauseSsids: Set<String> = emptySet()
    @Volatile private var wifiPaused = false
    private var pausedAt = 0L
    private var pausedSsid: String? = null
    private var currentSsid: String? = null
    /**
     * Non-null means SSID polling is on; onWifiChanged ignores changes while it is null.
     */
    private var wifiJob: Job? = null
    private var resumeJob: Job? = null

    init {
        // The single consumer runs handleEvent for one event at a time; the queue is unlimited, so
        // trySend never drops an event while the channel is open.
        scope.launch { for (event in events) handleEvent(event) }
        // Rule set changes are routed through the queue, so they are written to the helper only
        // while a kernel runs and never in the middle of a start.
        rulesetCache.setOnChange { name, content -> events.trySend(Event.Push(name, content)) }
        scope.launch {
            // A failed hello leaves the name null; the Stopped state is only refreshed so that a
            // connect already showing progress is not overwritten.
            kernelName = runCatching { kernelClient.hello()["kernel"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            if (statusFlow.value.status is TunnelStatus.Stopped) {
                statusFlow.value = TunnelSnapshot(TunnelStatus.Stopped, kernelName)
            }
        }
    }

    override fun start(request: String) {
        // When the helper still needs installing and nothing runs, the installer is only notified
        // and no event is queued.
        if (helperInstaller.needsInstall() && running == null) {
            helperInstaller.notifyChanged(); return
        }
        val cur = statusFlow.value.status
        // Running and Paused are kept as they are, so a config change to a live tunnel does not
        // flash the connecting state.
        if (cur !is TunnelStatus.Running && cur !is TunnelStatus.Paused) {
            statusFlow.value = TunnelSnapshot(TunnelStatus.Starting, kernelName)
        }
        // Captures the current generation; a stop() before this event is handled bumps it, and
        // handleEvent then drops the connect.
        events.trySend(Event.Connect(request, generation))
    }

    override fun stop() {
        // Bumped before Stop is queued, so any Connect already waiting in the queue is discarded.
        generation++
        events.trySend(Event.Stop)
    }

    /**
     * The request now applied (the shared side hashes it as a hot swap's base).
     * Returns null after a stop even though activeRequest may still hold the old string.
     */
    override val lastError: String? get() = activeRequest.takeIf { running != null || wifiPaused }

    /** Stops the tunnel synchronously, waiting at most 15 seconds. */
    fun shutdown() {
        // Runs on the caller's thread outside the queue; the generation bump stops queued connects
        // from starting a new kernel afterwards.
        generation++
        cancelWifiJobs()
        wifiPaused = false
        // If the stop does not finish within 15 s, the steps below still clear local state and
        // publish Stopped.
        runBlocking { withTimeoutOrNull(15_000) { stopTunnel(null) } }
        running = null
        failoverController.awaitStop()
        // The lease is closed on a daemon thread, so a slow close neither blocks shutdown nor
        // keeps the JVM alive.
        lease?.let { held -> thread(isDaemon = true, name = "openbox-lease-close") { runCatching { held.close() } } }
        lease = null
        statusFlow.value = TunnelSnapshot(TunnelStatus.Stopped, kernelName)
    }

    private suspend fun handleEvent(ev: Event) {
        when (ev) {
            Event.Stop -> stopTunnel(null)
            is Event.Connect -> {
                // Example: connect is sent at generation 4 and stop raises it to 5, so this
                // connect is logged and skipped.
                if (ev.generation != generation) { logger("a stop came after this connect; not connecting"); return }
                applyRequest(ev.config)
            }
            is Event.Error -> { if (running != null && ev.requestId == healthEpoch.get()) stopTunnel(ev.message) }
            is Event.Push -> if (running != null) {
                runCatching { kernelClient.writeFile(ev.name, ev.content.encodeToByteArray()) }
                    .onFailure { logger("push ${ev.name} failed: ${it.message}") }
            }
            is Event.NetworkChange -> { onWifiChanged(ev.ssid) }
            // Resume comes from the backoff timer and is ignored once the pause has ended.
            Event.Resume -> if (wifiPaused) {
                // Resume only when the current SSID is outside the active list.
                val cur = currentSsid
                // A null SSID, meaning no Wi-Fi, counts as outside the list.
                val inList = cur != null && cur in wifiPauseSsids
                if (!inList) resumeFromWifi()
            }
        }
    }

    private suspend fun applyRequest(config: String) {
        val parsed = runCatching { JsonCodec.json().parseToJsonElement(config).jsonObject }.getOrNull()
        // An unparsable request stops the tunnel and publishes Failed with this message.
        if (parsed == null) { stopTunnel("请求格式不对"); return }
        val wifiCfg = parseWifiSsids(parsed)
        if (wifiPaused) {
            // While paused, the request is only stored; the kernel stays stopped.
            activeRequest = config; updateWifiPause(wifiCfg)
            // updateWifiPause may already have resumed the kernel, because the list became empty
            // or the SSID is not listed, so the flag is checked again.
            if (wifiPaused) publishPaused()
            return
        }
        applyConfig(parsed, config)
        // If the start failed, Wi-Fi jobs are cancelled so no pause or resume acts on a dead
        // tunnel.
        if (running == null) cancelWifiJobs() else updateWifiPause(wifiCfg)
    }

    /**
     * There are three paths: the same request apart from the share selection and failover only
     * updates in place, an eligible outbound change is hot-swapped, and anything else restarts the
     * kernel.
     */
    private suspend fun applyConfig(parsed: JsonObject, config: String) {
        val current = running
        if (current != null) {
            val previous = activeRequest
            // Only the active share selection changed: select the node instead of restarting.
            if (previous != null && sameConfig(previous, config)) {
                // Example: previous active "A" and new active "B" selects B; the same value, empty
                // or missing gives null and no selection.
                val shareChange = activeShareOf(config).takeIf { it != null && it != activeShareOf(previous) }
                activeRequest = config; loadFailover(parsed, current)
                if (shareChange != null) selectProxy(current, shareChange)
                publishRunning(parsed); return
            }
            // A false result from the hot swap falls through to a full restart.
            if (tryHotSwap(parsed, config)) return
        }
        startKernel(parsed, config)
    }

    private suspend fun startKernel(parsed: JsonObject, config: String) {
        // The epoch bump and cancel make sure no pending error or old health loop can stop the
        // kernel that is about to start.
        healthEpoch.incrementAndGet(); healthJob?.cancel(); healthJob = null
        statusFlow.value = TunnelSnapshot(TunnelStatus.Starting, kernelName, JsonStrings.getString(parsed, "profileId"))
        launchKernel(parsed, config)?.let { error ->
            val detail = (error as? HelperClient.HelperException)?.detail?.trim()?.lines()?.lastOrNull()
            // Only the last line of the helper's detail text is added to the log.
            logger("start failed: ${error.message}${detail?.let { " / $it" }.orEmpty()}")
            // This helper message is replaced by localized text; any other message is shown as it
            // is.
            val reason = if (error.message == "router-edition-running") Localizer.translate("tunnel.routerEditionRunning")
                else error.message ?: error.toString()
            stopTunnel(reason)
            // A fatal helper error marks the helper missing, so the installer flow is offered
            // again.
            if ((error as? HelperClient.HelperException)?.isFatal == true && DesktopPaths.helperDir != null) {
                helperInstaller.markMissing(); helperInstaller.notifyChanged()
            }
        }
    }

    /**
     * Returns the exception instead of throwing, so startKernel and resumeFromWifi each handle a
     * failure their own way.
     */
    private suspend fun launchKernel(parsed: JsonObject, config: String): Exception? {
        return try {
            acquireLease()
            val cfg = buildRunConfig(parsed)
            // Rule sets are pruned and synced before start, so the kernel finds every file its
            // config references.
            pruneStaleRuleSets(cfg)
            syncRuleSets(cfg)
            val res = kernelClient.start(cfg.json)
            res["kernel"]?.jsonPrimitive?.contentOrNull?.let { kernelName = it }
            // A skipped list that fails to decode counts as empty.
            skippedNodes = (res["skipped"] as? JsonArray)?.let {
                runCatching { JsonCodec.json().decodeFromJsonElement(ListSerializer(SkippedNode.serializer()), it) }.getOrNull()
            } ?: emptyList()
            if (skippedNodes.isNotEmpty()) logger("skipped nodes: ${skippedNodes.joinToString { it.tag }}")
            // Running and activeRequest are set only after the helper start returns, so a thrown
            // step leaves them untouched.
            activeRequest = config; running = cfg; startedAt = System.currentTimeMillis()
            // The health check comes last; startKernel has cancelled the old job, so its isActive
            // guard does not skip this one.
            startBlacklistRefresh(cfg); loadFailover(parsed, cfg); startHealthCheck()
            publishRunning(parsed)
            logger("kernel ${if (res["pid"] != null) "running" else "started"}: ${cfg.mode.ifEmpty { "full" }}")
            null
        } catch (e: Exception) { e }
    }

    private suspend fun stopTunnel(error: String?) {
        // running is cleared first, so the health loop exits and later pushes are ignored.
        val hadKernel = running != null
        running = null
        wifiPaused = false; pausedSsid = null; cancelWifiJobs()
        cancelBlacklistRefresh()
        // Waits (at most 5 s) for the failover loop to end, so it writes no state or log line once Stopped is published.
        val failoverStopped = CompletableDeferred<Unit>()
        failoverController.awaitStop { failoverStopped.complete(Unit) }
        withTimeoutOrNull(5_000) { failoverStopped.await() }
        healthEpoch.incrementAndGet(); healthJob?.cancel(); healthJob = null
        // A plain stop from idle skips the helper call; it runs when a kernel ran, an error is
        // reported, or a connect was in progress.
        if (hadKernel || error != null
            || statusFlow.value.status is TunnelStatus.Starting) {
            runCatching { kernelClient.stop() }.onFailure { logger("stop: ${it.message}") }
        }
        // A user stop has no reason and returns to idle; only real errors publish Failed.
        statusFlow.value = TunnelSnapshot(
            if (error == null) TunnelStatus.Stopped else TunnelStatus.Failed(error), kernelName
        )
    }

    private suspend fun pauseOnWifi(ssid: String) {
        // Keeps the active request and stops only the kernel.
        running = null
        cancelBlacklistRefresh(); failoverController.awaitStop()
        healthEpoch.incrementAndGet(); healthJob?.cancel(); healthJob = null
        runCatching { kernelClient.stop() }.onFailure { logger("pause: ${it.message}") }
        wifiPaused = true; pausedAt = System.currentTimeMillis(); pausedSsid = ssid
        publishPaused(); logger("paused on a listed Wi-Fi")
    }

    private suspend fun resumeFromWifi() {
        val cfg = activeRequest
        // No stored request means nothing to resume, so the tunnel just stops.
        if (cfg == null) { stopTunnel(null); return }
        val parsed = runCatching { JsonCodec.json().parseToJsonElement(cfg).jsonObject }.getOrNull()
        if (parsed == null) { stopTunnel("请求格式不对"); return }
        statusFlow.value = TunnelSnapshot(TunnelStatus.Starting, kernelName, JsonStrings.getString(parsed, "profileId"))
        val error = launchKernel(parsed, cfg)
        // On success, the pause state and pending retries are cleared.
        if (error == null) {
            wifiPaused = false; pausedSsid = null
            resumeJob?.cancel(); resumeJob = null; logger("resumed")
        } else {
            // On failure, the kernel is stopped again and the state stays Paused.
            logger("resume failed: ${error.message}"); runCatching { kernelClient.stop() }; publishPaused()
            // Retry with growing delays.
            if (resumeJob?.isActive != true) resumeJob = scope.launch {
                for (delayMs in BACKOFF_DELAYS) { delay(delayMs); events.trySend(Event.Resume) }
            }
        }
    }

    /**
     * A listed SSID while running pauses the kernel. A listed SSID while paused cancels retries
     * and updates the shown SSID when moving between listed networks. An unlisted SSID while
     * paused resumes, and an unlisted SSID while running does nothing.
     */
    private suspend fun onWifiChanged(ssid: String?) {
        currentSsid = ssid
        // currentSsid is still recorded before polling starts, so Resume checks see the latest
        // value.
        if (wifiJob == null) return
        val inList = ssid != null && ssid in wifiPauseSsids
        when {
            inList && !wifiPaused && running != null -> pauseOnWifi(ssid!!)
            inList && wifiPaused -> { resumeJob?.cancel(); resumeJob = null
                if (ssid != pausedSsid) { pausedSsid = ssid; publishPaused() } }
            !inList && wifiPaused -> resumeFromWifi()
        }
    }

    private suspend fun updateWifiPause(ssids: Set<String>) {
        wifiPauseSsids = ssids
        // An empty list turns pausing off and resumes a paused kernel at once.
        if (ssids.isEmpty()) { cancelWifiJobs(); if (wifiPaused) resumeFromWifi(); return }
        val job = wifiJob
        // The list may have changed, so the last known SSID is re-evaluated now without starting a
        // second poll.
        if (job?.isActive == true) { onWifiChanged(currentSsid); return }
        // Asks for Wi-Fi access when that is undetermined, before polling starts.
        MacWifi.requestIfUndetermined()
        wifiJob = scope.launch {
            var first = true; var last: String? = null
            // Polls the SSID and reports the first sample and every change.
            while (true) {
                val cur = wifiSsid()
                // The first sample is always sent, even when it is null, so currentSsid is set
                // right away.
                if (first || cur != last) {
                    first = false; last = cur; events.trySend(Event.NetworkChange(cur))
                }
                delay(3_000)
            }
        }
    }

    private fun cancelWifiJobs() {
        // Cancels both the SSID poll and any pending resume backoff.
        wifiJob?.cancel(); wifiJob = null
        resumeJob?.cancel(); resumeJob = null
    }

    /**
     * Removes log.output and forces timestamp true; when log is missing, one is created.
     */
    private fun withTimestampLog(config: JsonObject): JsonObject {
        val log = config["log"] as? JsonObject ?: JsonObject(emptyMap())
        val withTimestamp = JsonObject((log - "output") + ("timestamp" to JsonPrimitive(true)))
        return JsonObject(config + ("log" to withTimestamp))
    }

    /** Root configuration without outbounds and endpoints. */
    private fun withoutOutbounds(config: JsonObject): JsonObject =
        JsonObject(config - "outbounds" - "endpoints")

    /** The share section without its active selection. */
    private fun withoutActiveShare(parsed: JsonObject): JsonObject? {
        val share = parsed["share"] as? JsonObject ?: return null
        return JsonObject(share - "active")
    }

    /** The full section without its failover list. */
    private fun withoutFailover(parsed: JsonObject): JsonObject? {
        val full = parsed["full"] as? JsonObject ?: return null
        return JsonObject(full - "failover")
    }

    private fun matchByTag(config: RunConfig, update: JsonObject, key: String): JsonArray? {
        // Indexes the new config's objects of this kind by their tag.
        val byTag = (config.json[key] as? JsonArray ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }
            .associateBy { JsonStrings.getString(it, "tag") }
        val items = (update[key] as? JsonArray ?: JsonArray(emptyList())).map {
            // Example: the update lists ["a","x"] but the config holds only "a", so the result is
            // null and a full restart follows.
            byTag[(it as? JsonPrimitive)?.contentOrNull] ?: return null   // Unknown tag: no hot swap.
        }
        return JsonArray(items)
    }

    /** PUT /openbox/outbounds; returns the HTTP status. */
    private fun putOutbounds(config: RunConfig, body: JsonObject): Int =
        httpJson(config, "PUT", "/openbox/outbounds", body, timeoutMs = 60_000)

    /**
     * A failure or non-2xx status when selecting a node is only logged; the tunnel keeps its
     * current node.
     */
    private fun selectProxy(config: RunConfig, name: String) {
        runCatching { httpJson(config, "PUT", "/proxies/proxy",
            JsonObject(mapOf("name" to JsonPrimitive(name))), 5_000) }
            .onFailure { logger("select node failed: ${it.message}") }
            .onSuccess { if (it !in 200..299) logger("select node -> $it") }
    }

    /** Returns only the status and logs failures. */
    private fun httpJson(config: RunConfig, method: String, path: String, body: JsonObject, timeoutMs: Int): Int {
        // The call goes to the kernel's loopback HTTP port and uses the run's secret as a bearer
        // token; exceptions from connecting or writing reach the caller.
        val conn = (URL("http://127.0.0.1:${config.httpPort}$path")
            .openConnection() as HttpURLConnection)
        return try {
            // Connecting always gets 5 s; the read timeout is the caller's, 60 s for an outbound
            // swap.
            conn.requestMethod = method; conn.connectTimeout = 5_000; conn.readTimeout = timeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer ${config.secret}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().encodeToByteArray()) }
            val status = conn.responseCode
            // For a non-2xx status, at most 300 characters of the error body are logged.
            if (status !in 200..299) logger("$method $path -> $status " +
                    (runCatching { conn.errorStream?.reader()?.readText() }.getOrNull() ?: "").take(300))
            status
        } finally { conn.disconnect() }
    }

    private fun loadFailover(parsed: JsonObject, config: RunConfig) {
        // A missing full.failover is loaded as an empty list, and a missing profileId as an empty
        // string.
        val failover = (parsed["full"] as? JsonObject)?.get("failover")?.toString() ?: "[]"
        runCatching {
            failoverController.switchGroup(
                JsonStrings.getString(parsed, "profileId") ?: "", failover, "127.0.0.1:${config.httpPort}", config.secret
            )
        }.onFailure { logger("failover load failed: ${it.message}") }
    }

    // In blacklist mode, periodically collects connection destinations and saves them.
    private fun startBlacklistRefresh(config: RunConfig) {
        // Cancelled first, so there is never more than one collector; modes other than blacklist
        // get none.
        cancelBlacklistRefresh()
        if (config.mode != "blacklist") return
        cacheJob = scope.launch {
            val destinations = directAnswerCache.loadRecent()
            var dirty = false
            var lastWrite = System.currentTimeMillis()
            try {
                while (true) {
                    delay(10_000)
                    // A failed fetch skips this round without ending the loop.
                    val body = DirectAnswerCache.fetchConnections(config.httpPort, config.secret) ?: continue
                    val now = System.currentTimeMillis()
                    DirectAnswerCache.collectDestinations(body, config.label).forEach {
                        // put returns null only for a new destination; a known one just gets a new
                        // timestamp and does not make the set dirty.
                        if (destinations.put(it, now) == null) dirty = true
                    }
                    // Example: a new destination 35 s after the last write saves now, one at 20 s
                    // waits, and with no new ones a save still happens after 10 minutes.
                    if ((dirty && now - lastWrite > 30_000) || now - lastWrite > 600_000) {
                        directAnswerCache.save(destinations); dirty = false; lastWrite = now
                    }
                }
            } finally {
                // Keep unsaved destinations when the job ends.
                if (dirty) runCatching { directAnswerCache.save(destinations) }
            }
        }
    }

    private fun cancelBlacklistRefresh() { cacheJob?.cancel(); cacheJob = null }

    private fun startHealthCheck() {
        // The isActive guard keeps a second health check from running alongside a live one.
        if (healthJob?.isActive == true) return
        // Captured once, so every Error from this loop carries the epoch that started it.
        val epoch = healthEpoch.incrementAndGet()
        healthJob = scope.launch {
            var failures = 0
            while (true) {
                delay(2_000)
                if (running == null) return@launch
                val status = runCatching { kernelClient.status() }.getOrNull()
                if (status == null) {
                    // Three failed status calls in a row, about 6 s, queue an Error; later
                    // failures keep queuing until stopTunnel bumps the epoch.
                    if (++failures >= 3) events.trySend(Event.Error("Open-Box 后台服务没有响应,已断开", epoch))
                    continue
                }
                failures = 0
                // Any status other than running queues an Error, with the kernel's message added
                // when there is one.
                if (JsonStrings.getString(status, "status") != "running") {
                    val message = JsonStrings.getString(status, "message")
                        ?.let { "内核意外退出($it)" } ?: "内核意外退出"
                    events.trySend(Event.Error(message, epoch))
                }
            }
        }
    }

    /** Reuses a live lease, otherwise attaches a new one. */
    private fun acquireLease() {
        // Returns early when the held lease is still alive; otherwise a new lease replaces it.
        lease?.takeIf { it.isAlive }?.let { return }
        lease = kernelClient.attach()
    }

    /** With [prev], ports, secret, UDP ports and the file list are kept for a hot swap. */
    private fun buildRunConfig(parsed: JsonObject, prev: RunConfig? = null): RunConfig {
        // Reusing prev's ports and secret keeps the kernel's API address valid through a hot swap.
        val (httpPort, socksPort) = prev?.let { it.httpPort to it.socksPort } ?: findFreePorts()
        // UDP ports exist only when the rewrite flag is on, and are taken from prev when prev had
        // them.
        val udpPorts = if (isGoogleCnRewrite(parsed)) prev?.udpPorts ?: findFreeUdpPorts() else null
        // 16 random bytes make a 32-character hex secret.
        val secret = prev?.secret ?: randomToken(16)
        val baseRules = prev?.extraFiles ?: directAnswerCache.recentKeys()
        val installed = rulesetCache.getKeys().sorted()
        val compiled = RoutingConfigBuilder.buildConfig(
            parsed, installed, dirs.rulesetsDir.absolutePath,
            httpPort, socksPort, secret,
            baseRules, udpPorts,
        )
        rulesetCache.installRulesets(compiled.geoipSets)
        for ((name, on) in compiled.flags) rulesetCache.putFlag(name, on)
        // On a hot swap the rule files are written only after the swap succeeds.
        val ruleFiles = LinkedHashMap<String, String>()
        for ((name, content) in compiled.ruleFiles) {
            // On a full start files are written at once; during a hot swap they are held in the
            // map until the swap succeeds.
            if (prev == null) rulesetCache.writeRulesetJsonIfChanged(name, content) else ruleFiles[name] = content
        }
        val config = withTimestampLog(JsonCodec.json().parseToJsonElement(compiled.query(engineRunner)).jsonObject)
        // A missing or empty full.directTag falls back to "direct".
        val directTag = (parsed["full"] as? JsonObject)?.let { JsonStrings.getString(it, "directTag") }?.takeIf(String::isNotEmpty) ?: "direct"
        return RunConfig(config, httpPort, socksPort, secret, ruleFiles, baseRules, DirectAnswerCache.routingMode(config), directTag, udpPorts)
    }

    private fun pruneStaleRuleSets(config: RunConfig) {
        // Installs every rule set the rendered config references and prunes the others.
        val referenced = RoutingConfigBuilder.ruleSetNames(config.json)
        rulesetCache.installRulesets(referenced)
        rulesetCache.pruneRulesets(referenced)
    }

    /** Pushes local rule set files the helper lacks; optionally drops the rest on the helper. */
    private suspend fun syncRuleSets(config: RunConfig, deleteMissing: Boolean = true) {
        // Compares the SHA-256 hex of each local file with the helper's listing and writes only
        // files that differ or are missing.
        val required = RoutingConfigBuilder.localRuleSetPaths(config.json)
        val remote = kernelClient.listFiles()
        for (file in required) {
            val local = File(dirs.workDir, file)
            // A missing local file throws, which aborts the start or hot swap.
            if (!local.isFile) error("缺少 $file")
            val bytes = local.readBytes()
            if (remote[file] != RulesetCache.sha256Hex(bytes)) kernelClient.writeFile(file, bytes)
        }
        // A hot swap passes false so files of the running kernel are kept.
        if (deleteMissing) kernelClient.pruneFiles(required)
    }

    private suspend fun tryHotSwap(parsed: JsonObject, config: String): Boolean {
        // A hot swap needs a hotSwap section, a running kernel, a stored request, full mode and a
        // matching profileId.
        val update = parsed["hotSwap"] as? JsonObject ?: return false
        val cfg = running ?: return false
        val current = activeRequest ?: return false
        if (JsonStrings.getString(parsed, "mode") != "full") return false
        // The update must be based on the request that is running now.
        if (JsonStrings.getString(update, "base") != RulesetCache.sha256Hex(current.encodeToByteArray())) {
            logger("hot swap skipped: the tunnel is running another request"); return false
        }
        val runningProfile = runCatching {
            JsonStrings.getString(JsonCodec.json().parseToJsonElement(current).jsonObject, "profileId")
        }.getOrNull()
        if (runningProfile != JsonStrings.getString(parsed, "profileId")) return false
        return try {
            val next = buildRunConfig(parsed, cfg)
            // Everything except outbounds and endpoints must be equal after rendering, or the swap
            // is refused.
            if (withoutOutbounds(next.json) != withoutOutbounds(cfg.json)) {
                logger("hot swap skipped: more than outbounds changed"); return false
            }
            val endpoints = matchByTag(next, update, "endpoints") ?: return false
            val outbounds = matchByTag(next, update, "outbounds") ?: return false
            val remove = update["remove"] as? JsonArray ?: JsonArray(emptyList())
            // An empty update skips the HTTP call but still adopts the new config.
            if (outbounds.size + endpoints.size + remove.size > 0) {
                val status = putOutbounds(cfg, JsonObject(mapOf(
                    "endpoints" to endpoints, "outbounds" to outbounds, "remove" to remove)))
                if (status !in 200..299) { logger("hot swap failed: HTTP $status"); return false }
            }
            // Rule files held back by buildRunConfig are written only after the kernel accepted
            // the swap.
            next.envVars.forEach(rulesetCache::writeRulesetJsonIfChanged)
            syncRuleSets(next, deleteMissing = false)
            activeRequest = config; running = next; loadFailover(parsed, next); publishRunning(parsed)
            logger("hot swap: ${outbounds.size + endpoints.size} put, ${remove.size} removed")
            true
        } catch (e: Exception) { logger("hot swap failed: ${e.message}"); false }
    }

    private fun publishRunning(parsed: JsonObject) {
        // Publishes nothing when no kernel runs.
        val cfg = running ?: return
        statusFlow.value = TunnelSnapshot(
            TunnelStatus.Running(
                startedAt,
                KernelEndpoint("127.0.0.1:${cfg.httpPort}", cfg.secret, cfg.socksPort),
            ),
            kernelName,
            JsonStrings.getString(parsed, "profileId"),
            skippedNodes,
        )
    }

    private fun publishPaused() {
        // The profile id is read from the stored request; one that cannot be parsed gives null.
        val profileId = activeRequest?.let {
            runCatching { JsonStrings.getString(JsonCodec.json().parseToJsonElement(it).jsonObject, "profileId") }.getOrNull()
        }
        statusFlow.value = TunnelSnapshot(TunnelStatus.Paused(pausedAt, pausedSsid), kernelName, profileId)
    }

    /**
     * Compares mode, share without active and full without failover; other top-level fields are
     * not compared, and a parse failure counts as different.
     */
    private fun sameConfig(a: String, b: String): Boolean = runCatching {
        val x = JsonCodec.json().parseToJsonElement(a).jsonObject
        val y = JsonCodec.json().parseToJsonElement(b).jsonObject
        JsonStrings.getString(x, "mode") == JsonStrings.getString(y, "mode") &&
            withoutActiveShare(x) == withoutActiveShare(y) &&
            withoutFailover(x) == withoutFailover(y)
    }.getOrDefault(false)

    /** Active node inside the share section; null means no selection. */
    private fun activeShareOf(request: String): String? = runCatching {
        JsonCodec.json().parseToJsonElement(request).jsonObject["share"]
            ?.let { it as? JsonObject }?.let { JsonStrings.getString(it, "active") }?.takeIf(String::isNotEmpty)
    }.getOrNull()

    private fun parseWifiSsids(parsed: JsonObject): Set<String> {
        val pause = parsed["wifiPause"] as? JsonObject
        return (pause?.get("ssids") as? JsonArray ?: JsonArray(emptyList()))
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty) }
            .toSet()
    }

    /**
     * The share section is used when present; full is read only when share is absent.
     */
    private fun isGoogleCnRewrite(parsed: JsonObject): Boolean =
        ((parsed["share"] ?: parsed["full"]) as? JsonObject)?.get("googleCnRewrite")
            ?.jsonPrimitive?.booleanOrNull == true

    private fun randomToken(bytes: Int): String {
        val data = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        // Each byte becomes two lowercase hex digits.
        return data.joinToString("") { "%02x".format(it) }
    }

    private fun findFreePorts(): Pair<Int, Int> {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Both sockets are open together, so the two ports always differ.
        return ServerSocket(0, 0, loopback).use { first ->
            ServerSocket(0, 0, loopback).use { second -> first.localPort to second.localPort }
        }
    }

    /** Allocate two distinct free loopback udp ports. */
    private fun findFreeUdpPorts(): Pair<Int, Int> {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Both sockets are open together, so the two UDP ports always differ.
        return DatagramSocket(0, loopback).use { first ->
            DatagramSocket(0, loopback).use { second -> first.localPort to second.localPort }
        }
    }
}
