/*
 * Defines two fixed text presets, LABEL and BODY. Each one bundles a font size, a weight, a
 * tracking in dp and two float spacing factors. The companion holds these shared instances, so
 * callers reuse them instead of building their own.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Text tokens ─────────────────────────────────────────────────────────────

/** Text style presets. */
class TextStyle2(
    val size: TextUnit,
    val weight: FontWeight,
    val tracking: Dp,
    val lineSpacing: Float,
    val height: Float,
) {
    companion object {
        /**
         * LABEL is smaller and lighter than BODY: 12 sp Normal against 14 sp Medium.
         */
        val LABEL = TextStyle2(
            size = 12.sp, weight = FontWeight.Normal, tracking = 16.dp,
            lineSpacing = 0.8f, height = 0.8f,
        )
        val BODY = TextStyle2(
            size = 14.sp, weight = FontWeight.Medium, tracking = 18.dp,
            lineSpacing = 1.0f, height = 0.4f,
        )
    }
}
