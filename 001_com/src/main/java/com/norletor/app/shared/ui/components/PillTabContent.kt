/*
 * Draws one pill per key and label pair, each with a text color that animates between a highlight
 * color and a dimmed shadow color. A tab counts as selected only when its key equals selected and
 * it is not disabled. Clicks are blocked when the whole strip is locked or the tab is disabled,
 * and a click reports the tab's key through onSelect.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing

/**
 * 药丸标签主体
 */
@Composable
private fun PillTabContent(
    tabs: List<Pair<String, String>>,
    disabledKeys: Set<String>,
    selected: String,
    colors: OverlayColors,
    locked: Boolean,
    onSelect: (String) -> Unit
) {
    tabs.forEach { (key, label) ->
        val isDisabled = key in disabledKeys
        // A disabled key never shows as selected, even when it equals selected.
        val isSelected = key == selected && !isDisabled
        val isClickable = !locked && !isDisabled
        val animatedTextColor by animateColorAsState(
            targetValue = if (isSelected) {
                colors.highlightColor
            } else {
                // Unselected tabs use shadowColor at full alpha when clickable and at 45%
                // otherwise, so locking the strip dims every unselected label.
                colors.shadowColor.copy(alpha = if (isClickable) 1f else 0.45f)
            },
            animationSpec = tween(150, easing = MotionEasing.decelerateEasing),
            label = "tabText"
        )
        Box(
            modifier = Modifier
                .clip(AppTheme.pillShape)
                .plainClickable(enabled = isClickable) { onSelect(key) }
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // With one line, no soft wrap and an ellipsis, a long label is cut off instead of
            // growing the pill vertically.
            Text(
                text = label,
                color = animatedTextColor,
                fontSize = 15.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
