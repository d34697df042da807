/*
 * Lays out a route as a chain of hops with an optional trailing label. The enclosing box's
 * constraints decide whether the fallback label fits. An explicit label always wins. altLabel
 * appears only when label is null and the available width is at least 352 dp.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.AppTheme

internal class RouteRowContent(
    private val altLabel: String?,
    private val proxies: ProxiesUi,
    private val hops: List<String>,
    private val label: String?,
) {
    @Composable
    fun BoxWithConstraintsScope.RouteRow() {
        // The alternate label is only shown when the row is wide enough.
        val showLabel = altLabel != null && maxWidth >= 352.dp
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the label measure first, so the hop chain shrinks to whatever width
            // remains.
            ChainHops(
                resolver = proxies.nodeLookup,
                hops = hops,
                modifier = Modifier.weight(1f),
            )
            // Example: with label null and altLabel set, a 340 dp width shows no label, while 360
            // dp shows altLabel.
            if (label != null) {
                Text(
                    text = label,
                    color = AppTheme.colors.ink.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            } else if (showLabel && altLabel != null) {
                // The repeated altLabel null check lets Kotlin smart-cast it to String, since
                // showLabel alone does not narrow the type.
                Text(
                    text = altLabel,
                    color = AppTheme.colors.ink.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
