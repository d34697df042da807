/*
 * Holds fetch settings as one serializable value with defaults.
 */
package com.norletor.app.shared.engine

import kotlinx.serialization.Serializable

/**
 * Defaults: timeoutMs 15,000, maxBytes 5,242,880 bytes, empty userAgents.
 */
@Serializable
data class FetchPlan(
    val userAgents: List<String> = emptyList(),
    val timeoutMs: Long = 15_000,
    val maxBytes: Long = 5 * 1024 * 1024,
    val maxRedirects: Int = 3,
)
