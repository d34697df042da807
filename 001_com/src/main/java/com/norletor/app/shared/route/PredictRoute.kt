/*
 * Serializable data record with no logic, grouping scalar fields and a list of hits.
 */
package com.norletor.app.shared.route

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field.
 */
@Serializable
data class PredictRoute(
    val index: Int = 0,
    val action: String = "",
    val outbound: String = "",
    val hits: List<PredictHit> = emptyList(),
    val text: String = "",
)
