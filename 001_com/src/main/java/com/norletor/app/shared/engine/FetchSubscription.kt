/*
 * Fetches a subscription body for the engine: one GET that follows at most plan.maxRedirects
 * redirects, stops reading past plan.maxBytes, gives up after plan.timeoutMs, and goes through the
 * loopback HTTP proxy on proxyPort when one is given. Failures come back in FetchedResponse.error.
 */
package com.norletor.app.shared.engine

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val subscriptionClient = OkHttpClient()

suspend fun fetchSubscription(url: String, userAgent: String, plan: FetchPlan, proxyPort: Int?): FetchedResponse =
    withContext(Dispatchers.IO) {
        val client = subscriptionClient.newBuilder()
            .proxy(proxyPort?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", it)) } ?: Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(plan.timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        try {
            var target = url
            // Each round is one request; a redirect moves to its Location until the cap is passed.
            for (round in 0..plan.maxRedirects) {
                val request = Request.Builder().url(target)
                    .apply { if (userAgent.isNotEmpty()) header("User-Agent", userAgent) }
                    .build()
                val next = client.newCall(request).execute().use { response ->
                    val location = response.header("Location")
                    if (response.isRedirect && location != null) {
                        return@use response.request.url.resolve(location)?.toString()
                            ?: return@withContext FetchedResponse(status = response.code, error = "bad redirect: $location")
                    }
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    val input = response.body.byteStream()
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        if (out.size() > plan.maxBytes) {
                            return@withContext FetchedResponse(status = response.code, error = "response exceeds ${plan.maxBytes} bytes")
                        }
                    }
                    return@withContext FetchedResponse(
                        status = response.code,
                        headers = response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
                        userinfo = response.header("subscription-userinfo"),
                        body = out.toString(Charsets.UTF_8),
                    )
                }
                target = next
            }
            FetchedResponse(error = "too many redirects (max ${plan.maxRedirects})")
        } catch (e: Exception) {
            FetchedResponse(error = e.message ?: e.toString())
        }
    }
