/*
 * Shows the body for a target with no DNS lookup: a translated headline, then a subtitle whose
 * kind placeholder is filled from the target's route kind label.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.RouteTarget
import com.norletor.app.shared.strings.Localizer

internal class DnsNoneContent(private val target: RouteTarget) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Main(Localizer.translate("route.dnsNone"))
        Sub(Localizer.format("route.dnsNoneSub", "kind" to kindLabel(target)))
    }

}
