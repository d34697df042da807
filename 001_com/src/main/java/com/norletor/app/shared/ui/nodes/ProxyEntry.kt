/*
 * The nodes of one subscription as ProxyResolver.groupBySubscription lists them; the entry with an
 * empty id holds the nodes that belong to no subscription.
 */
package com.norletor.app.shared.ui.nodes

data class ProxyEntry(
    val id: String,
    val subscriptionName: String,
    val nodes: List<String>,
)
