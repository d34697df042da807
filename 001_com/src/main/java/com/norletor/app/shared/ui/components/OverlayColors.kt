package com.norletor.app.shared.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Color tokens used by Overlay-layer components.
 */
class OverlayColors(
    val containerColor: Color,
    val contentColor: Color,
    val borderColor: Color,
    val highlightColor: Color,
    val shadowColor: Color,
)
