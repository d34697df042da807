/*
 * Draws one selectable card for a member of a proxy group, showing its icon, name, subtitle and
 * either an unsupported pill or a latency tag. The selected flag drives the background, border
 * strength and text colours, and the shared accentColor supplies the selected title colour. The
 * tap handlers pass straight into the clickable modifier and into latencyTag.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.NodeIconView
import com.norletor.app.shared.ui.components.TagPill
import com.norletor.app.shared.ui.components.combinedClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors

/**
 * Read once at file level, so every card shows its selected title in the same colour.
 */
private val accentColor = StatusColors.colorFallback

// Card for one group member: icon and name on the first row, subtitle and either an
// "unsupported" pill or the latency tag on the second.
@Composable
private fun MemberCard(name: String, icon: NodeIcon, subtitle: String, selected: Boolean, latency: Int?, testing: Boolean, onClick: () -> Unit, onDoubleClick: () -> Unit, modifier: Modifier, unsupported: Boolean = false) {
    val colors = AppTheme.colors
    val shape = AppTheme.cardShape
    val titleColor = if (selected) accentColor else colors.ink
    // A selected card draws its subtitle in the accent colour too; an unselected one dims ink to
    // 60% alpha, so the subtitle reads fainter than the name.
    val subtitleColor = if (selected) titleColor else colors.ink.copy(alpha = 0.60f)
    // The modifier order matters: clipping comes before the background so the fill follows the
    // card shape, and padding comes last so it sits inside the border and the click area.
    Column(
        modifier = modifier.clip(shape)
            .background(if (selected) colors.success else colors.paper)
            .border(1.dp, colors.ink.copy(alpha = if (selected) 0.16f else 0.08f), shape)
            .combinedClickable(enabled = true, onLongClick = onClick, onClick = { onDoubleClick() })
            .padding(AppTheme.spacingLarge),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 4dp spacer is added only together with the icon, so names without an icon start
            // flush at the left.
            if (icon.hasSvg) {
                NodeIconView(icon, width = 16.dp, height = 16.dp)
                Spacer(Modifier.width(4.dp))
            }
            Text(name, color = titleColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A fixed 20dp height keeps this row the same size whether it holds the pill or the
        // latency tag.
        Row(Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the subtitle take only the width left over and ellipsize, so the
            // trailing tag keeps its natural size.
            Text(subtitle, Modifier.weight(1f), color = subtitleColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An unsupported card shows only the pill, so latency and testing are not displayed.
            if (unsupported) {
                TagPill(Localizer.translate("nodes.unsupported"), colors.danger, colors.dangerSoft)
            } else {
                latencyTag(latency, testing, onClick, colors.white)
            }
        }
    }
}
