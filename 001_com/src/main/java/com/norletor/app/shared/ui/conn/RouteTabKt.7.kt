/*
 * Builds a small pill-shaped picker for the request method held by the route view model. A layout
 * callback stores the pill's window bounds in remembered state, and the dropdown later uses them
 * as its anchor. Tapping the pill sets a remembered flag that shows the menu. Choosing a different
 * entry writes it to the view model and then asks it to refresh routing.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.createChevronDown
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.ui.components.DropdownMenu
import com.norletor.app.shared.ui.components.MenuItem
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.theme.AppTheme

object RouteTabKt {

    /** Pill showing the selected method; tapping it opens a menu of the available methods. */
    @Composable
    private fun MethodPicker(viewModel: RouteViewModel) {
        val colors = AppTheme.colors
        var menuOpen by remember { mutableStateOf(false) }
        // Window-space bounds of the pill, null until the first layout pass reports them.
        var bounds by remember { mutableStateOf<Rect?>(null) }

        Box(contentAlignment = Alignment.TopStart) {
            val pillShape = AppTheme.pillShape
            // The pill can only be tapped while isLoading is false, so the method cannot be
            // changed while loading is in progress.
            Row(
                modifier = Modifier
                    .height(28.dp)
                    .onGloballyPositioned { bounds = it.boundsInWindow() }
                    .pressClickable(
                        shape = pillShape,
                        enabled = !viewModel.isLoading,
                    ) { menuOpen = true }
                    .border(0.5.dp, colors.line, pillShape)
                    .padding(start = 10.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = viewModel.httpMethod,
                    color = colors.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                ObIcon(
                    icon = createChevronDown(Res.drawable),
                    modifier = Modifier.size(12.dp),
                    tint = colors.ink3,
                )
            }
            // The menu exists in the composition only while the flag is true, and dismissing it
            // clears the flag.
            if (menuOpen) {
                val rect = bounds
                DropdownMenu(
                    anchorRect = rect,
                    onDismiss = { menuOpen = false },
                ) {
                    // The four choices are fixed here, and the one equal to the current httpMethod
                    // is marked as selected.
                    for (m in listOf("GET", "HEAD", "TCP", "TLS")) {
                        MenuItem(m, selected = m == viewModel.httpMethod) {
                            // Every pick closes the menu, including picking the entry that is
                            // already selected.
                            menuOpen = false
                            // Re-picking the current method does nothing more, so refreshRouting
                            // runs only on a real change and only after the new method is stored.
                            if (m != viewModel.httpMethod) {
                                viewModel.httpMethod = m
                                viewModel.refreshRouting()
                            }
                        }
                    }
                }
            }
        }
    }
}
