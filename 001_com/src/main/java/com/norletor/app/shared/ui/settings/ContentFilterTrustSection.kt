/*
 * Shows whether the filter's certificate is trusted and, when the settings call for it, a button
 * to confirm the scope. While busy is true, the row shows a spinner and a neutral "checking"
 * caption. Otherwise the icon, caption and color all follow the current settings. Pressing the
 * button writes "consent" into the shared consent state, and the button is disabled while busy.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ContentFilterSettingsState
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.alert_circle
import com.norletor.app.shared.resources.check_circle
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSpinner
import com.norletor.app.shared.ui.components.PillButton
import com.norletor.app.shared.ui.theme.WfColors

private class ContentFilterTrustSection(
    private val consent: MutableState<String?>,
    private val colors: WfColors,
    private val busy: MutableState<Boolean>,
    private val settings: MutableState<ContentFilterSettingsState?>,
) {
    @Composable
    fun TrustContent(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Busy takes precedence over trust. The trusted flag only chooses between check_circle
            // in the success color and alert_circle in the danger color once no check is in
            // progress.
            if (readBoolean(busy)) ObSpinner(18.dp, colors.ink3) else ObIcon(if (readSettings(settings).trusted) Res.drawable.check_circle else Res.drawable.alert_circle, null, Modifier.size(18.dp), if (readSettings(settings).trusted) colors.success else colors.danger)
            // The caption key comes from the trust string, for example "filter.trust.cannotProbe",
            // while the color comes from the separate trusted flag.
            Text(Localizer.translate(if (readBoolean(busy)) "filter.checking" else "filter.trust.${readSettings(settings).trust}"), color = if (readBoolean(busy)) colors.ink3 else if (readSettings(settings).trusted) colors.success else colors.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The button appears only when consent is both pending and requested, so if either flag is
        // false it is hidden entirely rather than disabled.
        if (readSettings(settings).pendingConsent && readSettings(settings).requested) PillButton(Localizer.translate("filter.confirmScope"), onClick = { writeConsent(consent, "consent") }, enabled = !readBoolean(busy))
    }
}
