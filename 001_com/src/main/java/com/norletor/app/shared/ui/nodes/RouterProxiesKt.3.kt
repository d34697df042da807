/*
 * Builds the usage and expiry summary for a subscription row. toUsage turns a ViewSubscription's
 * traffic counters and expiry time into a Measurement, or null when there is nothing to show.
 * UsageColumn renders that Measurement as right-aligned text with an optional meter. Callers pass
 * maxBytes so meters for different subscriptions are scaled against the largest total.
 * autoUpdateSummary phrases the refresh schedule separately.
 */
package com.norletor.app.shared.ui.nodes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.ViewSubscription
import com.norletor.app.shared.platform.TimeUtils
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import kotlin.math.max
import kotlin.math.roundToInt

private val defaultIconColor = StatusColors.colorLow

private val activeColor = StatusColors.colorHigh

private val errorColor = Color(0xFFFF5861)

private fun ViewSubscription.toUsage(
    now: Long,
    maxBytes: Long
): Measurement? {
    // Negative counter sums are clamped to zero so usage text and percentages never go below zero.
    val used = (upload + download).coerceAtLeast(0L)
    // A total of zero or less counts as unknown, which leaves percent null, so no meter is drawn
    // and severity stays Normal.
    val total = total.takeIf { it > 0L }
    // The percentage is rounded and capped at 100. For example, 950 of 1000 bytes gives 95, which
    // is Warn, and 1200 of 1000 gives 100, which is Error. The cap also keeps the meter fill
    // fraction at or below 1.
    val percent = total?.let { ((used * 100.0) / it).roundToInt().coerceAtMost(100) }
    val severity = when {
        percent == null -> Severity.Normal
        percent >= 100 -> Severity.Error
        percent >= 90 -> Severity.Warn
        else -> Severity.Normal
    }
    val usageText = when {
        total != null ->
            Localizer.format(
                "proxies.usage",
                "used" to formatByteSize(used),
                "total" to formatByteSize(total),
                "left" to formatByteSize(total - used)
            )

        // Without a known total, usage is still reported if any bytes were used; otherwise the
        // usage text stays empty.
        used > 0L ->
            Localizer.format("proxies.usageNoTotal", "used" to formatByteSize(used))

        else -> ""
    }
    // An expire value of zero or less means no expiry date.
    val expiry = expire.takeIf { it > 0L }
    // isExpired is carried in the valid field, which UsageColumn reads to colour the expiry text
    // with the error colour.
    val isExpired = expiry != null && expiry < now
    val expiryText = expiry?.let {
        if (isExpired) {
            Localizer.format("proxies.expired", "date" to TimeUtils.formatEpochDate(it))
        } else {
            Localizer.format(
                "proxies.expireAt",
                "date" to TimeUtils.formatEpochDate(it),
                "left" to formatRelativeTime(it, now, short = true)
            )
        }
    }

    // Returns null only when there is neither usage text nor expiry text.
    if (usageText.isEmpty() && expiryText == null) return null

    // The meter width is proportional to this subscription's total relative to maxBytes, up to 320
    // dp with a floor of 40. A 10 GB total against a 40 GB maximum gives 80 dp, and 1 GB gives 8,
    // which is raised to 40.
    val meterWidth = total?.let {
        if (maxBytes <= 0L) {
            320
        } else {
            max((minOf(it, maxBytes).toDouble() * 320.0 / maxBytes).roundToInt(), 40)
        }
    } ?: 320

    return Measurement(
        name = usageText,
        severity = severity,
        code = percent,
        valid = isExpired,
        score = meterWidth.dp,
        detail = expiryText
    )
}

/**
 * Short summary of a subscription's scheduled refresh: hourly, daily or
 * every N days. Returns null when no auto-update is configured or it is
 * disabled.
 */
private fun autoUpdateSummary(subscription: ViewSubscription): String? {
    val auto = subscription.autoUpdate ?: return null
    if (!auto.enabled) return null
    if (auto.mode == "hours") {
        // A non-positive hour interval falls back to 6.
        val hours = auto.hours.takeIf { it > 0 } ?: 6
        return Localizer.format("proxies.autoHourly", "hours" to hours)
    }
    // The hour is zero-padded, so 3 becomes "03:00". A days value of 1 or less is phrased as
    // daily.
    val t = "${auto.hour.toString().padStart(2, '0')}:00"
    return if (auto.days > 1) {
        Localizer.format("proxies.autoEvery", "days" to auto.days, "time" to t)
    } else {
        Localizer.format("proxies.autoDaily", "time" to t)
    }
}

/**
 * Right-aligned usage block: usage and expiry text, with a usage meter
 * when a usage percentage is known.
 */
@Composable
private fun UsageColumn(usage: Measurement) {
    val colors = AppTheme.getColors()
    val severityColor = when (usage.severity) {
        Severity.Warn -> activeColor
        Severity.Error -> errorColor
        Severity.Normal -> defaultIconColor
    }
    // IntrinsicSize.Max sizes the column to its widest child, so the meter's fillMaxWidth follows
    // the text width, capped by usage.score.
    Column(
        modifier = Modifier.width(IntrinsicSize.Max),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (usage.name.isNotEmpty()) {
                Text(
                    text = usage.name,
                    color = if (usage.severity == Severity.Normal) {
                        colors.ink.copy(alpha = 0.7f)
                    } else {
                        severityColor
                    },
                    fontSize = 12.sp
                )
            }
            usage.detail?.let {
                Text(
                    text = it,
                    color = if (usage.valid) getErrorColor() else colors.ink.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        }
        usage.code?.let { code ->
            // Usage meter under the text: a faint track with a fill in the
            // severity colour, sized to the used percentage.
            Box(
                modifier = Modifier
                    .widthIn(max = usage.score)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(AppTheme.pillShape)
                    .background(colors.ink.copy(alpha = 0.2f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction = code.toFloat() / 100f)
                        .clip(AppTheme.pillShape)
                        .background(severityColor)
                )
            }
        }
    }
}
