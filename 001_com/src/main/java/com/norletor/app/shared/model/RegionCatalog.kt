/*
 * Serializable, versioned list of region groups.
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RegionCatalog(
    val version: Int = CURRENT_VERSION,
    val groups: List<RegionGroup> = emptyList(),
) {
    companion object {
        const val CURRENT_VERSION = 1
    }
}
