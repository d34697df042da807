/*
 * Holds one serializable DNS entry whose defaults let input with missing fields still decode.
 */
package com.norletor.app.shared.route

import kotlinx.serialization.Serializable

/**
 * Defaults are zero, empty strings and false.
 */
@Serializable
data class PredictDns(
    val index: Int = 0,
    val action: String = "",
    val server: String = "",
    val type: String = "",
    val address: String = "",
    val detour: String = "",
    val fakeIp: Boolean = false,
    val fakeRange: String = "",
)
