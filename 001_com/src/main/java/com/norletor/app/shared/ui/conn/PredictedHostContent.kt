/*
 * Shows the target host, passed through resolveTarget, with a port label beneath it; a null target
 * gives a dash.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel

internal class PredictedHostContent(private val target: RouteTarget?, private val viewModel: RouteViewModel) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        if (target == null) {
            Muted("—")
        } else {
            Main(viewModel.resolveTarget(target.host), mono = true)
            Sub(portLabel(target))
        }
    }

}
