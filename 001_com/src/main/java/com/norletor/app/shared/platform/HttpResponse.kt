/*
 * Holds one buffered HTTP result. The constructor copies the platform header map into a private
 * map with lowercased names. The success flag and the decoded text are computed from the stored
 * status and body each time they are used.
 */
package com.norletor.app.shared.platform

import java.util.LinkedHashMap

/**
 * The full result of one outgoing HTTP call, returned by [executeRequest]: status code, the fully
 * buffered body and the response headers.
 */
class HttpResponse(
    val statusCode: Int,

    // The whole response body, read before returning.
    val body: ByteArray,

    // Header map as the platform reports it; stored with lowercased names (see below).
    rawHeaders: Map<String, String>,
) {
    /**
     * Response headers with every name lowercased, since HTTP header names are case-insensitive.
     */
    private val headers: Map<String, String> = LinkedHashMap<String, String>().apply {
        // Names that differ only in case end up in one entry: the value iterated last wins, and
        // the entry keeps the position where the name first appeared.
        rawHeaders.forEach { (name, value) -> put(name.lowercase(), value) }
    }

    /** True for an HTTP 2xx status. */
    fun isSuccessful(): Boolean = statusCode in 200..299

    /** The body decoded as UTF-8. */
    fun bodyAsString(): String = body.decodeToString()
}
