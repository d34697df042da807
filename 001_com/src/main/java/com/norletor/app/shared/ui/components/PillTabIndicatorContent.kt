/*
 * Converts the pixel offset and width at index to dp in the measure scope and draws the sliding
 * pill there in the border color; both lists need an entry at index.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeMeasureScope

@Composable
private fun SubcomposeMeasureScope.PillTabIndicatorContent(
    offsets: List<Int>,
    index: Int,
    widths: List<Int>,
    colors: OverlayColors
) {
    val indicatorOffsetDp = offsets[index].toDp()
    val indicatorWidthDp = widths[index].toDp()
    showSlidingPill(
        indicatorOffsetDp,
        indicatorWidthDp,
        colors.borderColor
    )
}
