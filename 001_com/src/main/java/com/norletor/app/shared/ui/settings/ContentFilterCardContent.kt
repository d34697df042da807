/*
 * Renders the content-filter card body from the settings read out of the shared state. A
 * certificate-details button appears only when a CA is present, and the key-privacy hint always
 * follows. Pressing the button passes certificateState and the "certificate" target to
 * writeCertificateTarget.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.PillButton

@Composable
private fun ColumnScope.ContentFilterCardContent(
    state: MutableState<ContentFilterSettingsState>,
    certificateState: MutableState<String?>,
) {
    val settings = readSettings(state)
    // With no CA the button is skipped entirely, but the hint below still shows.
    if (settings.hasCA) {
        PillButton(Localizer.translate("filter.certificateDetails"), onClick = { showCertificateDetails(certificateState) })
    }
    FilterHint(Localizer.translate("filter.keyPrivacy"))
}

private fun showCertificateDetails(certificateState: MutableState<String?>) {
    writeCertificateTarget(certificateState, "certificate")
}
