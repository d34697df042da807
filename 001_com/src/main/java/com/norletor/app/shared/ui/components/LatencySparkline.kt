/*
 * Draws up to ten recent latency samples as dots along a line on a fixed-height Canvas.
 * LatencySparkline reads the theme colors and test settings, builds a text measurer and label
 * style, and passes them into drawSparkline. drawSparkline places ten evenly spaced slots and
 * colors each filled one with latencyColor, using the settings' low and medium thresholds. Slots
 * without a sample keep the line color and get no label.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.model.TestSettings
import com.norletor.app.shared.store.LatencyHistory
import com.norletor.app.shared.ui.nodes.LocalTestSettings
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.StatusColors
import com.norletor.app.shared.ui.theme.WfColors

// Ten recent latency samples rendered as a tiny status-colored dot strip over
// a baseline; every present sample also prints its millisecond (or em-dash) label.
@Composable
fun LatencySparkline(samples: List<LatencyHistory.Sample>, modifier: Modifier = Modifier) {
  val colors = AppTheme.colors
  val settings = LocalTestSettings.current
  val measurer = rememberTextMeasurer()
  val labelStyle = TextStyle(
    color = colors.ink3,
    fontSize = 9.sp,
    fontFamily = FontFamily.Monospace,
  )
  Canvas(modifier = modifier.fillMaxWidth().height(24.dp)) {
    drawSparkline(colors, samples, settings, measurer, labelStyle)
  }
}

private fun DrawScope.drawSparkline(
  colors: WfColors,
  samples: List<LatencyHistory.Sample>,
  settings: TestSettings,
  measurer: TextMeasurer,
  labelStyle: TextStyle,
) {
  val dotRadius = 3.5.dp.toPx()
  val padding = dotRadius * 2
  // With the 3.5dp radius, padding is 7dp, so on the 24dp canvas dotY is 20.5dp and each dot's
  // bottom edge meets the canvas bottom.
  val dotY = size.height - padding / 2
  // coerceAtLeast keeps the track positive when the canvas is narrower than both paddings; on a
  // 300dp width the track is 286dp.
  val trackWidth = (size.width - padding * 2).coerceAtLeast(1f)
  val trackEnd = padding + trackWidth
  // Nine gaps span ten slots, so slot 0 sits at padding and slot 9 at trackEnd; 286dp gives a step
  // of about 31.8dp.
  val step = trackWidth / 9f

  drawLine(
    color = colors.line,
    start = Offset(padding, dotY),
    end = Offset(trackEnd, dotY),
    strokeWidth = 1.5.dp.toPx(),
    cap = StrokeCap.Round,
  )

  // The newest ten samples fill slots from the left; with four samples, slots 4 to 9 draw as empty
  // dots.
  val visible = samples.takeLast(10)
  repeat(10) { index ->
    val x = padding + step * index
    val sample = visible.getOrNull(index)
    val color = if (sample == null) {
      colors.line
    } else {
      latencyColor(sample.ms, settings.lowLatency, settings.mediumLatency)
    }
    drawCircle(color = color, radius = dotRadius, center = Offset(x, dotY))
    if (sample != null) {
      val label = sample.ms?.toString() ?: "—"
      val measured = measurer.measure(label, labelStyle)
      // Centers the label on its dot and puts the label's first baseline 9dp below the canvas top.
      val dx = x - measured.size.width / 2f
      val dy = 9.dp.toPx() - measured.firstBaseline
      drawText(measured, topLeft = Offset(dx, dy))
    }
  }
}

/** Samples with a latency are colored by the thresholds; those without are black. */
fun latencyColor(ms: Int?, low: Int, medium: Int): Color =
  if (ms == null) Color.Black else StatusColors.colorForLevel(ms, low, medium)
