/*
 * Lays out the route tab as a full-size column with small side and top padding. A collapsible
 * route list sits on top and animates in and out. Below it, a scrolling area stacks the predicted
 * and actual cards. The view model is passed straight through to each child. Top-level constants
 * hold the sizes and offsets used by the tab's drawing.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.nodes.getSuccessColor
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing

// Excerpt: part of the RouteTabKt file. It shows the route tab layout, which stacks an
// animated route list over the predicted and actual route cards, plus the dimension and
// colour constants that the tab uses.
// Members used here, declared elsewhere in the file:
//   @Composable fun showRouteList(viewModel: RouteViewModel, sites: List<QuickSite>, showSites: Boolean, onToggle: (Boolean) -> Unit)
//   @Composable fun predictedCard(viewModel: RouteViewModel)
//   @Composable fun actualCard(viewModel: RouteViewModel)
//   fun negativeFifth(value: Int): Int
//   fun negativeFifthAlt(value: Int): Int
@Composable
fun RouteTab(
    viewModel: RouteViewModel,
    sites: List<QuickSite>,
    showSites: Boolean,
    animate: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Column(
        Modifier.fillMaxSize()
            .padding(horizontal = AppTheme.spacingSmall)
            .padding(top = AppTheme.spacingSmall),
    ) {
        // The list shows only when showSites is set and there is at least one site, so an empty
        // list stays hidden even with showSites on.
        val visible = showSites && sites.isNotEmpty()
        // When animate is false every tween lasts 0 ms, so the list appears or vanishes at once.
        // Otherwise entering takes 220 ms to expand and slide and 160 ms to fade. Exiting takes
        // 180 ms to shrink and slide and 120 ms to fade. The slide lambdas get the content's full
        // height and pass it to negativeFifth or negativeFifthAlt to pick the offset.
        AnimatedVisibility(
            visible,
            enter = expandVertically(
                tween(if (animate) 220 else 0, easing = MotionEasing.fastOutEasing),
                Alignment.Top,
            ) + fadeIn(tween(if (animate) 160 else 0, easing = MotionEasing.decelerateEasing)) +
                slideInVertically(tween(if (animate) 220 else 0, easing = MotionEasing.fastOutEasing)) { negativeFifth(it) },
            exit = shrinkVertically(
                tween(if (animate) 180 else 0, easing = MotionEasing.decelerateEasing),
                Alignment.Top,
            ) + fadeOut(tween(if (animate) 120 else 0, easing = MotionEasing.decelerateEasing)) +
                slideOutVertically(tween(if (animate) 180 else 0, easing = MotionEasing.decelerateEasing)) { negativeFifthAlt(it) },
        ) {
            // AnimatedVisibility keeps this content composed while it exits, so showRouteList can
            // still run during exit with showSites already false.
            showRouteList(viewModel, sites, showSites, onToggle)
        }
        // Cards area: weight so it has a definite height to scroll within
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = bottomNavClearance()),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
        ) {
            // The predicted card is placed above the actual card, with spacingMedium between them.
            // The bottom padding comes after verticalScroll, so it pads the scrolled content and
            // the last card can scroll clear of the bottom navigation.
            predictedCard(viewModel)
            actualCard(viewModel)
        }
    }
}

/**
 * This is read once when the file's top-level values are set up, not again on each recomposition.
 */
private val pendingColor: Color = getSuccessColor()

private val circleSize = 22.dp
private val circleOffsetY = 24.dp
private val labelWidth = 30.dp
/**
 * This stays tied to circleOffsetY: 24.dp minus 12.dp gives 12.dp.
 */
private val arrowOffsetY = circleOffsetY - 12.dp
private val dividerGap = 10.dp
