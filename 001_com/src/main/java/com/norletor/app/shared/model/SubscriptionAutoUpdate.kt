/*
 * Holds the automatic subscription update settings as a plain serializable value.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field yields disabled, an empty
 * mode and zeros.
 */
@Serializable
data class SubscriptionAutoUpdate(
    val enabled: Boolean = false,
    val mode: String = "",
    val hours: Int = 0,
    val hour: Int = 0,
    val days: Int = 0,
)
