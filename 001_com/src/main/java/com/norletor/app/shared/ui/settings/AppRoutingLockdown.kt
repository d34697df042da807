/*
 * Shows a translated lockdown hint alert in a settings row, but only when the flag given at
 * construction is true.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.norletor.app.shared.strings.Localizer

class AppRoutingLockdown(private val lockdown: Boolean) {
    @Composable
    fun content(scope: RowScope) {
        if (lockdown) HintAlert(Localizer.translate("apps.lockdown"))
    }
}
