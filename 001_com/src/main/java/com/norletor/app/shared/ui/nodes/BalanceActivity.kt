/*
 * Records a load-balance group's chosen member, every member seen, and whether this came from
 * recent connections.
 */
package com.norletor.app.shared.ui.nodes

data class BalanceActivity(
    val node: String,
    val nodes: Set<String>,
    val recent: Boolean,
)
