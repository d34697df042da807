/*
 * Runs probe requests for a list of JSON items through a bounded set of coroutine workers that
 * each take the next index from a shared counter. A worker first tries a fresh persisted result
 * from the cache, and otherwise submits a request while holding a permit from controller.store,
 * then stamps the result through withTimestamp. Workers stop once the controller reports this
 * generation as stale, so any item left unfinished is absent from the output.
 */
package com.norletor.app.shared.failover

import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Probes the items in parallel with at most `controller.concurrency` workers (at least one).
 * Returns the non-null `tag to result` pairs in item order.
 * [now] is the lane's probe interval (the reuse window and the interval sent), [group] its test
 * URL and [route] its expected status, in the order submitRequest takes them.
 */
internal class NodeProbeBlock(
    private val items: List<JsonObject>,
    private val controller: FailoverController,
    private val cache: Map<String, JsonObject>?,
    private val now: Long,
    private val generation: Long,
    private val lane: FailoverController.LaneState,
    private val api: NetworkApi,
    private val cursor: Ref.LongRef,
    private val group: String,
    private val timeoutMs: Long,
    private val route: String
) {
    /**
     * Results are written by item index, so the output keeps item order even though workers finish
     * out of order; items that were skipped or abandoned leave null slots.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, JsonElement>> {
        val nextIndex = Ref.IntRef()
        val results = arrayOfNulls<Pair<String, JsonElement>>(items.size)
        // A non-positive concurrency still gets one worker, and no more workers start than there
        // are items: concurrency 4 with 2 items starts 2 workers, and with 0 items it starts none
        // and returns an empty list.
        val concurrency = maxOf(controller.concurrency, 1)
        List(min(concurrency, items.size)) {
            scope.async {
                // Staleness is checked again before each item is claimed, so a superseded
                // generation stops further work.
                while (
                    !FailoverController.isStale(generation, controller, lane, api, cursor) &&
                    nextIndex.element < items.size
                ) {
                    val index = nextIndex.element
                    nextIndex.element += 1
                    val item = items[index]
                    val tag = JsonFields.getString(item, "tag")
                    val force = JsonFields.getBoolean(item, "force")
                    // A missing or empty priority defaults to critical for forced probes and to
                    // interactive otherwise.
                    val priority = JsonFields.getString(item, "priority").ifEmpty {
                        if (force) "critical" else "interactive"
                    }
                    val requestBefore = JsonFields.getLong(item, "since")
                    // Reuse a persisted result while it is still fresh instead of probing again.
                    val cached = controller.persisted.freshResult(cache?.get(tag), now, force, requestBefore)
                    if (cached != null) {
                        results[index] = (tag to cached)
                        continue
                    }

                    // A null from withTimestamp ends this worker without storing a result,
                    // although the other workers keep going.
                    val result = controller.store.withPermit {
                        // This is checked again after the permit is acquired because the wait may
                        // outlast the generation; returning here ends the worker, and withPermit
                        // still releases the permit.
                        if (FailoverController.isStale(generation, controller, lane, api, cursor)) {
                            return@async
                        }
                        FailoverController.withTimestamp(
                            controller,
                            api.submitRequest(
                                tag,
                                group,
                                timeoutMs,
                                now,
                                force,
                                requestBefore,
                                route,
                                priority
                            )
                        )
                    } ?: return@async
                    results[index] = (tag to result)
                }
            }
        }.awaitAll()
        // Dropping the null slots removes every item that was neither cached nor completed.
        return results.filterNotNull()
    }
}
