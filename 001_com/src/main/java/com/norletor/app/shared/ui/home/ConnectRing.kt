/*
 * Draws the home screen's round connect button: a 128 dp canvas ring whose fill, border and text
 * colours follow the tunnel status, with an icon, a status label, a third status line and a hint
 * text below the ring. ConnectRing first reduces status, hasProfile and nodeDown to a few flags
 * (ready, nodeProblem, isStarting, turning). Parallel when-chains then map those flags to colour
 * targets, string keys and an icon. Colours pass through animateColorAsState, so a status change
 * fades over 250 ms. While the tunnel is Running, RenderElapsedTime keeps a clock ticking from the
 * status's start time, formatted by twoDigits.
 */
package com.norletor.app.shared.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.alert_circle
import com.norletor.app.shared.resources.pause_circle
import com.norletor.app.shared.resources.power
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConnectionFlag
import com.norletor.app.shared.sync.collectWhileEnabled
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.platform.currentMillis
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing
import kotlinx.coroutines.delay

/**
 * Shared by all three colour animations, so fill, border and label colours change in step.
 */
private val ringColorSpec = tween<Color>(durationMillis = 250, easing = MotionEasing.decelerateEasing)

/**
 * The box passes enabled = !ready to pressClickable, so only a stopped tunnel without a profile
 * ignores taps; every other state forwards the tap to onClick.
 */
