/*
 * Serializable record holding a node's id, plus optional name, icon, SVG icon and g strings.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields but id default to empty strings, so JSON lacking them still decodes.
 */
@Serializable
data class RouterNodeMeta(
    val id: String,
    val name: String = "",
    val icon: String = "",
    @SerialName("iconSvg") val iconSvg: String = "",
    @SerialName("g") val g: String = "",
)
