/*
 * Holds one probe result; only method is required, other fields default to null.
 */
package com.norletor.app.shared.route

data class RouteProbe(
    val method: String,
    val remote: String? = null,
    val ms: Long? = null,
    val status: Int? = null,
    val error: String? = null,
    val kernel: KernelSeen? = null,
)
