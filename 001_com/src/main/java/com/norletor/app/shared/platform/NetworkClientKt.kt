/*
 * Runs HttpRequest values through OkHttp and resolves host names to IPv4 addresses. For each call,
 * executeRequest builds the OkHttp request, gets a client from clientFor and creates the call
 * before suspending, so the cancellation handler and the executor task share one call object. The
 * blocking execute runs on the IO executor and its result or error resumes the suspended caller.
 * All derived clients come from one process-wide client.
 */
package com.norletor.app.shared.platform

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The client built once per process. Each request derives its own client from it (see
 * [clientFor]), so all requests share its connection pool and dispatcher.
 */
private val baseClient = OkHttpClient()

/** The IO dispatcher as an [Executor]; the blocking OkHttp calls run on it. */
private val okioExecutor: Executor = Dispatchers.IO.asExecutor()

/**
 * Builds this request's client: the shared [baseClient] with the per-request proxy and timeouts.
 * A non-null [HttpRequest.proxyPort] selects the HTTP proxy at `127.0.0.1:<port>`. Otherwise an
 * explicit `Proxy.NO_PROXY` is set rather than `.proxy(null)`, because OkHttp falls back to the
 * Java `ProxySelector` on `null`.
 */
private fun clientFor(request: HttpRequest): OkHttpClient {
    val proxy = request.proxyPort
        ?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", it)) }
        ?: Proxy.NO_PROXY
    // In OkHttp a timeout of 0 means none, so the default callTimeoutMillis of 0 leaves the whole
    // call unbounded.
    return baseClient.newBuilder()
        .proxy(proxy)
        .connectTimeout(request.connectTimeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(request.readTimeoutMillis, TimeUnit.MILLISECONDS)
        .callTimeout(request.callTimeoutMillis, TimeUnit.MILLISECONDS)
        .build()
}

/**
 * Runs [request] and returns the fully buffered response.
 *
 * The blocking `execute()` runs on [okioExecutor], off the caller's thread. Cancelling the
 * coroutine cancels the OkHttp call, and the continuation is only resumed while it is still active.
 */
suspend fun executeRequest(request: HttpRequest): HttpResponse {
    // OkHttp requires a body for POST/PUT/PATCH, so those get an empty one when none is given.
    val body: RequestBody? = request.body?.toRequestBody(request.contentType?.toMediaTypeOrNull())
        ?: setOf("POST", "PUT", "PATCH").takeIf { request.method in it }
            ?.let { ByteArray(0).toRequestBody() }
    // header() replaces any earlier value under the same case-insensitive name. An invalid URL
    // makes build throw here, before the coroutine suspends.
    val okRequest = Request.Builder()
        .url(request.url)
        .apply { request.headers.forEach { (name, value) -> header(name, value) } }
        .method(request.method, body)
        .build()
    // The same call is cancelled on cancellation and executed on the executor.
    val call = clientFor(request).newCall(okRequest)
    // The caller stays suspended until the executor task resumes it with either a response or an
    // error.
    return suspendCancellableCoroutine { continuation ->
        // Abort the in-flight HTTP call if the coroutine is cancelled.
        continuation.invokeOnCancellation { call.cancel() }
        // The task is queued on the IO dispatcher, so the calling thread is never blocked by
        // network I/O.
        okioExecutor.execute {
            try {
                // use() closes the response even if reading the body throws, and the body is read
                // completely before the response is returned.
                val httpResponse = call.execute().use { response ->
                    val responseBody = response.body?.bytes() ?: ByteArray(0)
                    val headerMap = LinkedHashMap<String, String>()
                    // A repeated header such as two Set-Cookie lines keeps only its last value,
                    // because the map holds one value per name.
                    response.headers.forEach { (name, value) -> headerMap[name] = value }
                    // Header names are lowercased inside the HttpResponse constructor.
                    HttpResponse(statusCode = response.code, body = responseBody, rawHeaders = headerMap)
                }
                // Never resume a continuation that was cancelled while the call was running.
                if (continuation.isActive) continuation.resume(httpResponse)
            } catch (t: Throwable) {
                // If the coroutine was cancelled, the error caused by call.cancel() is dropped
                // here instead of being delivered.
                if (continuation.isActive) continuation.resumeWithException(t)
            }
        }
    }
}

/**
 * Resolves [host] to its IPv4 addresses on the IO dispatcher. A failed lookup gives an empty list.
 */
suspend fun resolveHostAddresses(host: String): List<String> = withContext(Dispatchers.IO) {
    // An unknown host makes getAllByName throw, which becomes null and then an empty list. IPv6
    // results are filtered out, and an IPv4 literal comes back as itself.
    runCatching { InetAddress.getAllByName(host) }.getOrNull()
        ?.filterIsInstance<Inet4Address>()
        ?.mapNotNull { it.hostAddress }
        ?: emptyList()
}
