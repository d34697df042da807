/*
 * Refreshes the Linux tray by handing LinuxTrayController.updateMenu the localized open, labelKey
 * and quit texts plus the checked flag; no quit-enabled flag is sent.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
import kotlinx.coroutines.CoroutineScope

internal class UpdateTrayLabels(
    private val controller: LinuxTrayController,
    private val labelKey: String,
    private val checked: Boolean,
) {
    suspend fun invoke(scope: CoroutineScope) {
        controller.updateMenu(
            Localizer.translate("tray.open"),
            Localizer.translate(labelKey),
            checked,
            Localizer.translate("tray.quit"),
        )
    }
}
