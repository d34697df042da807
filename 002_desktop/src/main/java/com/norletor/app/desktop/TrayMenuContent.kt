/*
 * Builds a three-entry tray menu inside a Compose MenuScope (open, a configurable middle item,
 * then quit), with separators between the entries. Labels go through Localizer each time the menu
 * is composed, so callers pass keys rather than display text.
 */
package com.norletor.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter

/**
 * Tray menu rendered by Compose MenuScope. Platform update paths remain in
 * [StatusItem], [LinuxTrayController], and [TrayController].
 */
internal class TrayMenuContent(
    private val open: () -> Unit,
    private val labelKey: String,
    private val enabled: Boolean,
    private val appStore: ConfigImporter,
    private val quit: () -> Unit,
) {
    @Composable
    fun renderTrayMenu(scope: MenuScope) {
        scope.Item(
            Localizer.translate("tray.open"),
            onClick = open,
        )
        scope.Separator()
        // The label comes from labelKey and clickability from enabled; a click calls toggleConnection on
        // the stored ConfigImporter.
        scope.Item(
            Localizer.translate(labelKey),
            enabled = enabled,
            onClick = { dispatchAction(appStore) },
        )
        scope.Separator()
        scope.Item(
            Localizer.translate("tray.quit"),
            onClick = quit,
        )
    }

    private fun dispatchAction(store: ConfigImporter) {
        store.toggleConnection()
    }
}
