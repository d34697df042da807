/*
 * Sends StatusItem.update the localized open, labelKey and quit texts, interleaved with the stored
 * checked and quitEnabled flags, each time it is invoked.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.i18n.Localizer
import kotlinx.coroutines.CoroutineScope

internal class UpdateStatusItem(private val labelKey: String, private val checked: Boolean, private val quitEnabled: Boolean) {
    suspend fun invoke(scope: CoroutineScope) {
        StatusItem.update(
            Localizer.localize("tray.open"),
            Localizer.localize(labelKey),
            checked,
            Localizer.localize("tray.quit"),
            quitEnabled,
        )
    }
}
