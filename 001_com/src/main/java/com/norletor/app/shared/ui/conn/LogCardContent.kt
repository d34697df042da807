/*
 * Draws one log card as a column with a title row, which may carry meta text, and an optional
 * footer below it. Colors come from WfColors, apart from metaColor. Every value is fixed at
 * construction. LogCard fills it from one kernel log entry.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.kernel.LogEntry
import com.norletor.app.shared.route.HostRewriter
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import com.norletor.app.shared.ui.theme.WfColors

/**
 * An empty meta or footer string hides that text instead of drawing a blank line.
 */
internal class LogCardContent(
    private val footer: String,
    private val colors: WfColors,
    private val title: String,
    private val meta: String,
    private val metaColor: Color,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the title all spare width, pushing meta to the row's right end.
                // alignByBaseline keeps the 14sp and 12sp texts on one baseline.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .alignByBaseline(),
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no meta, the title fills the row alone.
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .alignByBaseline(),
                        color = metaColor,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // With no footer, the column has one child, so the 10dp spacing adds no gap.
            if (footer.isNotEmpty()) {
                Text(
                    text = footer,
                    color = colors.ink3,
                    fontSize = 11.5.sp,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * One kernel log entry as a card: the message as the title, with its endpoints rewritten when
 * [rawMode] is set, the level as meta text in a level colour, and the time, source and connection
 * id as the footer. Levels without a label of their own show as written.
 */
@Composable
internal fun LogCard(entry: LogEntry, rawMode: Boolean) {
    val colors = AppTheme.colors
    val level = entry.level.lowercase()
    val metaColor = when (level) {
        "warn" -> StatusColors.colorHigh
        "error", "fatal", "panic" -> colors.danger
        else -> colors.ink3
    }
    val meta = if (level in listOf("info", "debug", "warn", "error")) Localizer.translate("conn.log.$level") else entry.level
    val footer = listOf(entry.time, entry.source, entry.connId).filter { it.isNotEmpty() }.joinToString(" · ")
    ObCard {
        LogCardContent(footer, colors, HostRewriter.rewriteLogHosts(entry.message, rawMode), meta, metaColor)()
    }
}
