/*
 * Renders a section header for a list of proxy entries. The class holds a click-enable flag and a
 * list of names that its composable reads. SectionTitle draws the entry's name in a full-width
 * clickable row, with a badge beside it that reflects whether a given rule appears in those names.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.components.clickableWithIndication
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * The names list is the set that each title's source rule is looked up in, and clickEnabled
 * decides whether the badge gets its click handler.
 */
@Suppress("FunctionName")
private class ProxiesUi(
    private val clickEnabled: Boolean,
    private val names: List<String>,
    private val onAction2: (String, String, String) -> Unit,
) {

    // Section title row with an optional spacer above it and a marker on the right
    // that shows whether the source rule is in [names].
    @Composable
    private fun SectionTitle(
        title: ProxyEntry,
        withSpacer: Boolean,
        sourceRule: String,
        onAction: () -> Unit,
        onClickSourceRule: () -> Unit,
    ) {
        val colors = AppTheme.colors
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When withSpacer is true, an EmptyLine and a 4dp gap come before the row. When it is
            // false, the row sits at the top of the column.
            if (withSpacer) {
                EmptyLine()
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickableWithIndication(null, null, onClick = onAction),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the badge leaves, so a long name is
                // cut to one line with an ellipsis and does not push the badge out of view.
                Text(
                    text = title.name,
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                // The badge flag is an exact list match: sourceRule "a" with names ["a", "b"]
                // gives true, and an empty list always gives false. When clickEnabled is false,
                // the handler passed is null.
                CountBadge(
                    null,
                    names.contains(sourceRule),
                    if (clickEnabled) onClickSourceRule else null,
                    colors.paper.copy(alpha = 0.5f),
                )
            }
        }
    }

}
