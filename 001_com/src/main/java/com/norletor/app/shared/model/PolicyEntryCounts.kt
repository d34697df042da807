/*
 * Serializable integer counts that decode as zero when a key is absent.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PolicyEntryCounts(
    val all: Int = 0,
    val domain: Int = 0,
    val ip: Int = 0
)
