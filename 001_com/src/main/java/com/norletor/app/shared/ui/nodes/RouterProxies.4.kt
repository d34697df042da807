/*
 * Provides two round icon buttons and two text formatters, one for decimal byte sizes and one for
 * localised relative times. Each button shows a spinner instead of its glyph while loading, and
 * dims the glyph to 35% alpha when inactive. The formatters are pure functions and share no state.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.createPower
import com.norletor.app.shared.resources.createX
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

private val DefaultIconColor = StatusColors.colorLow

/** Round icon test button.
 * Spinner while loading; otherwise the test glyph, dimmed when not active.
 * Clickable only while active and not loading.
 */
@Composable
private fun iconTestButton(loading: Boolean, active: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Clicks are disabled while loading or inactive, so a tap during a running test is ignored.
    Box(
        modifier =
            Modifier.size(32.dp)
                .pressClickable(CircleShape, enabled = active && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            ObSpinner(14.dp, c.ink2)
        } else {
            val tint = c.ink.copy(alpha = if (active) 1f else 0.35f)
            ObIcon(Res.drawable.createX, modifier = Modifier.size(16.dp), tint = tint)
        }
    }
}

/** Round refresh button. Spinner while loading; clickable while not loading. */
@Composable
private fun iconRefreshButton(loading: Boolean, active: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Unlike the test button, only loading disables clicks here. An inactive button stays
    // clickable and is only dimmed.
    Box(
        modifier =
            Modifier.size(32.dp).pressClickable(CircleShape, enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            ObSpinner(14.dp, c.ink2)
        } else {
            val tint = c.ink.copy(alpha = if (active) 1f else 0.35f)
            ObIcon(Res.drawable.createPower, modifier = Modifier.size(16.dp), tint = tint)
        }
    }
}

/** Decimal (SI, power-of-1000) byte formatter, e.g. `1.5 kB`, `2.2 MB`.
 * One decimal of precision, trimming a trailing `.0`. */
fun formatByteSize(bytes: Long): String {
    val units = listOf("B", "kB", "MB", "GB", "TB", "PB", "EB")
    // Negative input is clamped to zero, so it prints as "0 B" just as zero does.
    val clamped = bytes.coerceAtLeast(0L)
    if (clamped < 1L) return "0 B"
    // The unit index is floor(log10(bytes) / 3), capped at the last unit so huge values stay
    // within EB. For 1500 bytes, log10 is about 3.18, which gives index 1 (kB), and dividing by
    // 1000 gives 1.5.
    val exp = floor(log10(clamped.toDouble()) / 3).toInt().coerceAtMost(units.lastIndex)
    val scaled = clamped / 1000.0.pow(exp.toDouble())
    // One decimal place, then drop a trailing `.0`.
    val rounded = (scaled * 10.0).roundToLong() / 10.0
    // A whole result prints without a decimal, so 2000 bytes rounds to 2.0 and prints as "2 kB".
    // Any other result uses the one-decimal Double text.
    val text = if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
    return "$text ${units[exp]}"
}

/**
 * Localised relative time between [nowMillis] and [thenMillis]. [bare] returns the
 * phrase without the past/future affix.
 */
fun formatRelativeTime(nowMillis: Long, thenMillis: Long, bare: Boolean = false): String {
    // Only the magnitude chooses the unit. The sign of then minus now is kept to pick the affix
    // key at the end.
    val diff = thenMillis - nowMillis
    val adiff = kotlin.math.abs(diff)
    val s = adiff / 1000.0
    val m = s / 60
    val h = m / 60
    val d = h / 24
    // 30.436875 is the mean Gregorian month in days (365.2425 / 12), and years below are counted
    // as twelve of these.
    val mo = d / 30.436875
    val rtf =
        when {
            // Each branch compares a rounded value with a cut-off and falls through to the next
            // larger unit. For 36 hours, h rounds to 36, which is past 35, so d rounds to 2 and
            // the day count label gets 2.
            s.roundToLong() <= 44L -> Localizer.translate("rel.s")
            s.roundToLong() <= 89L -> Localizer.translate("rel.m")
            m.roundToLong() <= 44L -> formatCountLabel("rel.m", "rel.mm", m.roundToLong())
            m.roundToLong() <= 89L -> Localizer.translate("rel.h")
            h.roundToLong() <= 21L -> formatCountLabel("rel.h", "rel.hh", h.roundToLong())
            h.roundToLong() <= 35L -> Localizer.translate("rel.d")
            d.roundToLong() <= 25L -> formatCountLabel("rel.d", "rel.dd", d.roundToLong())
            d.roundToLong() <= 45L -> Localizer.translate("rel.M")
            mo.roundToLong() <= 10L -> formatCountLabel("rel.M", "rel.MM", mo.roundToLong())
            mo.roundToLong() <= 17L -> Localizer.translate("rel.y")
            else -> formatCountLabel("rel.y", "rel.yy", (mo / 12).roundToLong())
        }
    // A zero difference takes the same affix key as a positive one.
    return if (bare) rtf else Localizer.format(if (diff >= 0L) "rel.past" else "rel.future", "s" to rtf)
}

/** Default `TestSettings`. */
private fun defaultTestSettings(): TestSettings = TestSettings()
