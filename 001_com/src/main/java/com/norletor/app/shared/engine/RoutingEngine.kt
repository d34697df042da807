/*
 * Wraps a RuleEngine that is addressed by name with JSON text. Each public method builds a JSON
 * request and sends it through callRaw as a string, then parses the reply and maps its fields into
 * small data classes or returns the raw JSON. A reply that is not an object collapses to an empty
 * object in call, so most readers fall back to empty strings, empty arrays, zero or false instead
 * of failing; build is the exception and throws when config is missing. URL evaluation and
 * failover keep no state here: the caller receives the engine's state in each result and must pass
 * it back on the next call. version and plan are each fetched once, on first access.
 */
package com.norletor.app.shared.engine

import com.norletor.app.shared.model.JsonCodec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Фасад над [RuleEngine]: собирает JSON-запросы к движку и разбирает его ответы.
 */
class RoutingEngine(private val client: RuleEngine) {

    /**
     * Result of an evaluate call; every variant carries the engine state, null when absent or JSON
     * null, which the caller passes to the next evaluateResponse.
     */
    sealed interface Decision {
        /** Следующая попытка с этим UA, состояние передать следом. */
        data class Next(val uaIndex: Int, val userAgent: String, val state: JsonElement?) : Decision
        /** Ответ принят: движок вернул [part]. */
        data class Accept(val part: JsonElement, val state: JsonElement?) : Decision
        /**
         * Terminal outcome; error is empty when the engine gave no error text, including an accept
         * action without a usable part.
         */
        data class Stop(val error: String, val state: JsonElement?) : Decision
    }

    /** «Решить судьбу URL по ответу: успех либо ошибка». */
    fun evaluateResponse(
        subscription: JsonObject,
        url: String,
        uaIndex: Int,
        state: JsonElement?,
        response: FetchedResponse,
    ): Decision {
        // The request carries either error alone or the full response fields, never both.
        val request = buildJsonObject {
            put("subscription", subscription)
            put("url", url)
            put("uaIndex", uaIndex)
            // On a first attempt state is left out rather than sent as JSON null.
            if (state != null) put("state", state)
            val err = response.error
            if (err != null) {
                put("error", err)
            } else {
                put("status", response.status)
                // Header values are sent as JSON strings keyed by header name.
                put("headers", JsonObject(response.headers.mapValues { JsonPrimitive(it.value) }))
                response.userinfo?.let { put("userinfo", it) }
                // A missing body is sent as an empty string, so the key is always present when
                // there is no error.
                put("body", response.body ?: "")
            }
        }
        // Both evaluate methods use the same engine name; only the request fields differ.
        return decision(call("evaluate", request))
    }

    /** «Решить судьбу URL: начать с первого UA». */
    fun evaluate(subscription: JsonObject): Decision =
        decision(call("evaluate", buildJsonObject { put("subscription", subscription) }))

