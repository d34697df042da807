/*
 * Renders the result column of the actual route card from the probe outcome and any kernel
 * evidence. With no probe yet, it shows an ellipsis while loading, or a waiting label otherwise,
 * and stops there. Otherwise it first shows the route: the kernel's hop list, or the exit-system
 * label when there is no kernel entry and no error. It then adds one line for the probe outcome:
 * the error, an HTTP status, or a TCP or TLS success.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.route.KernelSeen
import com.norletor.app.shared.route.RouteProbe
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.nodes.dropUpstreamHop
import com.norletor.app.shared.ui.theme.StatusColors
import com.norletor.app.shared.ui.theme.WfColors

/** "Result" (actual): hop list if matched, else a verdict label, followed by the probe outcome. */
internal class ResultText(
  private val probe: RouteProbe?,
  private val viewModel: RouteViewModel,
  private val kernel: KernelSeen?,
  private val apex: String,
  private val colors: WfColors,
) {

  @Composable
  fun resultText(scope: ColumnScope) {
    if (probe == null) {
      Muted(if (viewModel.isLoading) "…" else Localizer.translate("route.waiting"))
      return
    }
    if (kernel != null) {
      val cfg = viewModel.config
      // Hops are shown in reverse order of the kernel's chain list.
      val hops = kernel.chains.reversed()
      ExitChain(
        tags = cfg?.let { dropUpstreamHop(it, hops) } ?: hops,
        resolver = cfg,
        nameById = apex,
      )
    } else if (probe.error == null) {
      Main(Localizer.translate("route.exitSystem"))
    }
    // This check is separate from the kernel branch. An errored probe with kernel evidence
    // therefore shows both the hops and the error text.
    if (probe.error != null) {
      Text(probe.error, color = colors.danger, fontSize = 12.sp)
    } else {
      val status = probe.status
      if (status != null) {
        // Statuses 200 to 399 count as success. A 301 reads "HTTP 301 · " plus the ok label in the
        // success color, while a 404 gets the warning color and no suffix.
        val ok = status in 200..399
        Text(
          text = "HTTP $status" + (if (ok) " · ${Localizer.translate("route.resultOk")}" else ""),
          color = if (ok) colors.success else StatusColors.colorHigh,
          fontSize = 12.sp,
          fontWeight = FontWeight.Medium,
        )
      } else if (probe.method == "TCP") {
        Text(Localizer.translate("route.resultTcp"), color = colors.success, fontSize = 12.sp, fontWeight = FontWeight.Medium)
      } else if (probe.method == "TLS") {
        Text(Localizer.translate("route.resultTls"), color = colors.success, fontSize = 12.sp, fontWeight = FontWeight.Medium)
      }
    }
  }
}
