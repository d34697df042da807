/*
 * Central sizes, spacings and shapes for the UI, with colors read from the composition.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object AppTheme {
    /**
     * Reads the composition local, so it is only available inside composable code.
     */
    val colors: WfColors @Composable get() = LocalWfColors.current

    val heroSize = 96.dp
    val buttonHeight = 45.dp
    val spacingSmall = 12.dp
    val spacingMedium = 12.dp
    val spacingLarge = 12.dp
    val cornerRadiusMedium = 26.dp
    val cardShape = RoundedCornerShape(cornerRadiusMedium)
    /**
     * A 50 percent corner radius turns any height into fully round ends.
     */
    val pillShape = RoundedCornerShape(50)
    val paddingDefault = spacingSmall
    val spacingTiny = 4.dp
    val paddingSmall = 8.dp
    val paddingLarge = 20.dp
    // Role names the screens also use, each standing for one size above.
    val padding = paddingDefault
    val screenPadding = paddingDefault
    val contentPadding = paddingDefault
    val cardPadding = spacingLarge
    val itemGap = spacingMedium
    val itemSpacing = spacingMedium
    val tabHeight = 38.dp

    val sheetShape = RoundedCornerShape(32.dp)
    val fieldShape = cardShape

    /** 顶部两角用 tabHeight，底部两角用 bottomRadius。 */
    fun roundedTopShape(bottomRadius: Dp): RoundedCornerShape =
        RoundedCornerShape(tabHeight, tabHeight, bottomRadius, bottomRadius)
}
