/*
 * Serializable router record where only id is required and the other fields default to empty or
 * zero.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BundleRouter(
    val id: String,
    val name: String = "",
    val lan: String = "",
    val panelPort: Int = 0,
    val openboxVersion: String = "",
)
