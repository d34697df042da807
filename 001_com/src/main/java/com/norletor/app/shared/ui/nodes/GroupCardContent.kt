/*
 * Draws an expand/collapse toggle for one group, showing the given expanded state and asking
 * ProxiesUi to collapse this group's key when pressed.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.runtime.Composable

internal class GroupCardContent(
    private val expanded: Boolean,
    private val proxies: ProxiesUi,
    private val groupKey: String
) {
    @Composable
    operator fun invoke() {
        val p = proxies
        val key = groupKey
        val s: () -> Unit = { p.collapseNode(key) }
        val s2: () -> Unit = s
        PenetrationButton(expanded, s2)
    }
}
