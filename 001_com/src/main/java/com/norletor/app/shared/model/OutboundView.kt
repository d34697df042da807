/*
 * Immutable value describing one outbound, where the nullable fields stand for settings that may
 * be absent.
 */
package com.norletor.app.shared.model

data class OutboundView(
    val tag: String,
    val type: String,
    val members: List<String>,
    val default: String?,
    val url: String?,
    val expected: String,
    val interval: String?,
    val tolerance: Int?,
    val detour: String?,
)
