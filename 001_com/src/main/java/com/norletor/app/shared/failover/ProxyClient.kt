/*
 * Wraps the server's HTTP API as a NetworkApi. Each method builds a URL with urlBuilder, sends it
 * through execute, and turns the response into a JsonObject, a Boolean or Unit. execute is the
 * only path to the network: it adds the bearer token, sets a per-call timeout and cancels the
 * OkHttp call when the coroutine is cancelled. Status, resource and selection calls throw on HTTP
 * failure, sendBatch yields null, and submitRequest and isAllowed turn errors other than
 * cancellation into a result or false.
 */
package com.norletor.app.shared.failover

import com.norletor.app.shared.platform.currentMillis
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Адаптер для NetworkApi поверх HTTP API сервера:
 * - fetchStatus() / notifyChange() — список прокси и выбор участника
 * - sendBatch()                    — снимок проб по списку condition'ов
 * - submitRequest()                — замер задержки одного прокси
 * - isAllowed()                    — проверка группы, true если запрос успешен
 */
class ProxyClient(
    host: String,
    private val token: String,
    /** Часы эпохи (мс); по умолчанию — системные. */
    private val clock: () -> Long = ::currentMillis,
) : NetworkApi {
    /**
     * Built once. toHttpUrl throws IllegalArgumentException at construction if host, which may
     * carry a port, does not form a valid URL.
     */
    private val baseUrl = "http://$host".toHttpUrl()

    /**
     * Билдер URL от [baseUrl] с добавленными path-сегментами; каждый сегмент добавляется
     * через addPathSegment и кодируется целиком.
     */
    private fun urlBuilder(vararg segments: String) =
        baseUrl.newBuilder().apply { segments.forEach { addPathSegment(it) } }


    /** Выполнение запроса на IO: заголовок Authorization, таймаут вызова и
     * отмена вызова при отмене корутины [awaitCancellation]. */
    private suspend fun <T> execute(
        request: Request.Builder,
        timeoutMs: Long,
        block: (Response) -> T,
    ): T = withContext(Dispatchers.IO) {
        val call: Call = httpClient.newCall(
            request.header("Authorization", "Bearer $token").build()
        )
        // The call timeout spans the whole call, including reading the body in block, because the
        // shared client has no read timeout.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // A child that waits for this job's cancellation cancels the call, which interrupts the
        // blocking execute.
        val complCb = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        try {
            call.execute().use(block)
        } catch (e: Exception) {
            // If the coroutine was cancelled, this throws CancellationException instead of the
            // IOException from the cancelled call. Otherwise the original exception is rethrown.
            coroutineContext.ensureActive()
            throw e
        } finally {
            // Cancelling the child lets this block complete; the call has already finished by then.
            complCb.cancel()
        }
    }

    /** Тело ответа как [JsonObject]; при пустом теле или ошибке разбора — null. */
    private fun parseBody(response: Response): JsonObject? = runCatching {
        // A missing body becomes an empty string, which fails to parse and yields null. JSON whose
        // top level is not an object also yields null.
        val raw = response.body?.string().orEmpty()
        json.parseToJsonElement(raw).jsonObject
    }.getOrNull()

    /** status: GET /proxies возвращает {"proxies": {...}} — отдаём вложенный объект. */
    override suspend fun fetchStatus(): JsonObject? =
        execute(
            request = Request.Builder().url(urlBuilder("proxies").build()),
            timeoutMs = 5_000,
        ) { resp ->
            check(resp.isSuccessful) { "proxies HTTP ${resp.code}" }
            // Never returns null. A failed status fails the check, and a missing body or a
            // non-object proxies field raises IllegalStateException.
            parseBody(resp)?.get("proxies") as? JsonObject
                ?: error("proxies: no body")
        }

    /** POST /openbox/probes/snapshot с {"conditions":[...]}; при неуспешном ответе — null. */
    override suspend fun sendBatch(probes: JsonArray): JsonObject? {
        val bodyJson = buildJsonObject { put("conditions", probes) }.toString()
        val body: RequestBody = bodyJson.toRequestBody("application/json".toMediaType())
        val urlB = urlBuilder("openbox", "probes", "snapshot").build()
        return execute(
            Request.Builder().url(urlB).post(body),
            timeoutMs = 5_000,
        ) {
            // A successful response with an unparsable body also gives null. Transport errors
            // propagate.
            if (it.isSuccessful) parseBody(it) else null
        }
    }

    // GET /proxies/<name>/delay?url=<url>&timeout=<ms>&force=<bool>&interval=<ms>&priority=<...>
    //   [&since=<ms>, только при force] [&expected=<...>, если задано]
    // Таймаут ошибки чтения даёт результат с requestTimedOut = true, прочие ошибки — с текстом ошибки.
    override suspend fun submitRequest(
        svcName: String,
        url: String,
        timeoutMs: Long,
        expectedDelayMs: Long,
        reset: Boolean,
        atTime: Long,
        expectStatus: String,
        token: String,
    ): JsonObject? {
        // The start stamp is taken before the request. The end stamp is taken after parseBody has
        // read the body, so the measured span includes the network and parsing.
        val ts = clock()
        val b = urlBuilder("proxies", svcName, "delay").apply {
            addQueryParameter("url", url)
            addQueryParameter("timeout", timeoutMs.toString())
            addQueryParameter("force", reset.toString())
            addQueryParameter("interval", expectedDelayMs.toString())
            // The method's token parameter shadows the class property, so priority carries the
            // per-call value and not the bearer token.
            addQueryParameter("priority", token)
            // since is sent only for a forced probe with a positive atTime. If atTime is 0 or
            // reset is false, it is omitted.
            if (reset && atTime > 0) addQueryParameter("since", atTime.toString())
            if (expectStatus.isNotEmpty()) addQueryParameter("expected", expectStatus)
        }.build()

        return try {
            val req = Request.Builder().url(b)
            // The call budget adds slack to the probe's own timeout. With timeoutMs 5000, a forced
            // probe gets 25000 ms and an unforced one gets 65000 ms.
            execute(req, timeoutMs + if (reset) 20_000 else 60_000) { resp ->
                ProbeResults.buildResult(resp.code, parseBody(resp), ts, clock())
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handlers, so a cancelled probe is never
            // reported as an error result.
            throw e
        } catch (e: InterruptedIOException) {
            // OkHttp reports its call timeout as an InterruptedIOException, so an exceeded budget
            // becomes a timed-out result with both timestamps.
            ProbeResults.buildResult(null, null, ts, clock(), failureReason = e.message, requestTimedOut = true)
        } catch (e: Exception) {
            // Any other failure becomes a result with no code. toString is used when the message
            // is null.
            ProbeResults.buildResult(null, null, ts, clock(), failureReason = e.message ?: e.toString())
        }
    }


    // GET /group/<name>/delay?url=<url>&timeout=<ms>&force=false&reselect_only=true
    // Таймаут запроса растёт с числом попыток: ceil(attempts / 10) (не меньше 1) × timeout + 5с.
    override suspend fun isAllowed(
        svcName: String,
        url: String,
        timeoutMs: Long,
        attempts: Int,
    ): Boolean {
        val b = urlBuilder("group", svcName, "delay").apply {
            addQueryParameter("url", url)
            addQueryParameter("timeout", timeoutMs.toString())
            addQueryParameter("force", "false")
            addQueryParameter("reselect_only", "true")
        }.build()
        // Rounds attempts up to tens. For example, 25 attempts give 3 cycles, so timeoutMs 2000
        // yields an 11000 ms budget. Zero or negative attempts fall back to 1 cycle.
        val cycles = ((attempts + 9) / 10).coerceAtLeast(1)
        return try {
            val req = Request.Builder().url(b)
            execute(req, cycles * timeoutMs + 5_000) { resp -> resp.isSuccessful }
        } catch (e: CancellationException) {
            // Any other failure, including a timeout, counts as not allowed.
            throw e
        } catch (_: Exception) { false }
    }

    /** GET /proxies/<nodeName> → JSON узла; при непустом url добавляются url и expected. */
    override suspend fun fetchResource(nodeName: String, url: String, expectStatus: String): JsonObject? {
        val b = urlBuilder("proxies", nodeName).apply {
            // Unlike in submitRequest, expected is added together with url even when expectStatus
            // is empty.
            if (url.isNotEmpty()) {
                addQueryParameter("url", url)
                addQueryParameter("expected", expectStatus)
            }
        }.build()
        return execute(
            Request.Builder().url(b),
            5_000,
        ) { resp ->
            if (!resp.isSuccessful) error("proxy $nodeName HTTP ${resp.code}")
            // Throws on a failed status or an unparsable body, so null is never returned.
            parseBody(resp) ?: error("proxy $nodeName: no body")
        }
    }

    /** Выбор участника узла через PUT /proxies/<nodeName> с {"name": value}. */
    override suspend fun notifyChange(nodeName: String, value: String) {
        val bodyJson = buildJsonObject { put("name", value) }.toString()
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val b = urlBuilder("proxies", nodeName).build()
        // The response body is not read. Only a failed status raises IllegalStateException.
        execute(
            request = Request.Builder().url(b).put(body),
            timeoutMs = 5_000,
        ) { resp ->
            if (!resp.isSuccessful) error("PUT $nodeName → $value:HTTP ${resp.code}")
        }
    }

    /** Освобождать нечего: HTTP-клиент общий, поэтому сброс — пустое действие по умолчанию. */
    override fun reset() = NetworkApi.NetworkApiDefaults.reset(this)
}
