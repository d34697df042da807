/*
 * Describes a tunnel status snapshot for kotlinx.serialization, usable only within this file.
 */
package com.norletor.app.shared.tunnel

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as a stopped state with zero timestamps and
 * port, null strings, false filterDirect and no skipped nodes.
 */
@Serializable
private data class RawState(
    val status: String = "stopped",
    val since: Long = 0,
    val error: String? = null,
    val kernel: String? = null,
    val clashApi: String? = null,
    val secret: String? = null,
    val appProxyPort: Int = 0,
    val profileId: String? = null,
    val ssid: String? = null,
    val filterDirect: Boolean = false,
    val filterSSID: String? = null,
    val updatedAt: Long = 0,
    val skipped: List<SkippedNode> = emptyList(),
)
