/*
 * Serializable pair of type and content strings, both empty when absent from input.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DrillEntry(
    val type: String = "",
    val content: String = ""
)
