/*
 * Renders proxy latency as a pill or a dot, and turns byte counts into short SI strings. Both
 * latency views pick their colour through latencyTextColor, which reads the low and medium
 * thresholds from LocalTestSettings. A caller that wants other thresholds provides a TestSettings
 * through that local higher in the tree; otherwise the defaultTestSettings() value applies.
 * formatBytes is a separate pure function with no shared state.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.createX
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * [TestSettings] for the latency views below; they read the low/medium
 * latency thresholds from it.
 */
val LocalTestSettings: ProvidableCompositionLocal<TestSettings> =
    staticCompositionLocalOf { defaultTestSettings() }

val DefaultStatusColor: Color = StatusColors.defaultColor

/**
 * Status colour for a latency value. Thresholds come from [LocalTestSettings].
 */
@Composable
fun latencyTextColor(ms: Int): Color =
    StatusColors.colorForLevel(
        ms,
        LocalTestSettings.current.lowLatency,
        LocalTestSettings.current.mediumLatency,
    )

/**
 * The delay pill. Three mutually-exclusive states:
 * 1. [loading]        -> spinner
 * 2. [value] != null  -> number coloured by latency tier
 * 3. otherwise        -> icon
 */
@Composable
private fun LatencyTag(
    value: Int?,
    loading: Boolean,
    onClick: (() -> Unit)?,
    background: Color,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    // Clickable only when there is a handler and no measurement is running.
    Box(
        modifier = modifier
            .height(20.dp)
            .widthIn(min = 40.dp)
            .clip(AppTheme.pillShape)
            .background(background)
            .clickable(enabled = onClick != null && !loading) { onClick?.invoke() }
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets priority: while loading is true the spinner shows even if an older
        // value is present, and the icon appears only when there is neither a measurement nor a
        // running one.
        when {
            loading -> ObSpinner(size = 12.dp, tint = c.ink2)
            value != null -> Text(
                text = value.toString(),
                color = latencyTextColor(value),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
            else -> ObIcon(
                resource = Res.drawable.createX,
                modifier = Modifier.size(12.dp),
                tint = c.ink,
            )
        }
    }
}

/**
 * Compact latency indicator: a dot in the latency tier colour, a faded one
 * when unmeasured, with a white centre while a measurement is running.
 */
@Composable
private fun LatencyDot(
    value: Int?,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // The dot keeps its tier colour during a measurement, so loading only adds the white centre
    // set below and never hides the last value.
    val color = when {
        value != null -> latencyTextColor(value)
        else -> AppTheme.colors.ink3.copy(alpha = 0.55f)
    }
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(null, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A small white dot marks a running measurement.
        if (loading) Box(
            Modifier.size(8.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/**
 * Format total bytes with SI decimal units (1000-base, "kB"/"MB"/"GB"...).
 * Precision adapts to the magnitude: two decimals below 10 (`1.23 MB`),
 * one below 100 (`12.3 MB`), and integers from 100 on (`123 MB`).
 */
fun formatBytes(bytes: Long): String {
    // Every count under 1000 returns unscaled, including zero ("0 B") and negative values ("-5
    // B").
    if (bytes < 1000) return "$bytes B"
    val units = listOf("kB", "MB", "GB", "TB", "PB")
    var value = bytes.toDouble() / 1000.0
    var idx = 0
    // Scaling stops at "PB", so larger inputs keep a value above 1000. Long.MAX_VALUE gives about
    // 9223, which prints as "9223 PB".
    while (value >= 1000.0 && idx < units.lastIndex) { value /= 1000.0; idx++ }
    val sig: Int = when {
        value >= 100 -> 0
        value >= 10 -> 1
        else -> 2
    }
    val factor = 10.0.pow(sig)
    // This rounds to sig decimals by scaling up, rounding and scaling back. For 1234567 bytes,
    // value is 1.234567 MB with sig 2, so 123.4567 rounds to 123 and divides back to 1.23, giving
    // "1.23 MB".
    val rounded = (value * factor).roundToLong() / factor
    // With no decimals show the whole number; otherwise strip trailing zeros
    // and a dangling point (so "12.0" -> "12", "1.10" -> "1.1").
    val number = if (sig == 0) rounded.roundToLong().toString()
    else rounded.toString().trimEnd('0').trimEnd('.')
    // idx counts the divisions after the first, so a single division to kB leaves idx at 0.
    return "$number ${units[idx]}"
}
