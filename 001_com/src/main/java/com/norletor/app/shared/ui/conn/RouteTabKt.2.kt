/*
 * Renders a toggle for a route's site list. The caller owns the expanded state and receives toggle
 * requests, and the button only animates its chevron to match. The only local state is the running
 * rotation animation.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_down
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.MotionEasing

// Round chevron button that expands or collapses the route's site list.
@Composable
fun RouteSitesToggle(
    expanded: Boolean,
    animated: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    // Rotation follows expanded: 180 degrees when open and 0 when closed. With animated false the
    // tween lasts 0 ms, so the chevron jumps straight to its target.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(if (animated) 180 else 0, easing = MotionEasing.decelerateEasing),
        label = "routeSitesChevron",
    )
    // Both activation paths call onToggle without the new expanded value. The key-press handler
    // passes false and the press-clickable handler passes true, so the caller must flip expanded
    // itself.
    Box(
        modifier = Modifier
            .size(AppTheme.buttonHeight)
            .clickOnKeyPress { onToggle(false) }
            .pressClickable(CircleShape) { onToggle(true) }
            .background(colors.sidebarHoverBg)
            .border(0.5.dp, colors.sidebarBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The label names the action a press will perform: hide sites while expanded, show sites
        // while collapsed. Rotating in the graphics layer leaves the icon's layout size unchanged.
        ObIcon(
            resource = Res.drawable.chevron_down,
            contentDescription = Localizer.translate(if (expanded) "route.hideSites" else "route.showSites"),
            modifier = Modifier
                .size(17.dp)
                .graphicsLayer { rotationZ = rotation },
            color = colors.sidebarFgStrong,
        )
    }
}
