/*
 * Sends StatusItem.update the localized open, labelKey and quit texts, interleaved with the stored
 * checked and quitEnabled flags, each time it is invoked.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
import kotlinx.coroutines.CoroutineScope

internal class UpdateStatusItem(private val labelKey: String, private val checked: Boolean, private val quitEnabled: Boolean) {
    suspend fun invoke(scope: CoroutineScope) {
        StatusItem.update(
            Localizer.translate("tray.open"),
            Localizer.translate(labelKey),
            checked,
            Localizer.translate("tray.quit"),
            quitEnabled,
        )
    }
}
