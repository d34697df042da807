/*
 * Holds serializable server card data; every property has a default, so decoding tolerates missing
 * fields.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerCard(
    val name: String = "",
    val icon: String = "",
    val iconSvg: String = "",
    val region: String = "",
    val regionSvg: String = "",
    val regionAuto: Boolean = true,
)
