/*
 * Holds one subscription's serializable state: its node list, numeric counters, timestamps and
 * optional auto-update settings.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Only id is required; kotlinx deserialization fills any field missing from the input with its
 * default.
 */
@Serializable
data class ViewSubscription(
    val id: String,
    val name: String = "",
    val enabled: Boolean = true,
    val nodes: List<String> = emptyList(),
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L,
    val updatedAt: Long = 0L,
    val autoUpdate: SubscriptionAutoUpdate? = null
)
