/*
 * Immutable serializable record of one lane of a view group: the outbound it references, the
 * members it lists and the members that passed validation.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit every field.
 */
@Serializable
data class ViewLane(
    val id: String = "",
    val name: String = "",
    val icon: String = "",
    val ref: String? = null,
    val mode: String = "",
    val members: List<String> = emptyList(),
    val valid: List<String> = emptyList(),
)
