/*
 * Holds a profile record that kotlinx.serialization can encode and decode, with its node list,
 * optional router and sync details, and status fields.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails when either is missing, while any other absent
 * field takes its default value.
 */
@Serializable
data class Profile(
    val id: String,
    val kind: String = "share",
    val name: String,
    val nodes: List<ShareNode> = emptyList(),
    val activeNode: String? = null,
    val createdAt: Long = 0,
    val router: RouterInfo? = null,
    val sync: ProfileSync? = null,
    val fingerprint: String = "",
    val syncedAt: Long = 0,
    val selectionVersion: Long = 0,
    val unpaired: Boolean = false,
    val rotated: Boolean = false,
)
