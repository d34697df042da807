/*
 * Pairs a list of test targets with a list of node names to reselect.
 */
package com.norletor.app.shared.ui.nodes

data class GroupTestPlan(
    val targets: List<TestTarget>,
    val reselect: List<String>,
)
