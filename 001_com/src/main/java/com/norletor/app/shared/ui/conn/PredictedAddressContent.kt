/*
 * Shows the predicted exit address step.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.route.RoutePrediction
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.WfColors

internal class PredictedAddressContent(private val text: String?, private val colors: WfColors, private val prediction: RoutePrediction?, private val viewModel: RouteViewModel, private val target: RouteTarget?, private val flag: Boolean, private val title: String) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The branch order sets priority. Error text beats everything, then a missing prediction,
        // then the reject flag, and only then the hop list. The hop list falls back to the single
        // predicted outbound when the view model's chain is empty.
        when {
            text != null -> Text(text, color = colors.danger, fontSize = 12.sp)
            // "Waiting" appears only when nothing is running and no target is set; any other
            // pending case shows an ellipsis.
            prediction == null -> Muted(if (!viewModel.isRunning && target == null) Localizer.translate("route.waiting") else "…")
            flag -> Main(Localizer.translate("route.exitReject"), color = colors.danger)
            else -> ExitChain(tags = viewModel.chain.ifEmpty { listOf(prediction.route.outbound) }, resolver = viewModel.config, nameById = title)
        }
    }

}
