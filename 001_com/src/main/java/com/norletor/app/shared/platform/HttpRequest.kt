package com.norletor.app.shared.platform

/**
 * The description of one outgoing HTTP call, handed to [executeRequest]: the URL, method, headers,
 * an optional body with its content type, the per-request timeouts in milliseconds, and an optional
 * [proxyPort] (null = direct; non-null = an HTTP proxy on loopback).
 *
 * `body` is raw bytes (not a String) because a request body can be binary. There is no
 * `equals`/`hashCode`/`toString`.
 */
class HttpRequest(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val contentType: String? = null,
    val connectTimeoutMillis: Long = 5_000L,
    val readTimeoutMillis: Long = 20_000L,
    // 0 means no overall call timeout.
    val callTimeoutMillis: Long = 0L,
    val proxyPort: Int? = null,
)
