/*
 * Serializable route prediction record whose defaults let decoding accept missing fields as false
 * or empty.
 */
package com.norletor.app.shared.route

import kotlinx.serialization.Serializable

@Serializable
data class PredictEntry(
    val kernel: Boolean = false,
    val address: String = "",
    val reason: String = "",
    val mode: String = "",
)
