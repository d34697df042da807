/*
 * Serializable prediction match record holding four strings, each defaulting to empty when absent
 * from input.
 */
package com.norletor.app.shared.route

import kotlinx.serialization.Serializable

@Serializable
data class PredictHit(
    val kind: String = "",
    val value: String = "",
    val entryKind: String = "",
    val entry: String = "",
)
