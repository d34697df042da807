/*
 * Maps the stored theme string to a theme mode and builds the app's root composable. The root
 * observes the settings store, applies the chosen theme and holds the top-level UI state: selected
 * tab, the two open flags, measured size and fab offset. It hands each state, with a setter
 * lambda, to AppContent. It also exposes a drop-target holder and test settings to descendants
 * through composition locals.
 */
package com.norletor.app.shared.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.ui.components.DropTargetHolder
import com.norletor.app.shared.ui.components.NavItem
import com.norletor.app.shared.ui.components.StatusBarIcons
import com.norletor.app.shared.ui.components.StatusItemsState
import com.norletor.app.shared.ui.components.localKeyboardHolder
import com.norletor.app.shared.ui.components.portraitContentWidth
import com.norletor.app.shared.ui.nodes.localTestSettings
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.ThemeMode
import com.norletor.app.shared.ui.theme.WfTheme
import com.norletor.app.shared.ui.theme.rememberBackdrop

/**
 * Any other string, including empty or unknown values, falls back to System; matching is
 * case-sensitive, so "Dark" yields System.
 */
fun parseThemeMode(s: String): ThemeMode = when (s) {
    "light" -> ThemeMode.Light
    "dark" -> ThemeMode.Dark
    else -> ThemeMode.System
}

@Composable
fun OpenBoxApp(configImporter: ConfigImporter) {
    // Recomposes whenever the settings store emits new state, so the theme and test settings
    // follow saved changes.
    val appData by configImporter.settingsStore.observeState().collectAsState()
    WfTheme(theme = parseThemeMode(appData.theme)) {
        var selectedTab by remember { mutableStateOf(NavItem.Home) }
        var configOpen by remember { mutableStateOf(false) }
        var changesOpen by remember { mutableStateOf(false) }
        val colors = AppTheme.colors
        val contentWidth = portraitContentWidth()
        StatusBarIcons(darkIcons = !colors.isDark)
        // Stays zero until AppContent reports a measurement through its setter, and the backdrop
        // is recomputed for each new size.
        var size by remember { mutableStateOf(IntSize.Zero) }
        val backdrop = rememberBackdrop(configImporter, size, colors.isDark)
        val density = LocalDensity.current
        // Starts at 72 dp until AppContent reports another value.
        var fabBottom by remember { mutableStateOf(72.dp) }
        // Remembered so the same instance survives recompositions.
        val statusItems = remember { StatusItemsState() }
        val dropTargets = remember { DropTargetHolder() }
        // Test settings are rebuilt from the current appData on every recomposition.
        CompositionLocalProvider(
            localKeyboardHolder provides dropTargets,
            localTestSettings provides configImporter.settingsStore.getTestSettings(appData = appData),
        ) {
            // The content both reads and updates the hoisted states above.
            AppContent(
                colors, { size = it }, backdrop, contentWidth, statusItems,
                fabBottom, { fabBottom = it }, density, configImporter,
                configOpen, { configOpen = it }, changesOpen, { changesOpen = it },
                selectedTab, { selectedTab = it },
            )
        }
    }
}
