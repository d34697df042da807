package com.norletor.app.shared.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/** 两张位图及其显示参数。 */
@Immutable
class ImageSet(
    val primaryBitmap: ImageBitmap,
    val secondaryBitmap: ImageBitmap,
    val scale: Float,
    val enabled: Boolean,
    val durationMillis: IntSize,
)
