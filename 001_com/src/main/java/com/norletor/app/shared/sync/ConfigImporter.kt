/*
 * Builds and connects the app's shared stores, routing engine and route controller around one
 * PlatformHost, and runs their background work on its own coroutine scope. At construction it sets
 * the store's entry transform, starts restore followed by refresh, and subscribes several times to
 * the tunnel's status flow. Only status changes after the first observed value trigger a refresh,
 * and any status other than Running empties trackedIds. Init blocks and property initializers run
 * in declaration order, so preload is launched after the routes and preferences fields are
 * assigned.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norletor.app.shared.engine.RoutingEngine
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.route.RouteController
import com.norletor.app.shared.store.AppDataStore
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.store.LocalSubscriptionStore
import com.norletor.app.shared.store.PreferenceStore
import com.norletor.app.shared.store.TunnelWatcher
import com.norletor.app.shared.tunnel.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ConfigImporter(
    val platform: PlatformHost,
) {

    private class ActiveTunnel(val status: TunnelStatus)

    private class Aborted : Exception()

    val store: AppDataStore = AppDataStore(platform.router)

    val latencyFlow: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the scope and the other
     * collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val sessionMutex = Mutex()

    private val storeMutex = Mutex()

    private val trackedIds: MutableSet<String> = LinkedHashSet()

    init {
        /**
         * This is set before any coroutine is launched, so the work started below already finds
         * the transform in place.
         */
        store.setEntryTransform { json, entries -> buildConfig(json, entries) }

        scope.launch {
            // Both calls run in one coroutine, so refresh starts only after restore returns.
            restore()
            refresh()
        }

        scope.launch {
            var previous: TunnelStatus? = null
            platform.tunnel.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status -> previous = status }
        }

        scope.launch {
            // The value already present at start is not a change.
            var first = true
            platform.tunnel.state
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
            platform.tunnel.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    if (status !is TunnelStatus.Running) trackedIds.clear()
                }
        }
    }

    /**
     * The engine is built on first access. cacheStore gets a provider lambda, so creating
     * cacheStore does not create the engine.
     */
    val engine by lazy { RoutingEngine(platform) }

    val cacheStore = LocalSubscriptionStore(store, { engine }, RoutingEngine::fetchSubscription)

    private val routes = RouteController(platform, store, scope)

    private val preferences = PreferenceStore(platform.router)

    val refreshCounter: MutableStateFlow<Int> = MutableStateFlow(0)

    init {
        scope.launch {
            preload()
        }
    }

    val selectedIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())

    private val latencyByTag: SnapshotStateMap<String, Int> = mutableStateMapOf()

    private val latencyHistory = LatencyHistory(platform.router)

    private val tunnelsById: SnapshotStateMap<String, ActiveTunnel> = mutableStateMapOf()

    private val tunnelMutex = Mutex()

    private val _importStatus: MutableStateFlow<ImportStatus?> = MutableStateFlow(null)

    /**
     * This is the read-only view of _importStatus and starts as null.
     */
    val importStatus: StateFlow<ImportStatus?> = _importStatus

    /**
     * The watcher is created on first access and receives this importer.
     */
    private val watcher by lazy { TunnelWatcher(this) }

    // Port of the endpoint of a running tunnel, or null when none is running.
    private fun runningPort(): Int? {
        // The as? cast gives null for every non-Running status. Running with endpoint port 1080
        // returns 1080, and Running with a null endpoint returns null.
        val running = platform.tunnel.state.value.status as? TunnelStatus.Running
        if (running != null) {
            val endpoint = running.endpoint
            if (endpoint != null) {
                return endpoint.port
            }
        }
        return null
    }
}
