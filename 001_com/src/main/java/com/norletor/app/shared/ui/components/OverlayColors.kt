package com.norletor.app.shared.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Color tokens used by Overlay-layer components.
 */
class OverlayColors(
    val containerColor: Color,
    val borderColor: Color,
    val pillColor: Color,
    val selectedTextColor: Color,
    val textColor: Color,
)
