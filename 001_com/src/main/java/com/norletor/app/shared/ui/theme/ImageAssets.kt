/*
 * Pairs two bitmaps for the theme code.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

internal class ImageAssets(
    val firstBitmap: ImageBitmap,
    val secondBitmap: ImageBitmap,
)
