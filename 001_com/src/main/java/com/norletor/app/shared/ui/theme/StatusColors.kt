/*
 * Fixed status colors plus a three-band picker over an integer value.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.ui.graphics.Color

internal object StatusColors {
    val colorLow: Color = argbColor(0x00A96E)
    val colorMid: Color = argbColor(0x16140F)
    val colorHigh: Color = argbColor(0xF0B83F)
    val colorFallback: Color = argbColor(0xF4606C)

    /** 按数值分级着色：低于 lowThreshold、不超过 highThreshold、其余各取一色。 */
    fun colorForLevel(value: Int, lowThreshold: Int, highThreshold: Int): Color = when {
        value < lowThreshold -> colorLow
        // With thresholds 10 and 20, 5 gives colorLow, 15 and 20 give colorHigh, and 25 gives
        // colorFallback.
        value <= highThreshold -> colorHigh
        else -> colorFallback
    }
}
