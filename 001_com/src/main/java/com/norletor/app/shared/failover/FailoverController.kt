/*
 * Runs the failover rounds of one scope's lanes, one lane per failover group. The engine keeps
 * each lane's state and makes every decision; this class only carries data between the engine
 * and the kernel API. A round reads the kernel's proxies, asks the engine for a plan, reuses the
 * kernel's fresh probe snapshot or probes through NodeProbeBlock, hands the results back to the
 * engine, switches the group's selector when the engine says so, stores what the engine wants
 * persisted, and waits the engine's next delay. run schedules the rounds; updateLanes, resetLanes
 * and clearLanes change the lanes while it runs, on the same single-threaded dispatcher.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.engine.RoutingEngine
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The failover run loop of one scope. [policy] is the kernel API of the running tunnel and may be
 * swapped in place; [cacheStore] keeps each lane's persisted engine state under its group tag.
 */
internal class FailoverController(
    private val engine: RoutingEngine,
    var policy: NetworkApi,
    private val cacheStore: CacheStore,
    private val log: (String) -> Unit,
    private val onTrace: (FailoverTrace) -> Unit,
) {
    /** One failover group: its definition, the engine state and when its next round is due. */
    class LaneState(val tag: String, val def: JsonObject, var state: JsonObject) {
        var nextAt = 0L
        var round = 0L
        var job: Job? = null
    }

    val clock: () -> Long = CurrentMillis
    /** Adopts or rejects the kernel's probe snapshots and invalidates rounds already started. */
    val persisted = FailoverTracker(clock)
    /** Probe workers per round. */
    val concurrency = 4
    /** Bounds the probe requests in flight across all lanes. */
    val store = Semaphore(concurrency)
    private val lanes = LinkedHashMap<String, LaneState>()
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Replaces the lanes with [defs], one per object with a tag. The engine builds each lane's
     * state from the lane it replaces, or else from the persisted one; a lane it answers with no
     * state is dropped. Engine failures propagate to the caller.
     */
    fun updateLanes(defs: JsonArray) {
        val saved = cacheStore.entries
        val next = LinkedHashMap<String, LaneState>()
        for (def in defs.filterIsInstance<JsonObject>()) {
            val tag = JsonFields.getString(def, "tag").ifEmpty { null } ?: continue
            val init = engine.failoverInit(def, lanes[tag]?.state, saved[tag], clock()).logged()
            val state = init["state"] as? JsonObject ?: continue
            next[tag] = LaneState(tag, def, state)
        }
        lanes.clear()
        lanes.putAll(next)
        wake.trySend(Unit)
    }

    /** After a network change: drops the rounds in flight and makes every lane due now. */
    fun resetLanes() {
        persisted.invalidate()
        lanes.values.forEach { it.round++; it.nextAt = 0L }
        wake.trySend(Unit)
    }

    fun clearLanes() {
        persisted.invalidate()
        lanes.clear()
    }

    fun hasLanes(): Boolean = lanes.isNotEmpty()

    /** Starts each due lane's round and sleeps until the next one is due or the lanes change. */
    suspend fun run(): Unit = coroutineScope {
        while (true) {
            val now = clock()
            val idle = lanes.values.filter { it.job?.isActive != true }
            idle.filter { it.nextAt <= now }.forEach { lane ->
                lane.job = launch { round(lane); wake.trySend(Unit) }
            }
            val wait = idle.filter { it.nextAt > now }.minOfOrNull { it.nextAt - now } ?: Long.MAX_VALUE
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }

    /**
     * A failed round is logged and skipped as "error". The next round comes after the engine's
     * delay, or 10 s when the engine cannot say; a stale round schedules nothing.
     */
    private suspend fun round(lane: LaneState) {
        val trace = try {
            step(lane, policy)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("[failover] ${lane.tag}:${e.message ?: e}")
            FailoverTrace(lane.tag, JsonObject(emptyMap()), skip = "error")
        } ?: return
        val delayMs = runCatching { engine.failoverDelay(lane.state, trace.skip.orEmpty()) }.getOrDefault(10_000L)
        lane.nextAt = clock() + delayMs
        onTrace(trace.copy(nextDelayMs = delayMs))
    }

    /** One round through the engine; null once it went stale. */
    private suspend fun step(lane: LaneState, api: NetworkApi): FailoverTrace? = coroutineScope {
        val token = persisted.currentGeneration
        val cursor = Ref.LongRef().apply { element = ++lane.round }
        val startedAt = clock()
        val proxies = api.fetchStatus() ?: JsonObject(emptyMap())
        val plan = lane.take(engine.failoverPlan(lane.state, proxies, startedAt))
        val skip = JsonFields.getString(plan, "skip")
        if (skip.isNotEmpty()) return@coroutineScope FailoverTrace(lane.tag, plan, skip = skip)
        // The kernel's own recent results for the plan's needs, if it has them for this round.
        val needs = plan["needs"] as? JsonArray ?: JsonArray(emptyList())
        val snapshot = if (needs.isEmpty()) null else persisted.applyResults(api.sendBatch(needs), needs, token)
        val generation = persisted.currentGeneration
        val url = JsonFields.getString(lane.def, "url")
        val expected = JsonFields.getString(lane.def, "expected")
        val probes = (plan["probes"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val results = JsonObject(
            NodeProbeBlock(
                probes, this@FailoverController, snapshot, JsonFields.getLong(lane.def, "intervalMs"), generation,
                lane, api, cursor, url, JsonFields.getLong(plan, "timeoutMs"), expected,
            )(this).toMap(),
        )
        if (isStale(generation, this@FailoverController, lane, api, cursor)) return@coroutineScope null
        lane.take(engine.failoverObserve(lane.state, JsonFields.getLong(plan, "roundId"), results))
        // The group's selected member as the kernel reported it at the start of the round.
        val parentNow = JsonFields.getString(JsonFields.getObject(proxies, lane.tag), "now")
        // The kernel's own view of the group, with its delay history, when the engine asks for it.
        val needsHistory = engine.failoverNeedsHistory(lane.state, lane.tag, results, parentNow)
        val observed = (if (needsHistory) api.fetchResource(lane.tag, url, expected) else null) ?: JsonObject(emptyMap())
        val decided = lane.take(engine.failoverDecide(lane.state, results, observed, startedAt, parentNow, clock()))
        val decision = decided["decision"] ?: JsonNull
        val switchTo = JsonFields.getString(decided, "switchTo").ifEmpty { null }
        if (isStale(generation, this@FailoverController, lane, api, cursor)) return@coroutineScope null
        val outcome = switchTo?.let { member ->
            JsonPrimitive(
                try {
                    api.notifyChange(lane.tag, member); true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log("[failover] ${lane.tag} → $member:${e.message ?: e}"); false
                },
            )
        }
        val finished = lane.take(engine.failoverFinish(lane.state, decision, parentNow, clock(), startedAt, outcome))
        val saved = finished["persisted"] as? JsonObject
        if (saved != null) cacheStore.entries = cacheStore.entries + (lane.tag to saved)
        FailoverTrace(lane.tag, plan, needs, decision, switchTo, outcome, persisted = saved)
    }

    /** Keeps the state from an engine reply, if it carries one, and logs its "logs" lines. */
    private fun LaneState.take(reply: JsonObject): JsonObject {
        state = reply["state"] as? JsonObject ?: state
        return reply.logged()
    }

    private fun JsonObject.logged(): JsonObject = also { JsonFields.getLogs(it).forEach { line -> log("[failover] $line") } }

    companion object {
        /**
         * A round is stale once the tracker moved past its generation, the policy was swapped,
         * the lane was replaced or dropped, or the lane's rounds moved past [cursor].
         */
        fun isStale(
            generation: Long,
            controller: FailoverController,
            lane: LaneState,
            api: NetworkApi,
            cursor: Ref.LongRef,
        ): Boolean =
            controller.persisted.currentGeneration != generation || controller.policy !== api ||
                controller.lanes[lane.tag] !== lane || lane.round != cursor.element

        /** Stamps a probe result with the time the controller received it; null stays null. */
        fun withTimestamp(controller: FailoverController, result: JsonObject?): JsonObject? =
            result?.let { JsonObject(it + ("receivedAt" to JsonPrimitive(controller.clock()))) }
    }
}
