/*
 * Serializable fetch result; every field has a default, so missing JSON keys decode to zero, empty
 * or null.
 */
package com.norletor.app.shared.engine

import kotlinx.serialization.Serializable

@Serializable
data class FetchedResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val userinfo: String? = null,
    val body: String? = null,
    val error: String? = null,
)
