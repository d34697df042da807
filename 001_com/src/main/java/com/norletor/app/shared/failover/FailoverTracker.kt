/*
 * Decides whether a probe response may be adopted by tracking a generation counter, an
 * invalidation floor, and the instance and revision that produced the last accepted result.
 * invalidate raises the floor so that earlier tokens fail. applyResults checks the schema, the
 * token, the instance and the revision, then requires a one-to-one match between results and needs
 * before it records the responding instance. freshResult then filters individual entries by their
 * timestamp.
 */
package com.norletor.app.shared.failover

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** 컨트롤러 안의 세대 상태를 묶은 내부 트래커입니다.
 *
 *  [invalidate] 가 [generation] 을 올려 이미 시작된 요청/결과를 한 번에 무효화합니다. [floor] 는
 *  마지막 무효화 시점의 세대로, 이 값보다 오래된 토큰의 결과를 전부 거릅니다. [instance] 는 결과를 낸
 *  프로세스를 가리키는 값이고, [revision] 은 같은 프로세스 안에서 증가하는 값입니다.
 */
class FailoverTracker(private val clock: () -> Long) {

    private var generation: Long = 0
    private var floor: Long = 0
    private var instance: String = ""
    private var revision: Long = 0
    /** 이전 프로세스의 결과를 폐기한 횟수 — invalidate 와 프로세스 교체 때 올라갑니다. */
    private var switchCount: Long = 0

    val currentGeneration: Long
        get() = generation

    val currentSwitchCount: Long
        get() = switchCount

    private fun str(obj: JsonObject, key: String): String = (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""
    private fun num(obj: JsonObject, key: String): Long? = (obj[key] as? JsonPrimitive)?.longOrNull

    /**
     * The NUL separators keep fields apart, so tag "a" with url "bc" differs from tag "ab" with
     * url "c". Missing fields count as "".
     */
    private fun keyOf(obj: JsonObject): String = "${str(obj, "tag")}\u0000${str(obj, "url")}\u0000${str(obj, "expected")}"

    /** 세대를 올리고 그 값을 하한으로 삼아, 이전 토큰으로 들어오는 결과를 모두 거릅니다. */
    fun invalidate() {
        generation += 1
        floor = generation
        switchCount += 1
        instance = ""
        revision = 0
    }

    /** 응답을 채택할지 결정하고, 채택하면 태그별로 정리한 결과를 돌려줍니다.
     *
     *  응답의 결과 항목은 요청 항목과 키가 정확히 1:1 로 맞아야 하며, 하나라도 어긋나면 응답 전체를
     *  거절하고 null 을 돌려줍니다.
     */
    fun applyResults(
        obj: JsonObject?,
        needs: JsonArray,
        token: Long,
    ): Map<String, JsonObject>? {
        if (obj == null) return null
        if ((num(obj, "schema") ?: return null) != 1L) return null
        // 마지막 무효화보다 먼저 시작된 요청의 결과는 채택하지 않습니다.
        if (token < floor) return null
        val instanceId = str(obj, "instance").takeIf { it.isNotEmpty() } ?: return null
        val revisionToken = num(obj, "revision")?.takeIf { it >= 0L } ?: return null
        // 세대가 바뀐 뒤 다른 프로세스가 낸 결과나, 같은 프로세스의 더 오래된 revision 은 거절합니다.
        if (token != generation && instanceId != instance || instanceId == instance && revisionToken < revision) return null
        // Needs that share a key collapse into one entry, so a second result with that key finds
        // nothing to remove and the whole response is rejected.
        val remaining = needs.filterIsInstance<JsonObject>().associateBy { keyOf(it) }.toMutableMap()

        val items = obj["results"] as? JsonArray ?: return null
        val accepted = LinkedHashMap<String, JsonObject>()
        for (elem in items) {
            val result = elem as? JsonObject ?: return null
            val key = keyOf(result)
            if (remaining.remove(key) == null) return null
            // A result without a boolean ok, or without a positive at, still consumes its key but
            // adds nothing to accepted.
            val ok = (result["ok"] as? JsonPrimitive)?.booleanOrNull ?: continue
            val at = num(result, "at")
            if (at == null || at <= 0L) continue
            val delay = num(result, "delay") ?: 0L
            // 성공했는데 지연이 0 이하인 결과가 있으면 응답 전체를 거절합니다.
            if (ok && delay <= 0L) return null
            // Entries are keyed by tag alone, so two results with the same tag but different urls
            // keep only the later one.
            accepted[str(result, "tag")] =
                buildJsonObject {
                    put("ok", ok)
                    put("at", at)
                    put("delay", if (ok) delay else 0L)
                    put("reused", true)
                    if (!ok) {
                        put("reason", "failed")
                        val error = str(result, "error")
                        // An error message is kept only if it is non-empty, and only its first 200
                        // characters are stored.
                        if (error.isNotEmpty()) put("error", error.take(200))
                    }
                }
        }
        // 요청 항목 중 응답에 없는 것이 남아 있으면 거절합니다.
        if (remaining.isNotEmpty()) return null

        // Adopting a new instance bumps the generation. For example, once "B" is accepted at
        // generation 3, the generation becomes 4, and a later response from "C" still carrying
        // token 3 fails the check above.
        if (instance != instanceId) {
            // 이전 프로세스가 있었을 때만 교체 횟수를 올립니다.
            if (instance.isNotEmpty()) switchCount += 1
            generation += 1
            instance = instanceId
            revision = revisionToken
        } else {
            if (revision != revisionToken) {
                revision = revisionToken
            }
        }
        return accepted
    }

    /** 결과가 아직 유효하면 그대로, 아니면 null 을 돌려줍니다. 현재 프로세스 기준이면 응답 시각 이후의
     *  결과만, 아니면 [resultTtlMs] 안의 결과만 유효합니다. 미래 시각의 결과는 유효하지 않습니다.
     */
    fun freshResult(obj: JsonObject?, resultTtlMs: Long, currentProcess: Boolean, responseAtMs: Long): JsonObject? {
        obj ?: return null
        val at = num(obj, "at") ?: return null
        val age = clock() - at
        // With currentProcess and responseAtMs 1000, at 1200 is fresh and at 900 is not.
        // Otherwise, with a clock of 10000, at 4000 and a TTL of 5000, the age of 6000 is stale.
        val fresh = if (currentProcess) responseAtMs > 0 && at > responseAtMs else age < resultTtlMs
        // A negative age means at lies in the future, so the entry is rejected in both modes.
        return if (age >= 0 && fresh) obj else null
    }

}
