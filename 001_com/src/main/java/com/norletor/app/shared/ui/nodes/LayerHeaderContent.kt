/*
 * Shows a layer header in one row. The layer is drawn as a single-hop chain that fills the free
 * width, followed by the lookup's label for the key. Either part may be missing, so the row can
 * render empty.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.WfColors

internal class LayerHeaderContent(
    private val layer: String?,
    private val proxies: ProxiesUi,
    private val key: String?,
    private val colors: WfColors,
) {
    @Composable
    fun LayerHeader() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The layer is wrapped as a one-element hop list with the trailing hop dimmed. With
            // weight(1f), the label is measured first and the chain takes the width left over.
            layer?.let {
                ChainHops(
                    lookup = proxies.proxyLookup,
                    hops = listOf(it),
                    modifier = Modifier.weight(1f),
                    dimTrailing = true,
                )
            }
            // labelFor takes the nullable key as is, and no text is drawn when it returns null.
            proxies.proxyLookup.labelFor(key)?.let { value ->
                Text(text = value, color = colors.ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
