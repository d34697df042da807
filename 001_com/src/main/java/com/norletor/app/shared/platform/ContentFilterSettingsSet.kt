/*
 * Serializable entry of one content filter rule set and the number of scripts it carries.
 */
package com.norletor.app.shared.platform

import kotlinx.serialization.Serializable

@Serializable
data class ContentFilterSettingsSet(
    val tag: String = "",
    val scriptCount: Int = 0,
)
