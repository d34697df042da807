/*
 * Computes a maximum content width for landscape windows from the window container size converted
 * to dp. LocalPortraitContentWidth carries that width to descendants, or null when the layout
 * stays full width.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Lower bound for the content width applied in landscape. */
private val MaxWidth = 360.dp

/** Null when the layout stays full width; otherwise the max content width. */
val LocalPortraitContentWidth = compositionLocalOf<Dp?> { null }

/**
 * Returns the larger of 80% of the window height and [MaxWidth] when the window container is
 * wider than it is tall and wider than that value; otherwise null.
 */
@Composable
fun portraitContentWidth(): Dp? {
    val containerSize = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    val width = with(density) { containerSize.width.toDp() }
    val height = with(density) { containerSize.height.toDp() }
    // For a 1000x600 dp window, max(480, 360) is 480, and 1000 exceeds both 600 and 480, so the
    // result is 480. A 400x300 window gives 360.
    val responsiveMax = maxOf(height * 0.8f, MaxWidth)
    return if (width > height && width > responsiveMax) responsiveMax else null
}
