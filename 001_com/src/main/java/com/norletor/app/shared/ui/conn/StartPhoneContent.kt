/*
 * Shows where the request starts on the phone: the method and the endpoint it reaches. A missing
 * target gives a dash.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.RouteProbe
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.route.RouteViewModel
import com.norletor.app.shared.strings.Localizer

internal class StartPhoneContent(private val target: RouteTarget?, private val probe: RouteProbe?, private val viewModel: RouteViewModel) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        if (target == null) {
            Muted("—")
            return
        }
        // The probe's own method wins when a probe exists; otherwise the view model's current
        // method is shown.
        Main("${Localizer.translate("route.startPhone")} ${probe?.method ?: viewModel.httpMethod}")
        // TCP and TLS show host:port, other methods the full URL
        val tcpLike = viewModel.httpMethod == "TCP" || viewModel.httpMethod == "TLS"
        // The host:port versus URL choice reads the view model's method, not the probe's, so it
        // follows the current setting.
        val leg = if (tcpLike) "${target.host}:${target.effectivePort}"
        else target.toUrlString()
        // Both forms go through resolveTarget with isHttpMethod set, and the result is drawn in
        // monospace.
        val s = viewModel.resolveTarget(leg, isHttpMethod = true)
        Sub(s, mono = true)
    }

}
