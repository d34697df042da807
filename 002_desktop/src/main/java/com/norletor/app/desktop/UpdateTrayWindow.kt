/*
 * Pushes tray state to a TrayController: the three localized labels, the checked and quitEnabled
 * flags, and a darkMode flag. Labels are looked up when invoke runs, so the text is resolved on
 * each call rather than at construction.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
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
            Localizer.translate("tray.open"),
            Localizer.translate(labelKey),
            // The AWT menu has no check mark: the toggle row takes the enabled flag, and a checked
            // (connected) state shows as the colour icon.
            quitEnabled,
            Localizer.translate("tray.quit"),
            darkMode,
            checked,
        )
    }
}
