/*
 * Lays out a connection card's header row as a Compose composable, with a leading icon, a middle
 * column of title and subtitle, and a trailing slot for caller-supplied content.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.theme.AppTheme
import org.jetbrains.compose.resources.DrawableResource

/** Card header: icon, title with a spinner while loading or a status pill, subtitle, and trailing content. */
@Composable
private fun CardHeader(
    resource: DrawableResource,
    title: String,
    subtitle: String,
    detail: String?,
    health: ConnectionHealth,
    loading: Boolean,
    content: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The 2dp top padding moves the 18dp icon down so it lines up with the 15sp title, since
        // the row aligns its children to the top.
        ObIcon(resource,
            modifier = Modifier.padding(top = 2.dp).size(18.dp), tint = colors.ink3)
        // The weight(1f) column takes all leftover width, which pushes the trailing row to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Loading wins over status: the spinner replaces the pill, and with no loading and
                // a null detail nothing follows the title.
                if (loading) ObSpinner(sizeDp = 12.dp, color = colors.ink3)
                else if (detail != null) renderPill(detail, health)
            }
            Text(subtitle, color = colors.ink3, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The default empty lambda leaves this trailing row blank.
            content()
        }
    }
}
