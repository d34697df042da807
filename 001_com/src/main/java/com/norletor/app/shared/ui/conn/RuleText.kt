/*
 * Renders the matched-rule column of the actual route card, with the branches checked in priority
 * order. No probe gives a dash, and the gone flag wins over kernel evidence. Kernel evidence shows
 * the last chain entry plus the rule text. Otherwise a not-in-kernel label appears.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.route.KernelSeen
import com.norletor.app.shared.route.RouteProbe
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

/** "Matched rule" (actual): the deciding rule, else a status label. */
internal class RuleText(
  private val probe: RouteProbe?,
  private val gone: Boolean,
  private val colors: WfColors,
  private val kernel: KernelSeen?,
  private val viewModel: RouteViewModel,
  private val apex: String,
) {

  @Composable
  fun ruleText(scope: ColumnScope) {
    if (probe == null) {
      Muted("—")
    } else if (gone) {
      Main(Localizer.translate("route.ruleGone"), color = colors.ink3)
    } else if (kernel != null) {
      // The last chain entry is shown as the deciding hop. An empty chain list skips this entry
      // but still shows the rule.
      kernel.chains.lastOrNull()?.let { last ->
        RuleOwner(
          outbound = last,
          resolver = viewModel.config,
          nameById = apex,
        )
      }
      // An empty rule string becomes a dash, and long rules are cut to four lines with an
      // ellipsis.
      val rule = kernel.rule.ifEmpty { "—" }
      Text(
        rule,
        color = colors.ink2,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        overflow = TextOverflow.Ellipsis,
        maxLines = 4,
      )
    } else {
      Main(Localizer.translate("route.ruleNotInKernel"), color = colors.ink3)
    }
  }
}
