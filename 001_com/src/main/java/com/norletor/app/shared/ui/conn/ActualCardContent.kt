/*
 * Renders the trailing part of the actual route card: the method picker of the view model, then a
 * 32 dp circular power button that asks the view model to refresh routing. The class keeps no
 * state of its own and reads everything from the view model, the target and the colors on each
 * composition.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.refresh
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.WfColors

/** The actual card's trailing content: the method picker and the refresh button. */
internal class ActualCardContent(
  private val viewModel: RouteViewModel,
  private val target: RouteTarget?,
  private val colors: WfColors,
) {
  @Composable
  fun content() {
    MethodPicker(viewModel)
    // The button is enabled only when a target exists and the view model is not loading, so clicks
    // cannot start a refresh while one is running.
    CheckButton(
      enabled = target != null && !viewModel.isLoading,
      onClick = { viewModel.refreshRouting() },
      colors = colors,
    )
  }

  @Composable
  private fun CheckButton(enabled: Boolean, onClick: () -> Unit, colors: WfColors) {
    Box(
      Modifier
        .size(32.dp)
        .pressClickable(enabled = enabled, onClick = onClick, shape = CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      // A disabled button draws its icon in the ink color at alpha 0.35. For example, a null
      // target gives a dimmed power icon.
      ObIcon(
        Res.Drawable.refresh(),
        tint = colors.ink.copy(alpha = if (enabled) 1f else 0.35f),
        modifier = Modifier.size(16.dp),
      )
    }
  }
}
