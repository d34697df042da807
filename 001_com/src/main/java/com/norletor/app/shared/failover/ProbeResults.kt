/*
 * Turns a probe's HTTP response code and optional delay payload into a small JSON result object
 * with ok, delay, at, reused and reason fields, choosing the case by response code.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.platform.Iso8601Parser
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Builds normalized probe result objects.
 *
 * A missing response yields `ok = null` with a reason; HTTP 503/504 yield `ok = false`
 * with reason "failed" or "timeout"; other non-2xx codes yield `ok = null` with "http-<code>".
 */
object ProbeResults {
    fun buildResult(
        responseCode: Int?,
        delayData: JsonObject?,
        at: Long,
        fallbackTime: Long,
        failureReason: String? = null,
        requestTimedOut: Boolean = false
    ): JsonObject {
        // Without a response code, requestTimedOut takes precedence over failureReason, and the
        // caller's at is used as the timestamp.
        if (responseCode == null) {
            return buildJsonObject {
                put("ok", JsonNull)
                put("at", at)
                put("reason", if (requestTimedOut) "probe-timeout" else (failureReason ?: "no-response"))
            }
        }

        // The server-supplied time is used only when it is non-blank and parses to a positive
        // value; otherwise fallbackTime is used, so a blank time with fallbackTime 5000 gives at =
        // 5000.
        val timeText = (delayData?.get("time") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val parsedTime = timeText
            .takeIf { it.isNotBlank() }
            ?.let(Iso8601Parser::parseIso8601)
            ?.takeIf { it > 0L }
        val resultTime = parsedTime ?: fallbackTime
        // reused is true only for a literal JSON true; a missing or non-boolean value gives false.
        val reused = (delayData?.get("reused") as? JsonPrimitive)?.booleanOrNull == true

        return when {
            responseCode in 200..299 -> {
                // A missing or non-numeric delay counts as 0.
                val delay = (delayData?.get("delay") as? JsonPrimitive)?.longOrNull ?: 0L
                buildJsonObject {
                    // A success with a zero or negative delay is reported as not ok: delay -5
                    // gives ok false, delay 0 and reason zero-delay, while delay 120 gives ok
                    // true, delay 120 and no reason.
                    put("ok", delay > 0L)
                    put("delay", if (delay > 0L) delay else 0L)
                    put("at", resultTime)
                    put("reused", reused)
                    if (delay <= 0L) put("reason", "zero-delay")
                }
            }

            responseCode == 503 || responseCode == 504 -> {
                val reason = if (responseCode == 504) "timeout" else "failed"
                buildJsonObject {
                    put("ok", false)
                    put("delay", 0)
                    put("at", resultTime)
                    put("reused", reused)
                    put("reason", reason)
                }
            }

            else -> buildJsonObject {
                // Other codes, such as 404, give ok null, the caller's at rather than the parsed
                // time, and reason http-404; 1xx and 3xx codes also land here.
                put("ok", JsonNull)
                put("at", at)
                put("reason", "http-$responseCode")
            }
        }
    }
}
