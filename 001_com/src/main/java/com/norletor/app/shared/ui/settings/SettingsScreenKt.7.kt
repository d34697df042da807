/*
 * Small settings-screen building blocks that render one-line, 12sp hint texts in theme colours
 * (muted for hints and status, danger for alerts) plus a thin card divider. Each composable stands
 * alone and shares no state, so they can be placed in any order inside a settings card.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevronRight
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * The text takes weight 1f, so it fills whatever width the trailing content leaves and ellipsizes
 * there, while the trailing slot keeps its natural size 8dp to the right. The trailing slot runs
 * in the Row's scope so it can use weight or align; when null, only the text is drawn.
 */
@Composable fun SettingHint(s: String, trailing: (@Composable RowScope.() -> Unit)? = null) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(s, color = AppTheme.colors.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); trailing?.invoke(this) }

/**
 * Unlike SettingHint, no ellipsis is set, so overlong text is cut off at one line rather than
 * ending in dots.
 */
@Composable fun HintStatus(s: String) = Text(s, color = AppTheme.colors.ink3, fontSize = 12.sp, maxLines = 1)

// Clickable only when a handler is given; the chevron marks it as tappable.
@Composable fun HintAlert(s: String, onClick: (() -> Unit)? = null) = Row(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier, verticalAlignment = Alignment.CenterVertically) { Text(s, color = AppTheme.colors.danger, fontSize = 12.sp, maxLines = 1); if (onClick != null) ObIcon(Res.drawable.chevronRight, null, Modifier.padding(start = 2.dp).size(12.dp), AppTheme.colors.danger) }

/**
 * Full-width, 1.5dp-high rule filled with the theme divider colour.
 */
@Composable fun CardDivider() = Box(Modifier.fillMaxWidth().height(1.5f.dp).background(AppTheme.colors.divider))
