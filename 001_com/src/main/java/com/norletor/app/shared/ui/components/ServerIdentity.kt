/*
 * Draws a server's identity inside a caller's Row: an icon, then a column with a one-line title
 * and an optional region line. ServerIdentity calls ServerIcon and ServerRegionLine. The region
 * line joins a localized country name and a detail text, and draws nothing when both are missing.
 * An icon with no SVG falls back to the app mark.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.NodeIcon
import com.norletor.app.shared.model.ServerCard
import com.norletor.app.shared.model.localizedCountryName
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme

@Composable
fun RowScope.ServerIdentity(
    card: ServerCard,
    title: String,
    detail: String? = null,
    titleTrailing: @Composable (() -> Unit)? = null,
) {
    ServerIcon(card)
    // weight(1f) gives the column the width left after the icon, so long titles are cut with an
    // ellipsis instead of pushing past the row.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f, fill = false),
                color = AppTheme.colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            titleTrailing?.invoke()
        }
        ServerRegionLine(card, detail)
    }
}

@Composable
fun ServerRegionLine(card: ServerCard?, detail: String?) {
    // A blank region counts as none, which drops both the country name and the flag.
    val region = card?.takeIf { it.region.isNotBlank() }
    val regionName = region?.let { localizedCountryName(it.region, Localizer.getCurrentLanguage()) }
    // With region name R and detail D this gives "R · D"; an empty detail gives just "R".
    val subtitle = listOfNotNull(regionName, detail?.takeIf { it.isNotEmpty() }).joinToString(" \u00b7 ")
    // Returns before the Row, so no empty line takes space.
    if (subtitle.isEmpty()) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        region?.let {
            NodeIconView(
                icon = NodeIcon(it.region, it.regionSvg),
                width = 16.dp,
                height = 12.dp,
            )
        }
        Text(
            subtitle,
            color = AppTheme.colors.ink3,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
fun ServerIcon(card: ServerCard) {
    // With no SVG, the 20 dp mark is centered in a 30 by 20 dp box.
    if (card.iconSvg.isNotEmpty()) {
        NodeIconView(NodeIcon(card.icon, card.iconSvg))
    } else {
        Box(modifier = Modifier.size(width = 30.dp, height = 20.dp), contentAlignment = Alignment.Center) {
            OpenBoxMark(modifier = Modifier.size(20.dp))
        }
    }
}