@Composable
fun ConnectRing(
    status: TunnelStatus,
    hasProfile: Boolean,
    onClick: () -> Unit,
    nodeDown: Boolean = false,
) {
    val colors = AppTheme.colors
    val dim: Dp = 128.dp

    val isStopped = status is TunnelStatus.Stopped
    // ready is tested first in every when below, so a stopped tunnel with no profile always gets
    // the no-profile look.
    val ready = isStopped && !hasProfile
    // Needs filterDirect false: Running with nodeDown true and filterDirect true still shows
    // success colours and "ring.direct".
    val nodeProblem = status is TunnelStatus.Running && nodeDown && !status.filterDirect
    val isStarting = status is TunnelStatus.Starting
    // Because && short-circuits, the flag flow is collected as state only while the status is
    // Starting.
    val turning = isStarting && ConnectionFlag.enabledFlow.collectAsState().value

    // nodeProblem comes before the Running branch, so a down node turns a running ring
    // danger-coloured instead of success.
    val statusTarget = when {
        ready -> colors.ink3
        nodeProblem -> colors.danger
        status is TunnelStatus.Running -> colors.success
        status is TunnelStatus.Starting -> colors.navy
        status is TunnelStatus.Paused -> colors.navy
        status is TunnelStatus.Failed -> colors.danger
        else -> colors.ink3
    }
    // Starting gets a faint border (alpha 0.15), leaving the solid navy arc drawn on top as the
    // strongest mark.
    val borderTarget = when {
        ready -> colors.line
        nodeProblem -> colors.danger
        status is TunnelStatus.Running -> colors.success
        status is TunnelStatus.Starting -> colors.navy.copy(alpha = 0.15f)
        status is TunnelStatus.Paused -> colors.navy.copy(alpha = 0.4f)
        status is TunnelStatus.Failed -> colors.danger
        else -> colors.line
    }
    // Fill separates only three cases: ready, Paused and everything else.
    val fillTarget = when {
        ready -> colors.paper3
        status is TunnelStatus.Paused -> colors.navySoft
        else -> colors.white
    }
    val ringStatus     by animateColorAsState(statusTarget,     ringColorSpec, label = "ringStatus")
    val ringBorderAnim by animateColorAsState(borderTarget,     ringColorSpec, label = "ringBorder")
    val ringFillAnim   by animateColorAsState(fillTarget,       ringColorSpec, label = "ringFill")

    // The spinning arc only animates while starting and the connection flag is on.
    val arcAngle = if (turning) {
        val transition = rememberInfiniteTransition(label = "ring")
        // Identity easing gives constant speed, one turn per 1100 ms; Restart jumps from 360 back
        // to 0, which draws the same.
        val linearEasing = remember { Easing { fraction -> fraction } }
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1100, easing = linearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "arc"
        )
    } else null

    // Running splits on filterDirect, so direct-filtered traffic reads differently from a full
    // connection.
    val labelKey = when {
            ready -> "ring.noProfile"
            nodeProblem -> "ring.nodeUnavailable"
            status is TunnelStatus.Running -> if (status.filterDirect) "ring.direct" else "ring.connected"
            status is TunnelStatus.Starting -> "ring.connecting"
            status is TunnelStatus.Paused -> "ring.paused"
            status is TunnelStatus.Failed -> "ring.failed"
            else -> "ring.disconnected"
        }
        // Failed has no branch here and falls to "ring.tapToConnect", the same hint as a stopped
        // tunnel with a profile.
        val hintKey = when {
            ready -> "ring.noProfileHint"
            nodeProblem -> "ring.nodeDownHint"
            status is TunnelStatus.Running -> if (status.filterDirect) "ring.filterDirectHint" else "ring.tapToDisconnect"
            status is TunnelStatus.Paused -> "ring.pausedHint"
            status is TunnelStatus.Starting -> "ring.tapToCancel"
            else -> "ring.tapToConnect"
        }
    // The alert icon wins over the others; Paused gets the pause icon; all remaining states
    // show the power icon.
    val icon = if (nodeProblem || status is TunnelStatus.Failed) Res.Drawable.alert_circle() else if (status is TunnelStatus.Paused) Res.Drawable.pause_circle() else Res.Drawable.power()
    return Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Box(modifier = Modifier.size(dim).pressClickable(CircleShape, enabled = !ready, onClick = onClick), contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.size(dim)) {
                    // The border's radius subtracts half the stroke so the stroke fits in the
                    // canvas: 64 − 2.5 = 61.5 dp centreline, outer edge at 64 dp.
                    val strokeWidth = 5.dp.toPx()
                    drawCircle(color = ringFillAnim)
                    drawCircle(
                        color = ringBorderAnim,
                        radius = size.minDimension / 2 - strokeWidth / 2,
                        style = Stroke(width = strokeWidth)
                    )
                    if (isStarting) {
                        // Quarter arc inset inside the border ring, rotated around the center.
                        val arcDiameter = size.minDimension - strokeWidth - 5.dp.toPx()
                        val arcSize = Size(arcDiameter, arcDiameter)
                        // Centres the arc's box: (128 − 118) / 2 = 5 dp on each side.
                        val arcOffset = Offset((size.width - arcDiameter) / 2f, (size.height - arcDiameter) / 2f)
                        val rotationAngle = arcAngle?.value ?: 0f
                        // Rotating about the canvas centre makes the arc orbit in place rather
                        // than sweep across the ring.
                        val pivot = center
                        withTransform({ rotate(degrees = rotationAngle, pivot = pivot) }) {
                            drawArc(
                                color = colors.navy,
                                startAngle = 0f,
                                sweepAngle = 90f,
                                useCenter = false,
                                topLeft = arcOffset,
                                size = arcSize,
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                            )
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    ObIcon(icon, modifier = Modifier.size(24.dp), tint = ringStatus)
                    Text(
                        text = Localizer.translate(labelKey),
                        color = ringStatus, fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                    // Every branch emits a 12.5 sp line, blank when there is nothing to show, so
                    // icon and label keep their position across states.
                    when {
                            nodeProblem -> Text(" ", fontSize = 12.5.sp)
                            // The SSID shows only for direct-filtered running with a non-blank
                            // ssid, capped at 104 dp and one line.
                            status is TunnelStatus.Running && status.filterDirect && !status.ssid.isNullOrBlank() ->
                                Text(
                                    status.ssid,
                                    modifier = Modifier.widthIn(max = 104.dp),
                                    color = colors.ink3,
                                    fontSize = 12.5.sp,
                                    maxLines = 1
                                )
                        // Any other Running state shows the elapsed time since status.since.
                        status is TunnelStatus.Running -> RenderElapsedTime(status.since)
                            status is TunnelStatus.Paused && !status.ssid.isNullOrBlank() ->
                                Text(
                                    status.ssid,
                                    modifier = Modifier.widthIn(max = 104.dp),
                                    color = colors.ink3,
                                    fontSize = 12.5.sp,
                                    maxLines = 1
                                )
                            else -> Text(" ", fontSize = 12.5.sp)
                        }
                }
            }

            // The hint sits below the ring, outside the clickable box.
            Text(Localizer.translate(hintKey), color = colors.ink3, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
}

/**
 * now is refreshed about once a second inside collectWhileEnabled; keying LaunchedEffect on since
 * restarts the loop when a new session starts.
 */
@Composable
private fun RenderElapsedTime(since: Long) {
    val colors = AppTheme.colors
    var now by remember { mutableLongStateOf(currentMillis()) }
    LaunchedEffect(since) { collectWhileEnabled { while (true) { now = currentMillis(); delay(1000) } } }
    // Negative spans, where since is ahead of the clock, clamp to 0. Example: 3 725 000 ms gives s
    // = 3725, then h = 1, m = 2, sec = 5, shown as "01:02:05".
    val s = ((now - since)/1000).coerceAtLeast(0L)
    // Hours never wrap, so 100 hours prints as "100:00:00".
    val h = s / 3600; val m = s % 3600 / 60; val sec = s % 60
    Text("${twoDigits(h)}:${twoDigits(m)}:${twoDigits(sec)}",
        color = colors.ink3,
        fontSize = 12.5.sp,
        fontFamily = FontFamily.Monospace)
}

/**
 * padStart only pads, so values of three or more digits pass through unchanged.
 */
private fun twoDigits(value: Long): String = value.toString().padStart(2, '0')
