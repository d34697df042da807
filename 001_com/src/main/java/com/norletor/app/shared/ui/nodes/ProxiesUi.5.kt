/*
 * Draws a header row for a node entry: an icon on the left, a flexible middle column with title,
 * subtitle and caller-supplied trailing content, and a fixed-width right column with a count badge
 * and a per-second throughput line.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.ui.theme.AppTheme

class ProxiesUi {

    /**
     * Only the right column uses count, highlighted and onClick, passing them straight to
     * showCountBadge; trailing is placed unchanged under the title row.
     */
    @Composable
    private fun HeaderWithSide(
        icon: NodeIcon,
        title: String,
        subtitle: String,
        trailing: @Composable () -> Unit,
        count: Int?,
        highlighted: Boolean,
        onClick: () -> Unit,
        speedBytes: Long,
    ) {
        val colors = AppTheme.colors

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        ) {
            largeIcon(icon)

            // With weight(1f), this column takes whatever width is left after the icon, the two
            // spacedBy gaps and the fixed 64dp right column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = title,
                        color = colors.ink,
                        fontSize = 16.sp,
                        maxLines = 1,
                    )
                    // fill = false lets the subtitle shrink and ellipsize when space runs short,
                    // without stretching to fill the row; the title has no weight, so it is
                    // measured first.
                    Text(
                        text = subtitle,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.ink.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // The 12dp end padding keeps the trailing content from running up against the
                // right column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) { trailing() }
            }

            // The fixed 64dp width keeps the middle column's width steady as the speed text
            // changes length.
            Column(
                modifier = Modifier.width(64.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                showCountBadge(
                    count = count,
                    highlighted = highlighted,
                    onClick = onClick,
                    color = colors.paper.copy(alpha = 0.5f),
                )
                // speedBytes is formatted by formatBytes and then given a literal "/s" suffix.
                Text(
                    text = formatBytes(speedBytes) + "/s",
                    color = colors.ink.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }

}
