/*
 * Renders the route-prediction card: a header row with a status pill, then a stack of stage rows
 * numbered 5 down to 1 (exit, rule, entry, a prediction row, start), each with expandable details.
 * All values are read from RouteViewModel on every recomposition, and the stage labels and health
 * colours are derived from the same prediction, so they stay consistent.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.createNavHome
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.theme.AppTheme

@Composable
private fun PredictedCard(viewModel: RouteViewModel) {
    val colors = AppTheme.getColors()
    val target: RouteTarget? = viewModel.target
    val prediction = viewModel.prediction
    val error = viewModel.error
    // Pill cases are checked in priority order: loading beats error, and error beats prediction.
    // While loading, the pill text is null with Muted health, even if an older prediction is still
    // present.
    val (pill, pillHealth) =
        when {
            viewModel.loading -> null to ConnectionHealth.Muted
            error != null -> Localizer.translate("route.pillFailed") to ConnectionHealth.Error
            prediction != null -> Localizer.translate("route.pillPredicted") to ConnectionHealth.Good
            else -> Localizer.translate("route.waiting") to ConnectionHealth.Muted
        }
    val directTag = viewModel.directTag
    ObCard {
        showResourceRow(
            Res.drawable.createNavHome,
            Localizer.translate("route.ruleTitle"),
            Localizer.translate("route.ruleSub"),
            pill,
            pillHealth,
            viewModel.loading,
        )
        Column {
            // With no prediction, the safe calls yield null, so reject is false.
            val reject = prediction?.route?.action == "reject"
            // The exit is direct when the last chain hop (or the rule's outbound) is the direct outbound.
            val direct =
                if (prediction != null && !reject) {
                    // For example, chain ["a","b"] gives exit "b", while an empty chain falls back
                    // to the rule's outbound tag.
                    val exit = viewModel.chain.lastOrNull() ?: prediction.route.outbound
                    exit == directTag || exit == "direct"
                } else {
                    false
                }
            // Stages are passed in descending order so that the exit shows first. Only this row
            // sets interactive.
            showRouteItem(
                5,
                Localizer.translate("route.stageExit"),
                when {
                    prediction == null -> null
                    reject -> Localizer.translate("route.exitReject")
                    direct -> Localizer.translate("route.exitDirect")
                    else -> Localizer.translate("route.exitProxy")
                },
                when {
                    reject -> ConnectionHealth.Error
                    direct -> ConnectionHealth.Good
                    else -> ConnectionHealth.Proxy
                },
                if (prediction != null) LoadState.Ok else LoadState.Idle,
                interactive = true,
            ) {
                ExitStageDetails(error, colors, prediction, viewModel, target, reject, directTag)
            }
            showRouteItem(
                4,
                Localizer.translate("route.stageRule"),
                prediction?.let {
                    // An index above zero shows the rule number; zero or below shows the fallback
                    // label.
                    if (it.route.index > 0) {
                        Localizer.format("route.ruleIndex", "index" to it.route.index)
                    } else {
                        Localizer.translate("route.ruleFallback")
                    }
                },
                ConnectionHealth.Muted,
                if (prediction != null) LoadState.Ok else LoadState.Idle,
            ) {
                RuleStageDetails(prediction, viewModel, directTag)
            }
            val entry = prediction?.entry
            showRouteItem(
                3,
                Localizer.translate("route.stageEntry"),
                entry?.let {
                    // Kernel is checked first. Any reason other than "unresolved" or "no-tun"
                    // counts as a bypass.
                    when {
                        it.kernel -> Localizer.translate("route.entryKernel")
                        it.reason != "unresolved" && it.reason != "no-tun" -> Localizer.translate("route.entryBypass")
                        else -> Localizer.translate("route.entryUnknown")
                    }
                },
                when {
                    // Health and load state split the two unknown reasons: "no-tun" gives Pending
                    // health with an Ok load state, while "unresolved" gives Pending for both.
                    entry == null -> ConnectionHealth.Muted
                    entry.kernel -> ConnectionHealth.Proxy
                    entry.reason != "unresolved" && entry.reason != "no-tun" -> ConnectionHealth.Good
                    else -> ConnectionHealth.Pending
                },
                when {
                    entry == null -> LoadState.Idle
                    entry.reason == "unresolved" -> LoadState.Pending
                    else -> LoadState.Ok
                },
            ) {
                EntryStageDetails(entry)
            }
            // The prediction row takes no stage number and sits between entry (3) and start (1).
            showRoutePrediction(viewModel, target, prediction)
            // Marked last, so it closes the stack. Its label comes from routeKindLabel only when a
            // target exists.
            showRouteItem(
                1,
                Localizer.translate("route.stageStart"),
                target?.let { routeKindLabel(it) },
                ConnectionHealth.Muted,
                if (target != null) LoadState.Ok else LoadState.Idle,
                last = true,
            ) {
                StartStageDetails(target, viewModel)
            }
        }
    }
}
