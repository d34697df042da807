/*
 * Renders the runtime section of the filter settings. When diagnostics data exists it shows
 * counters and any runtime error as a hint, and otherwise it shows a prompt to connect. The
 * diagnostics button writes "diagnostics" into the acknowledged state.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.PillButton
import com.norletor.app.shared.ui.components.SheetLabel

private class ContentFilterDiagnostics(
    private val acknowledged: MutableState<String?>,
    private val settings: MutableState<ContentFilterSettingsState?>,
) {
    @Composable
    fun DiagnosticsContent(scope: ColumnScope) {
        SheetLabel(Localizer.translate("filter.runtime"))
        // Only the emptiness of diagnostics decides which branch shows, while the counters
        // displayed are read from separate fields.
        if (readSettings(settings).diagnostics.isNotEmpty()) {
            FilterValue(Localizer.translate("filter.connections"), readSettings(settings).intercepted.toString())
            FilterValue(Localizer.translate("filter.hits"), readSettings(settings).ruleHits.toString())
            // Errors and timeouts share one row in the form "errors / timeouts", so 3 errors and 1
            // timeout display as "3 / 1".
            FilterValue(Localizer.translate("filter.scriptFailures"), "${readSettings(settings).scriptErrors} / ${readSettings(settings).scriptTimeouts}")
            if (readSettings(settings).runtimeError.isNotEmpty()) FilterHint(readSettings(settings).runtimeError)
            PillButton(Localizer.translate("filter.diagnostics"), onClick = { writeAcknowledged(acknowledged, "diagnostics") })
        } else {
            FilterHint(Localizer.translate("filter.connectForStats"))
        }
    }
}
