/*
 * Serializable value pair of a token string and a key string.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSync(
    val token: String,
    val key: String,
)
