/*
 * Immutable serializable record of one view entry, with its lanes and an optional drill.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit every field except tag.
 */
@Serializable
data class ViewItem(
    val tag: String,
    val name: String = "",
    val icon: String = "",
    val type: String = "",
    val lanes: List<ViewLane> = emptyList(),
    val drill: PolicyDrill? = null,
)
