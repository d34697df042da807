/*
 * Pushes tray state to a TrayController: the three localized labels, the checked and quitEnabled
 * flags, and a darkMode flag. Labels are looked up when invoke runs, so the text is resolved on
 * each call rather than at construction.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.i18n.Localizer
import kotlinx.coroutines.CoroutineScope

internal class UpdateTrayWindow(
    private val controller: TrayController,
    private val labelKey: String,
    private val checked: Boolean,
    private val quitEnabled: Boolean,
    private val darkMode: Boolean,
) {
    suspend fun invoke(scope: CoroutineScope) {
        controller.updateState(
            Localizer.localize("tray.open"),
            Localizer.localize(labelKey),
            checked,
            Localizer.localize("tray.quit"),
            quitEnabled,
            darkMode,
        )
    }
}
