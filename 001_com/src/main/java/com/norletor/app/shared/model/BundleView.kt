/*
 * Serializable snapshot of a bundle's policies, groups, builtins, subscriptions and icons, plus
 * optional server, background and test settings, with lookups done through icon().
 */
package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field gives an empty collection or
 * null instead of failing.
 */
@Serializable
data class BundleView(
    val policies: List<ViewItem> = emptyList(),
    val groups: List<ViewItem> = emptyList(),
    val builtins: Map<String, String> = emptyMap(),
    val subscriptions: List<ViewSubscription> = emptyList(),
    /** key → icon；无图标时 icon 为空串。 */
    val icons: Map<String, String> = emptyMap(),
    val server: ServerCard? = null,
    val background: RouterBackground? = null,
    val testSites: List<ViewTestSite>? = null,
    val testSettings: TestSettings? = null,
) {
    /**
     * Never returns null: icon("x") with no "x" entry yields NodeIcon("x", "").
     */
    fun icon(key: String): NodeIcon = NodeIcon(key, icons[key].orEmpty())
}
