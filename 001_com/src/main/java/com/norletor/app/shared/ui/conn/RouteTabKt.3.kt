/*
 * Renders a right-aligned row of round quick-site icons and supplies a key modifier so each icon
 * can also be triggered from the keyboard. Each site's SVG markup is recolored in dark theme,
 * painted inside a circular button, and wired to the RouteViewModel. Pointer clicks and
 * Enter/Space releases both end by forcibly clearing focus. Key handling runs in the preview
 * phase, ahead of handlers further down the modifier chain.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.ui.components.pressClickable
import com.norletor.app.shared.ui.components.rememberSvgPainter
import com.norletor.app.shared.ui.theme.AppTheme

// Quick-sites row: each site is drawn as a round, clickable icon that the keyboard can activate too.
@Composable
private fun QuickSitesRow(vm: RouteViewModel, quickSites: List<QuickSite>, enabled: Boolean, onPick: (Boolean) -> Unit) {
    val c = AppTheme.colors
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        quickSites.forEach { q ->
            val svg = if (c.isDark) {
                // In dark theme, every occurrence of one fixed color literal in the SVG text is
                // swapped for another literal; other colors in the markup are left as they are.
                q.svg.replace(
                    oldValue = "#161614",
                    newValue = "#E6E8EB",
                )
            } else {
                q.svg
            }
            Box(
                modifier = Modifier
                    .size(AppTheme.buttonHeight)
                    .onActivateKey {
                        // Keys keep working while the button is disabled. An enabled site is
                        // filled and reported with onPick(true); a disabled one goes to
                        // assignSite, and onPick is not called.
                        if (enabled) {
                            vm.fillSite(q)
                            onPick(true)
                        } else {
                            vm.assignSite(q)
                        }
                        focusManager.clearFocus(force = true)
                    }
                    .pressClickable(
                        shape = CircleShape,
                        enabled = enabled,
                    ) {
                        // Unlike the key handler, this block has no assignSite branch, and enabled
                        // is handed to pressClickable.
                        vm.fillSite(q)
                        onPick(true)
                        focusManager.clearFocus(force = true)
                    }
                    .background(c.white)
                    .border(0.5.dp, c.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // When rememberSvgPainter yields null, the circle shows only its background and
                // border.
                rememberSvgPainter(svg)?.let { painter ->
                    Image(
                        painter = painter,
                        contentDescription = q.name,
                        modifier = Modifier.size(17.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

// Enter, NumPad Enter and Space are consumed; the action runs when such a key is released.
private fun Modifier.onActivateKey(onActivate: () -> Unit): Modifier =
    onPreviewKeyEvent { ev ->
        val activate = ev.key == Key.Enter ||
                ev.key == Key.NumPadEnter ||
                ev.key == Key.Spacebar
        // Acting only on KeyUp runs the action once per release, not once per repeated KeyDown
        // while a key is held.
        if (activate && ev.type == KeyEventType.KeyUp) {
            onActivate()
        }
        // Returning true for both KeyDown and KeyUp consumes the whole press of these keys, so
        // later handlers never see them; all other keys pass through.
        activate
    }
