/*
 * Serializable tagged flag whose selector defaults to empty and whose state defaults to off.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BundleFlag(
    val tag: String,
    val selector: String = "",
    val on: Boolean = false,
)
