/*
 * Shows how the connection enters the route: a reason headline and, when useful, the entry
 * address.
 */
package com.norletor.app.shared.ui.conn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.route.PredictEntry
import com.norletor.app.shared.strings.Localizer

internal class PredictedEntryContent(private val entry: PredictEntry?) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        if (entry == null) {
            Muted("—")
            return
        }
        // The translation key is built from the reason, so each reason value needs its own key.
        Main(Localizer.translate("route.entry.${entry.reason}"))
        // The address is hidden when it is empty or when the reason is "fakeip".
        if (entry.address.isNotEmpty() && entry.reason != "fakeip")
            Sub(entry.address, mono = true)
    }

}
