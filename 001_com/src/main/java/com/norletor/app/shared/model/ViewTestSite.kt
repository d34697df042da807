/*
 * Serializable test-site record; every field defaults to empty, so absent keys decode as "".
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ViewTestSite(
    val id: String = "",
    val icon: String = "",
    val name: String = "",
    val url: String = "",
    val iconSvg: String = "",
)
