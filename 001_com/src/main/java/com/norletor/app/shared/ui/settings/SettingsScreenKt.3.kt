/*
 * Draws the general settings page as two cards and an optional uninstall card, reading current
 * values from the settings store's observed state and writing each change back through that
 * store's setters. Rows for proxy status, connecting on startup, the macOS tray icon and updates
 * appear only when the platform object offers the matching service or reports macOS.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.theme.AppTheme

@Composable
private fun GeneralSettings(store: ConfigImporter) {
    val c = AppTheme.colors
    // collectAsState with no initial value reads a StateFlow's current value, and any later
    // emission recomposes this function so every control below reflects the new settings.
    val settingsState = store.getSettingsStore().observeState().collectAsState()
    ObCard {
        Text(Localizer.t("settings.language"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The stored values are locale codes, while the labels are fixed strings rather than
        // Localizer lookups, so each language is always named in its own script.
        ObSegmented(
            options = listOf("en" to "English", "zh-TW" to "繁體", "zh-CN" to "简体"),
            value = getCachedAppData(settingsState).locale,
            onValueChange = store.getSettingsStore()::setLocale,
        )
        CardDivider()
        Text(Localizer.t("settings.theme"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        ObSegmented(
            options = listOf(
                "system" to Localizer.t("settings.theme.system"),
                "light" to Localizer.t("settings.theme.light"),
                "dark" to Localizer.t("settings.theme.dark"),
            ),
            value = getCachedAppData(settingsState).theme,
            onValueChange = store.getSettingsStore()::setTheme,
        )
    }
    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localizer.t("settings.background"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            ObSwitch(getCachedAppData(settingsState).showBackground, store.getSettingsStore()::setShowBackground)
        }
        // A null proxy service hides both the status panel and the connect-on-startup switch
        // together.
        val proxy = store.getPlatform().proxyService()
        if (proxy != null) {
            CardDivider()
            renderStatusPanel(proxy)
            CardDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.t("settings.connectOnStartup"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                ObSwitch(getCachedAppData(settingsState).connectOnStartup, store.getSettingsStore()::setConnectOnStartup)
            }
        }
        // An exact string match, so any other value from osName(), even one differing only in
        // case, hides this row.
        if (store.getPlatform().osName() == "macos") {
            CardDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.t("settings.colorIconWhenConnected"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                ObSwitch(getCachedAppData(settingsState).macColorIconWhenConnected, store.getSettingsStore()::setMacColorIconWhenConnected)
            }
        }
        // Without an updater the divider and update action are both skipped, so the card ends at
        // the last row shown.
        val platformRequests = store.getPlatform().updater()
        if (platformRequests != null) {
            CardDivider()
            renderUpdateAction(store, platformRequests)
        }
    }
    // Rendered after both cards as a separate card, and only when the platform returns a non-null
    // uninstall style.
    val plat = store.getPlatform().uninstallStyle()
    if (plat != null) {
        UninstallCard(plat)
    }
}
