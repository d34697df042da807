/*
 * Serializable four-string record whose defaults let decoding succeed when keys are missing.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PolicyEntry(
    val type: String = "",
    val family: String = "",
    val content: String = "",
    val source: String = ""
)
