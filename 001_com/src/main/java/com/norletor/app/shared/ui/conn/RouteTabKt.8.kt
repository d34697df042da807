/*
 * Draws one numbered stage of a vertical list of stages as a row with two parts: a fixed-width
 * left column and a card body that takes the remaining width. The left column holds an optional
 * "↑" label and a numbered circle. The card body holds a title, an optional pill and the caller's
 * content. One color is picked from the stage's LoadState and used for the label, the circle
 * border, the number and the dividers drawn behind the row. The file-level values set the size and
 * position of the circle column, and the isFirst and isLast flags tell each stage where it sits in
 * the list.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.nodes.getSuccessColor
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Computed once when the file loads rather than on each recomposition, and used both as the
 * Pending color and as the base of the Pending circle tint.
 */
private val pendingColor = getSuccessColor()
/** Count circle diameter. */
private val circleSizePx   = 0.dp
/** Vertical drop of the count circle from the top of its row. */
private val circleTopPx    = 0.dp
/** Fixed left column width. */
private val circleColW     = 0.dp
/** Vertical offset of the "↑" label. */
private val arrowTopPx     = 0.dp
/** Font size and line height of the "↑" label. */
private val dividerLineOffsetPx = 0.dp

@Composable
private fun Stage(
    num: Int,
    title: String,
    caption: String?,
    health: ConnectionHealth,
    state: LoadState,
    isFirst: Boolean  = false,
    isLast: Boolean   = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = AppTheme.colors
    // The when covers every LoadState case. Idle and Skip share the muted ink3 color, so a new
    // LoadState case must be added here.
    val color = when (state) {
        LoadState.Ok          -> palette.success
        LoadState.Pending     -> pendingColor
        LoadState.Idle, LoadState.Skip -> palette.ink3
    }
    // Converts the dp value to sp with the current density, so the "↑" label is sized in step with
    // the dp layout values.
    val twoDp = with(LocalDensity.current) { dividerLineOffsetPx.toSp() }
    // A Pending circle gets a 12% alpha tint of pendingColor; every other state gets a plain white
    // fill.
    val circleBg  = if (state == LoadState.Pending) pendingColor.copy(alpha = 0.12f) else palette.white

    // drawBehind paints the dividers under the row's children, passing the first and last flags,
    // whether the stage is not Ok, and the state color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind { drawDividers(isFirst, isLast, state != LoadState.Ok, color, this) },
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // ── Circle column — fixed width ──
        Box(
            modifier = Modifier
                .width(circleColW),
            contentAlignment = Alignment.TopStart,
        ) {
            // "↑" label above the circle, skipped for the first stage.
            if (!isFirst) {
                // Centered over the circle, shifted down by arrowTopPx and drawn at 70% alpha of
                // the state color.
                Text(
                    text = "↑",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = arrowTopPx),
                    color = color.copy(alpha = 0.7f),
                    fontSize = twoDp,
                    lineHeight = twoDp,
                )
            }
            // Numbered circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = circleTopPx)
                    .size(circleSizePx)
                    .clip(CircleShape)
                    .background(circleBg)
                    .border(1.dp, color.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The number keeps a fixed 11sp size whatever the state.
                val textSize = 11.sp
                androidx.compose.material3.Text(
                    text = num.toString(),
                    color = color,
                    fontSize = textSize,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // ── Card body ──
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 6.dp, end = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Keeps the title and the optional pill on one line, 6dp apart and vertically
            // centered.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                androidx.compose.material3.Text(
                    text  = title,
                    color = palette.ink3,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The pill is rendered only when caption is not null, and it receives the stage's
                // health.
                caption?.let { renderPill(it, health) }
            }
            // Caller content goes below the title row with 3dp spacing from the Column, inside the
            // body's 12dp bottom padding.
            content()
        }
    }
}