    /** «Собрать части подписки». Из пропущенных берутся только те, что помечены `invalid`. */
    fun finish(subscription: JsonObject, parts: List<JsonElement>, now: Long): Finished {
        // The clock value comes from the caller; nothing here reads the time.
        val request = buildJsonObject {
            put("subscription", subscription)
            put("parts", JsonArray(parts))
            put("now", now)
        }
        val root = call("finish", request)
        // Skipped entries with any other reason, or that are not objects, are dropped; name and
        // detail default to empty strings. Example:
        // [{"reason":"invalid","name":"a"},{"reason":"dup"}] yields one InvalidNode("a", "").
        val invalid = (root["skipped"] as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .filter { (it["reason"] as? JsonPrimitive)?.contentOrNull == "invalid" }
            .map { InvalidNode(it["name"].str(), it["detail"].str()) }
        // Missing or wrongly typed nodes and fields become empty containers, so Finished never
        // holds nulls.
        return Finished(
            nodes = root["nodes"] as? JsonArray ?: JsonArray(emptyList()),
            fields = root["fields"] as? JsonObject ?: JsonObject(emptyMap()),
            invalid = invalid,
        )
    }

    /**
     * «Собрать пул». [replace] это пары `(id, узлы)`; пустые и `null` значения
     * [groups], [routing] и [chainProxies] в запрос не попадают.
     */
    fun pool(
        subscriptions: JsonArray,
        nodes: JsonArray,
        replace: List<Pair<String, JsonArray>>,
        groups: JsonElement?,
        routing: JsonElement?,
        chainProxies: JsonElement?,
    ): Pool {
        val request = buildJsonObject {
            put("subscriptions", subscriptions)
            put("nodes", nodes)
            // replace is always sent, as an empty array when the list is empty; each pair becomes
            // {id, nodes} in list order, with duplicates kept.
            put("replace", buildJsonArray {
                replace.forEach { (id, nodesArr) ->
                    add(buildJsonObject {
                        put("id", JsonPrimitive(id))
                        put("nodes", nodesArr)
                    })
                }
            })
            // A key is left out when its argument is Kotlin null or JsonNull.
            if (groups != null && groups != JsonNull) put("groups", groups)
            if (routing != null && routing != JsonNull) put("routing", routing)
            if (chainProxies != null && chainProxies != JsonNull) put("chainProxies", chainProxies)
        }
        val root = call("pool", request)
        // nodes stays null when the reply lacks an array, so callers can tell an absent result
        // from an empty one; an empty error string becomes null.
        return Pool(nodes = root["nodes"] as? JsonArray, error = root.errorOrNull())
    }

    /**
     * Both fields can be null at once when the engine returns neither.
     */
    data class Pool(val nodes: JsonArray?, val error: String?)

    /** «Собрать конфиг». Без `config` в ответе бросает [NativeEngineException]. */
    fun build(source: JsonObject, nodes: JsonArray): Built {
        val request = buildJsonObject { put("source", source); put("nodes", nodes) }
        val root = call("build", request)
        /**
         * Only config is mandatory; every other field falls back to an empty value, and ruleSets
         * keeps only primitive entries as text, so ["a",1,{}] gives ["a","1"].
         */
        return Built(
            config = root["config"] as? JsonObject
                ?: throw NativeEngineException("build: no config"),
            flags = root["flags"] as? JsonArray ?: JsonArray(emptyList()),
            ruleSets = (root["ruleSets"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            ruleFiles = root["ruleFiles"] as? JsonObject ?: JsonObject(emptyMap()),
            directTag = root.str("directTag"),
            view = root["view"] as? JsonObject ?: JsonObject(emptyMap()),
            failover = root["failover"] as? JsonArray ?: JsonArray(emptyList()),
        )
    }

    /**
     * Result of build; its config, flags and ruleFiles are the inputs that verify takes.
     */
    data class Built(
        val config: JsonObject,
        val flags: JsonArray,
        val ruleSets: List<String>,
        val ruleFiles: JsonObject,
        val directTag: String,
        val view: JsonObject,
        val failover: JsonArray,
    )

    data class Finished(
        val nodes: JsonArray,
        val fields: JsonObject,
        val invalid: List<InvalidNode>,
    )

    /**
     * Both strings are empty when the engine omitted them.
     */
    data class InvalidNode(val name: String, val detail: String)

    /**
     * reason is empty when absent.
     */
    data class Verified(val ok: Boolean, val reason: String)

    /** «Проверить собранный конфиг». */
    fun verify(
        source: JsonObject,
        config: JsonObject,
        flags: JsonArray,
        ruleFiles: JsonObject,
    ): Verified {
        val request = buildJsonObject {
            put("source", source)
            put("config", config)
            put("flags", flags)
            put("ruleFiles", ruleFiles)
        }
        val root = call("verify", request)
        /**
         * A missing or unparsable ok yields false, so failure is the default.
         */
        return Verified(ok = (root["ok"] as? JsonPrimitive)?.booleanOrNull == true, reason = root.str("reason"))
    }

    /** «Чем отличаются два конфига»: запущенный и следующий. */
    fun swapPlan(running: JsonObject, next: JsonObject): SwapPlan {
        val root = call("swapPlan", buildJsonObject { put("running", running); put("next", next) })
        // Each list keeps only primitive entries as text and is empty when its key is missing; ok
        // defaults to false, as in verify.
        return SwapPlan(
            ok = (root["ok"] as? JsonPrimitive)?.booleanOrNull == true,
            endpoints = root.strings("endpoints"),
            outbounds = root.strings("outbounds"),
            remove = root.strings("remove"),
            created = root.strings("created"),
            replaced = root.strings("replaced"),
            writeFiles = root.strings("writeFiles"),
            reason = root.str("reason"),
        )
    }

    /**
     * Lists of names read from the swapPlan reply, each empty when the engine sent none.
     */
    data class SwapPlan(
        val ok: Boolean,
        val endpoints: List<String>,
        val outbounds: List<String>,
        val remove: List<String>,
        val created: List<String>,
        val replaced: List<String>,
        val writeFiles: List<String>,
        val reason: String,
    )

    /**
     * Вход: `{source, selections: {tag → outboundTag}}`. Возвращает весь ответ движка,
     * если в нём есть объект `entry`, иначе null; null и при любой ошибке вызова.
     */
    fun entryPlan(source: JsonObject, selections: Map<String, String>): JsonObject? {
        /**
         * runCatching also catches parse errors from callRaw, so a malformed reply gives null too.
         */
        return runCatching {
            val request = buildJsonObject {
                put("source", source)
                put("selections", JsonObject(selections.mapValues { JsonPrimitive(it.value) }))
            }
            val root = call("entryPlan", request)
            // The whole reply is returned, not only entry, so callers read its other fields
            // themselves.
            root.takeIf { it["entry"] is JsonObject }
        }.getOrNull()
    }

    /** Начальное состояние failover; [prev] и [saved] передаются, только если есть. */
    fun failoverInit(
        def: JsonObject,
        prev: JsonObject?,
        saved: JsonObject?,
        now: Long,
    ): JsonObject {
        // prev and saved are left out when null, unlike failoverFinish, which always sends
        // outcome.
        val request = buildJsonObject {
            put("def", def)
            if (prev != null) put("prev", prev)
            if (saved != null) put("saved", saved)
            put("now", now)
        }
        // The reply object is returned unchanged; a reply that is not an object becomes an empty
        // object.
        return call("failoverInit", request)
    }

    /**
     * Returns the engine reply as is; state is whatever an earlier failover call returned.
     */
    fun failoverPlan(state: JsonObject, proxies: JsonObject, now: Long): JsonObject =
        call(
            "failoverPlan",
            buildJsonObject {
                put("state", state)
                put("proxies", proxies)
                put("now", now)
            },
        )

    /**
     * Forwards one round's results under roundId and returns the engine reply unchanged.
     */
    fun failoverObserve(state: JsonObject, roundId: Long, results: JsonObject): JsonObject =
        call(
            "failoverObserve",
            buildJsonObject {
                put("state", state)
                put("roundId", roundId)
                put("results", results)
            },
        )

    /** true, только если движок ответил булевым `true`. */
    fun failoverNeedsHistory(
        state: JsonObject,
        laneId: String,
        results: JsonObject,
        kernelNow: String,
    ): Boolean {
        // callRaw is used instead of call because the expected reply is a bare primitive, which
        // call would turn into an empty object.
        val root = callRaw(
            "failoverNeedsHistory",
            buildJsonObject {
                put("state", state)
                put("laneId", laneId)
                put("results", results)
                put("kernelNow", kernelNow)
            },
        )
        // Any other reply, such as an object or JsonNull, yields false.
        return root is JsonPrimitive && root.booleanOrNull == true
    }

    /**
     * Sends the round data with parentNow as text and startedAt and now as numbers, and returns
     * the engine reply unchanged.
     */
    fun failoverDecide(
        state: JsonObject,
        results: JsonObject,
        observed: JsonObject,
        startedAt: Long,
        parentNow: String,
        now: Long,
    ): JsonObject =
        call(
            "failoverDecide",
            buildJsonObject {
                put("state", state)
                put("results", results)
                put("observed", observed)
                put("startedAt", startedAt)
                put("parentNow", parentNow)
                put("now", now)
            },
        )

    /**
     * outcome is always present in the request, as JSON null when not given.
     */
    fun failoverFinish(
        state: JsonObject,
        decision: JsonElement,
        parentNow: String,
        now: Long,
        startedAt: Long,
        outcome: JsonElement?,
    ): JsonObject =
        call("failoverFinish", buildJsonObject {
            put("state", state); put("decision", decision); put("parentNow", parentNow)
            put("now", now); put("startedAt", startedAt); put("outcome", outcome ?: JsonNull)
        })

    /** Задержка до следующего шага failover в мс; без ответа движка 10 секунд. */
    fun failoverDelay(state: JsonObject, skip: String): Long {
        val request = buildJsonObject {
            put("state", state)
            put("skip", skip)
        }
        val root = call("failoverDelay", request)
        // A numeric string also parses; anything else falls back. Example: {"nextDelayMs":2500}
        // gives 2500, and an empty reply gives 10000.
        val delay = (root["nextDelayMs"] as? JsonPrimitive)?.longOrNull
        return delay ?: 10_000L
    }

    /** Передать движку теги (отсортированными) и вернуть его `count`, 0 без ответа. */
    fun setGeoTags(tags: Collection<String>): Int {
        val request = buildJsonObject {
            // Sorting makes the request independent of the collection's iteration order, so
            // {"b","a"} is sent as ["a","b"]; duplicates in a list are kept.
            putJsonArray("tags") { tags.sorted().forEach { add(JsonPrimitive(it)) } }
        }
        val root = call("setGeoTags", request)
        // A missing or non-integer count yields 0.
        return (root["count"] as? JsonPrimitive)?.intOrNull ?: 0
    }

    /**
     * Every reply that is not an object, including arrays, primitives and JSON null, becomes an
     * empty object, which is why the field readers need defaults.
     */
    private fun call(name: String, request: JsonObject): JsonObject =
        callRaw(name, request) as? JsonObject ?: JsonObject(emptyMap())

    private fun callRaw(name: String, request: JsonObject): JsonElement {
        // The request goes out as compact JSON text. parseToJsonElement throws on malformed text,
        // and that exception propagates from every method except entryPlan.
        val raw = client.translate(name, request.toString())
        return JsonCodec.json().parseToJsonElement(raw)
    }

    // --- Разбор решения движка.

    private fun decision(root: JsonObject): Decision {
        // A JSON null state is treated as absent, so Next and Accept never carry JsonNull.
        val state = root["state"]?.takeIf { it != JsonNull }
        // Example: {"action":"next","uaIndex":2,"userAgent":"UA"} gives Next(2, "UA", state), and
        // a missing uaIndex gives 0. An accept without a part, or an unknown or missing action,
        // gives Stop.
        return when (root.str("action")) {
            "next" -> Decision.Next(
                uaIndex = (root["uaIndex"] as? JsonPrimitive)?.intOrNull ?: 0,
                userAgent = root.str("userAgent"),
                state = state,
            )
            "accept" -> root["part"]?.takeIf { it != JsonNull }
                ?.let { Decision.Accept(part = it, state = state) }
                ?: Decision.Stop(error = "", state = state)
            else -> Decision.Stop(error = root.errorOrNull() ?: "", state = state)
        }
    }

    /**
     * Returns the primitive's text, numbers and booleans included, and an empty string for absent
     * keys, JsonNull or containers.
     */
    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Maps an empty or missing error to null.
     */
    private fun JsonObject.errorOrNull(): String? = str("error").ifEmpty { null }

    /**
     * Like ruleSets in build: non-primitive and null entries are dropped, and a missing key gives
     * an empty list.
     */
    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /**
     * Variant with a nullable receiver, for values read straight from an object such as name and
     * detail.
     */
    private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""

    /** Читаются у движка один раз, при первом обращении. */
    private val versionLazy = lazy {
        (JsonCodec.json().parseToJsonElement(client.translate("version")) as? JsonPrimitive)?.intOrNull ?: 0
    }
    /**
     * Decoding with FetchPlan.serializer throws on a reply that does not match; with lazy, the
     * exception surfaces at the first read of plan, and the next read tries again.
     */
    private val planLazy = lazy {
        JsonCodec.json().decodeFromString(FetchPlan.serializer(), client.translate("plan", ""))
    }

    /** Версия, которую сообщает движок; 0, если ответ не число. */
    val version: Int by versionLazy

    /** План чтения ([FetchPlan]) от движка. */
    val plan: FetchPlan by planLazy
}
