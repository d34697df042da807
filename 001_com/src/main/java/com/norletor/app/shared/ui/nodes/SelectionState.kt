/*
 * Carries a list of node names, names to reselect, and an optional label.
 */
package com.norletor.app.shared.ui.nodes

class SelectionState(
    val nodes: List<String>,
    val reselect: List<String>,
    val label: String?,
)
