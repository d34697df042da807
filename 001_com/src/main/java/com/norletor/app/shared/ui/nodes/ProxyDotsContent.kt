/*
 * Draws one dot per item name in a flow row, each given that proxy's delay and a selected state.
 * Tapping a dot passes its name to onSelect, if set.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Group preview dot strip; each dot selects its item. */
internal class ProxyDotsContent(
    private val items: List<String>,
    private val proxies: ProxiesUi,
    private val lookupKey: String?,
    private val selectedName: String?,
    private val onSelect: ((String) -> Unit)?,
) {
    @Composable
    fun FlowRowScope.ProxyDots() {
        items.forEach { name ->
            val delay = proxies.proxyLookup.delayOf(name)
            // A lookup key makes the shared proxy lookup decide selection. Without a key, the name
            // is compared to selectedName, so a null selectedName selects no dot.
            val selected = if (lookupKey != null) {
                proxies.proxyLookup.isSelected(lookupKey, name)
            } else {
                name == selectedName
            }
            DotButton(delay = delay, selected = selected) { onSelect?.invoke(name) }
        }
    }
}
