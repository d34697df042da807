/*
 * Maps a regions payload onto groups, nodes, server card, background and test settings for
 * kotlinx.serialization decoding.
 */
package com.norletor.app.shared.router

import com.norletor.app.shared.model.RegionGroup
import com.norletor.app.shared.model.RouterBackground
import com.norletor.app.shared.model.RouterNodeMeta
import com.norletor.app.shared.model.ServerCard
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.model.ViewTestSite
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent key decodes to an empty string, empty list or null.
 */
@Serializable
internal data class RegionsResponse(
    val version: String = "",
    val groups: List<RegionGroup> = emptyList(),
    val nodes: List<RouterNodeMeta> = emptyList(),
    val server: ServerCard? = null,
    val background: RouterBackground? = null,
    val testSites: List<ViewTestSite>? = null,
    val testSettings: TestSettings? = null,
)
