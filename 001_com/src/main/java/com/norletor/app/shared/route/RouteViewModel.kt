/*
 * Diagnoses how a host or URL would be routed: `startRouting` parses the input, resets all
 * published state and launches one job. That job loads the active router config, resolves DNS for
 * domain targets, then runs the route prediction and the live probe as two concurrent child
 * coroutines. `requestPrediction` fills `prediction`, `chain` and `error`, and clears `isRunning`.
 * `updateDnsState` fills `problem` and clears `isLoading`. `refreshRouting` repeats only the
 * config load, DNS and probe steps. Cancelling the previous jobs at the start of each run keeps a
 * stale run from overwriting newer results.
 */
package com.norletor.app.shared.route

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletor.app.shared.kernel.ProxyParser
import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.ui.nodes.dropUpstreamHop
import com.norletor.app.shared.ui.nodes.ProxyResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * State holder for the route diagnosis page: it holds the entered target, its DNS result,
 * the predicted route with its outbound chain, and the live probe result.
 */
class RouteViewModel(
    private val platform: PlatformHost,
    private val store: AppDataStore,
    private val scope: CoroutineScope,
) {
    // Entered host/URL — input state, distinct from the resolved [target] (which only appears once
    // the user starts a route).
    var input by mutableStateOf("")

    // Resolved target (null until the user starts a route).
    var target by mutableStateOf<RouteTarget?>(null)
        private set

    // Domain resolution result.
    var info by mutableStateOf<RouteDns?>(null)
        private set
    /**
     * True from `startRouting` until `requestPrediction` finishes, whether it succeeds or fails.
     */
    var isRunning by mutableStateOf(false)
        private set

    // Predicted route — null until one has been produced.
    var prediction by mutableStateOf<RoutePrediction?>(null)
        private set

    // Prediction error message to show, if any.
    var error by mutableStateOf<String?>(null)
        private set

    // Outbound chain labels: predicted raw tag (index 0) then the selector chain.
    var chain by mutableStateOf<List<String>>(emptyList())
        private set

    // Route config of the active router profile.
    var config by mutableStateOf<ProxyResolver?>(null)
        private set

    // True while the probe runs.
    var isLoading by mutableStateOf(false)
        private set

    // Live probe result for the current target, null while not yet available / nothing entered.
    var problem by mutableStateOf<RouteProbe?>(null)
        private set

    // True when the last probe ran with the tunnel running.
    var isConnecting by mutableStateOf(false)
        private set
    /**
     * True only when the tunnel is running and the store's `allTraffic` flag was set at the time
     * of the last probe.
     */
    var isChecking by mutableStateOf(false)
        private set

    // Google-CN rewrite applied by [resolveTarget] (`target` keeps the original host).
    private var isGoogleCnRewrite by mutableStateOf(false)
    /**
     * Set by `updateDnsState` from the running tunnel's current DNS. It is reset to false on each
     * new `startRouting`, so it stays false when no tunnel runs.
     */
    private var isAllTraffic by mutableStateOf(false)

    // Probe method.
    var httpMethod by mutableStateOf("GET")

    /**
     * Chooses which rewrite flag applies: the tunnel-derived `isAllTraffic` when `isHttpMethod` is
     * true, otherwise the profile-derived `isGoogleCnRewrite`.
     */
    fun resolveTarget(raw: String, isHttpMethod: Boolean = false): String =
        HostRewriter.rewriteUrlHost(raw, if (isHttpMethod) isAllTraffic else isGoogleCnRewrite)

    /**
     * Falls back to "direct" when there is no active profile, the profile is not a router, it has
     * no bundle, or its `directTag` is null or empty.
     */
    fun resolveOutboundTag(): String {
        val profile = store.getActiveProfile() ?: return "direct"
        if (profile.kind != "router") return "direct"
        val bundle = store.getBundle(profile.id) ?: return "direct"
        return bundle.directTag?.ifEmpty { null } ?: "direct"
    }

    /** Starts diagnosing [input] (or the given [host]): resolves it and predicts its route. */
    fun startRouting(host: String = input) {
        input = host
        // An unparsable target only shows an error notice and leaves the previous results on
        // screen.
        val parsed = RouteTarget.parse(host)
        if (parsed == null) {
            NoticeManager.showError(Localizer.translate("route.badTarget"))
            return
        }
        target = parsed
        // This seed value is later replaced by `requestPrediction`, which reads the flag from the
        // selected preset.
        isGoogleCnRewrite = store.state.value.googleCnRewrite
        isAllTraffic = false
        info = null
        prediction = null
        error = null
        chain = emptyList()
        config = null
        problem = null
        // Cancelling both jobs stops a previous run from writing its results into the fields reset
        // just above.
        routeJob?.cancel()
        refreshJob?.cancel()
        isRunning = true
        isLoading = true
        routeJob = scope.launch {
            val refreshedConfig = loadRouteConfig()
            config = refreshedConfig
            // Only domains are resolved; for a literal IP `info` stays null and the prediction
            // gets no candidate addresses.
            val dns = if (parsed.kind == RouteTarget.HostType.Domain) resolveHosts(parsed.host) else null
            info = dns
            // Predict with the resolved addresses as candidates.
            val candidates = dns?.addresses ?: emptyList()
            // Both children are launched inside `routeJob`, so cancelling `routeJob` also cancels
            // the prediction and the probe.
            launch { requestPrediction(parsed, candidates, refreshedConfig) }
            refreshJob = launch { updateDnsState(parsed, dns) }
        }
    }

    /** Re-resolves the current target, reloads the route config and probes again. */
    fun refreshRouting() {
        // Refreshing needs a target from an earlier successful `startRouting`; otherwise it does
        // nothing.
        val current = target ?: return
        refreshJob?.cancel()
        isLoading = true
        problem = null
        refreshJob = scope.launch {
            // A null config from the reload keeps the previous `config` rather than clearing it.
            loadRouteConfig()?.let { config = it }
            val dns = if (current.kind == RouteTarget.HostType.Domain) resolveHosts(current.host) else null
            info = dns
            updateDnsState(current, dns)
        }
    }

    /** Loads the active router profile's config, with the proxy map of the running tunnel if there is one. */
    private suspend fun loadRouteConfig(): ProxyResolver? {
        val profile = store.getActiveProfile() ?: return null
        if (profile.kind != "router") return null
        val bundle = store.getBundle(profile.id) ?: return null
        // Only a `Running` status provides an endpoint; any other status gives null and an empty
        // connection map.
        val running = platform.tunnelConfig.state.value.status as? TunnelStatus.Running
        // A failure while parsing the proxies is swallowed and yields an empty map, so the config
        // still loads without live data.
        val connectionMap =
            running?.let { runCatching { ProxyParser.create(it.endpoint!!).getAllEntries() }.getOrNull() } ?: emptyMap()
        // The state is read once here, so `resolveTag` resolves selections against this snapshot,
        // not against later state.
        val state = store.state.value
        return ProxyResolver(
            bundle = bundle,
            overrides = connectionMap,
            selectorChooser = { tag ->
                store.resolveSelection(profile.id, tag, state)
            },
        )
    }

    /** Produces the predicted route from the current configuration via the platform's resolver. */
    private suspend fun requestPrediction(parsed: RouteTarget, addresses: List<String>, config: ProxyResolver?) {
        try {
            val resolver = platform.dnsResolver
                ?: throw IllegalStateException(Localizer.translate("route.unsupported"))
            // The preset JSON is loaded off the caller's dispatcher. A null result becomes an
            // error message through the catch below.
            val preset = withContext(Dispatchers.Default) {
                store.buildShareLink(platform.preferences.keys)
            }
                ?: throw IllegalStateException(Localizer.translate("route.noProfile"))
            isGoogleCnRewrite = HostRewriter.isGoogleCnRewrite(preset)
            // The resolver request is JSON holding the whole preset under `request`, plus the
            // host, the effective port and the candidate addresses as a string array.
            val bundle = buildJsonObject {
                put("request", JsonCodec.json.parseToJsonElement(preset))
                put("target", parsed.host)
                put("port", parsed.effectivePort)
                put("addresses", JsonArray(addresses.map { JsonPrimitive(it) }))
            }
            val result = resolver.resolve(bundle.toString())!!
            val decoded = JsonCodec.json.decodeFromString(RoutePrediction.serializer(), result)
            prediction = decoded
            val raw = decoded.route.outbound
            // Index 0 is always the predicted tag; an empty outbound yields no chain.
            chain = when {
                raw.isEmpty() -> emptyList()
                // With a config, the chain is the raw tag followed by its selection chain, e.g.
                // "proxy" then ["auto","hk1"]. That full list is passed to
                // `dropUpstreamHop`.
                config != null -> dropUpstreamHop(config, listOf(raw) + config.selectionChain(raw))
                else -> buildChain(raw)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of being reported
            // as a prediction error.
            throw e
        } catch (e: Exception) {
            // Any other failure, including a missing resolver or a missing preset, is shown
            // through `error`, using its message or else its string form.
            error = e.message ?: e.toString()
        } finally {
            if (currentCoroutineContext().isActive) isRunning = false
        }
    }

    /** Follows the selection map from [start], at most eight hops. */
    private suspend fun buildChain(start: String): List<String> {
        if (start.isEmpty()) return emptyList()
        // With a running tunnel, hops come from the live proxy values; otherwise they come from
        // the active profile's stored selections.
        val running = platform.tunnelConfig.state.value.status as? TunnelStatus.Running
        val proxyMap =
            if (running != null) {
                runCatching { ProxyParser.create(running.endpoint!!).getAllValues() }
                    .getOrNull() ?: emptyMap()
            } else {
                store.getActiveProfile()?.let { store.resolveSelections(it.id) } ?: emptyMap()
            }
        val chain = mutableListOf(start)
        var current = start
        // The list never grows past 8 entries. It stops at a tag with no entry, an empty next tag,
        // or a repeat. Example: a→b and b→a yields [a, b].
        while (chain.size < 8) {
            val next = proxyMap[current] ?: break
            if (next.isEmpty() || next in chain) break
            chain.add(next)
            current = next
        }
        return chain
    }

    /**
     * Probes the target and stores the result in [problem]. While the tunnel runs, the probe's
     * connection is looked up in the kernel's connection list by its source port.
     */
    private suspend fun updateDnsState(parsed: RouteTarget, dns: RouteDns?) {
        try {
            val running = platform.tunnelConfig.state.value.status as? TunnelStatus.Running
            isConnecting = running != null
            // Checks the rewrite against the tunnel's current DNS on `Dispatchers.Default`. It is
            // skipped, and stays false, when no tunnel runs.
            isAllTraffic = running != null &&
                withContext(Dispatchers.Default) { HostRewriter.isGoogleCnRewrite(platform.tunnelConfig.lastError) }
            isChecking = running != null && store.state.value.allTraffic
            // The address to connect to: the first resolved address for a domain, or the literal IP.
            val connectAddr = if (parsed.kind == RouteTarget.HostType.Domain) dns?.addresses?.firstOrNull() else parsed.host
            // A domain that resolved to no address skips the network probe and reports the DNS
            // error instead.
            if (connectAddr != null) {
                // Parsed once before probing, so every lookup attempt below reads this same
                // object.
                val connectionDb =
                    running?.let {
                        ProxyParser.create(it.endpoint!!)
                    }
                problem =
                    probeRoute(
                        target = parsed,
                        method = httpMethod,
                        remote = connectAddr,
                        probe = kernel@{ port ->
                            connectionDb ?: return@kernel null
                            // TCP probes poll up to 12 times and other methods twice. With the 100
                            // ms pauses between tries, that is at most about 1.1 s or 0.1 s of
                            // waiting.
                            val attempts = if (httpMethod == "TCP") 12 else 2
                            for (attempt in 0 until attempts) {
                                val seen =
                                    connectionDb.getTestSites()?.firstOrNull {
                                        // The probe's local port is matched as a string against
                                        // `sourcePort`, and only TCP entries count.
                                        it.sourcePort == port.toString() && it.network == "tcp"
                                    }
                                if (seen != null) return@kernel KernelSeen(seen.rule, seen.chains)
                                // There is no pause after the last attempt, so a miss returns null
                                // right away.
                                if (attempt < attempts - 1) delay(100L)
                            }
                            return@kernel null
                        },
                    )
            } else {
                // Without a connect address, the error is the resolver's own message when `dns`
                // carries one, otherwise a localized no-address message.
                problem =
                    RouteProbe(
                        method = httpMethod,
                        error = dns?.error ?: Localizer.translate("route.dnsNoAddress"),
                    )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A probe failure still produces a `RouteProbe` with the current method, so the page
            // shows an error instead of an empty result.
            problem = RouteProbe(method = httpMethod, error = e.message ?: e.toString())
        } finally {
            // This clears the loading indicator on success and failure; a cancelled probe leaves
            // it to the run that replaced it.
            if (currentCoroutineContext().isActive) isLoading = false
        }
    }

    /**
     * `routeJob` is the parent of a whole `startRouting` run. `refreshJob` is only the probe step,
     * replaced by each refresh.
     */
    private var routeJob: Job? = null
    private var refreshJob: Job? = null
}
