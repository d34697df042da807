/*
 * Builds the single action button for the filter's certificate and picks its label and its action
 * from the current settings. The label cases are checked in order: trust "cannotProbe" first, then
 * hasCA for installing again, and otherwise a first install. A press either sets regenerating or
 * calls onInstall with "install". The button is disabled while busy.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.PillButton

private class ContentFilterInstallButton(
    private val settings: MutableState<ContentFilterSettingsState?>,
    private val regenerating: MutableState<Boolean>,
    private val onInstall: (String) -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun InstallButton() {
        val s = Localizer.translate(if (readSettings(settings).trust == "cannotProbe") "filter.regenerate" else if (readSettings(settings).hasCA) "filter.installAgain" else "filter.install")
        PillButton(s, onClick = {
            // A certificate whose trust cannot be probed is regenerated instead of installed.
            if (readSettings(settings).trust == "cannotProbe") {
                writeRegenerating(regenerating, true)
            } else {
                onInstall("install")
            }
        }, enabled = !readBoolean(busy))
    }
}
