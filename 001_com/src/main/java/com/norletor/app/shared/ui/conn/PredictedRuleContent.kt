/*
 * Shows which routing rule the prediction matched. A null prediction gives a dash.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.RoutePrediction
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer

internal class PredictedRuleContent(private val prediction: RoutePrediction?, private val viewModel: RouteViewModel, private val text: String) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        if (prediction == null) {
            Muted("—")
        } else if (prediction.route.index == 0) {
            Main(Localizer.translate("route.ruleFallbackText"))
            RuleOwner(prediction.finalOutbound, viewModel.config, text)
        } else {
            // A reject action replaces the outbound entry with reject text. The hits summary still
            // follows whenever hitsText returns non-null.
            if (prediction.route.action == "reject") Main(Localizer.translate("route.ruleReject"))
            else RuleOwner(prediction.route.outbound, viewModel.config, text)
            hitsText(prediction)?.let { Sub(it, mono = true) }
        }
    }

}
