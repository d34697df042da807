/*
 * Maps the stored theme string to a theme mode and builds the app's root composable. The root
 * observes the settings store, applies the chosen theme and holds the top-level UI state: selected
 * tab, the two open flags, measured size and fab offset. It hands each state, with a setter
 * lambda, to AppContent. It also exposes a drop-target holder and test settings to descendants
 * through composition locals. AppContent provides the backdrop, content width, bottom-nav
 * clearance and overlay locals, and draws the backdrop, the selected tab's screen (or one of the
 * two secondary screens the open flags stand for), the bottom navigation and the hosts for the
 * pairing sheet, notices and overlays.
 */
package com.norletor.app.shared.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.components.BottomNav
import com.norletor.app.shared.ui.components.DropTargetHolder
import com.norletor.app.shared.ui.components.LocalBottomNavClearance
import com.norletor.app.shared.ui.components.LocalKeyboardHolder
import com.norletor.app.shared.ui.components.LocalOverlayState
import com.norletor.app.shared.ui.components.LocalPortraitContentWidth
import com.norletor.app.shared.ui.components.NavItem
import com.norletor.app.shared.ui.components.NavyPageHeader
import com.norletor.app.shared.ui.components.NoticeHost
import com.norletor.app.shared.ui.components.OverlayHost
import com.norletor.app.shared.ui.components.StatusBarIcons
import com.norletor.app.shared.ui.components.StatusItemsState
import com.norletor.app.shared.ui.components.portraitContentWidth
import com.norletor.app.shared.ui.conn.ConnScreen
import com.norletor.app.shared.ui.home.HomeScreen
import com.norletor.app.shared.ui.nodes.LocalTestSettings
import com.norletor.app.shared.ui.settings.AppPickerScreen
import com.norletor.app.shared.ui.nodes.NodesScreen
import com.norletor.app.shared.ui.settings.SettingsScreen
import com.norletor.app.shared.ui.settings.WifiNetworksScreen
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.ui.theme.BackdropLayer
import com.norletor.app.shared.ui.theme.ImageSet
import com.norletor.app.shared.ui.theme.LocalBackdrop
import com.norletor.app.shared.ui.theme.ThemeMode
import com.norletor.app.shared.ui.theme.WfColors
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
    val appData by configImporter.store.state.collectAsState()
    WfTheme(themeMode = parseThemeMode(appData.theme)) {
        var selectedTab by remember { mutableStateOf(NavItem.Home) }
        var configOpen by remember { mutableStateOf(false) }
        var changesOpen by remember { mutableStateOf(false) }
        val colors = AppTheme.colors
        val contentWidth = portraitContentWidth()
        StatusBarIcons(dark = !colors.dark)
        // Stays zero until AppContent reports a measurement through its setter, and the backdrop
        // is recomputed for each new size.
        var size by remember { mutableStateOf(IntSize.Zero) }
        val backdrop = rememberBackdrop(configImporter, size, colors.dark)
        val density = LocalDensity.current
        // Starts at 72 dp until AppContent reports another value.
        var fabBottom by remember { mutableStateOf(72.dp) }
        // Remembered so the same instance survives recompositions.
        val statusItems = remember { StatusItemsState() }
        val dropTargets = remember { DropTargetHolder() }
        // Test settings are rebuilt from the current appData on every recomposition.
        CompositionLocalProvider(
            LocalKeyboardHolder provides dropTargets,
            LocalTestSettings provides configImporter.store.getTestSettings(st = appData),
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

/**
 * The window content below the theme. The size of the whole area goes to [onSize] for the
 * backdrop; the measured height of the bottom navigation goes to [onFabBottom] and comes back as
 * [fabBottom], the clearance scrolling screens leave below their last row. While [configOpen] the
 * Wi-Fi networks screen replaces the tabs, while [changesOpen] the app-routing picker does.
 */
@Composable
private fun AppContent(
    colors: WfColors,
    onSize: (IntSize) -> Unit,
    backdrop: ImageSet?,
    contentWidth: Dp?,
    statusItems: StatusItemsState,
    fabBottom: Dp,
    onFabBottom: (Dp) -> Unit,
    density: Density,
    configImporter: ConfigImporter,
    configOpen: Boolean,
    onConfigOpen: (Boolean) -> Unit,
    changesOpen: Boolean,
    onChangesOpen: (Boolean) -> Unit,
    selectedTab: NavItem,
    onSelectTab: (NavItem) -> Unit,
) {
    CompositionLocalProvider(
        LocalBackdrop provides backdrop,
        LocalPortraitContentWidth provides contentWidth,
        LocalBottomNavClearance provides fabBottom,
        LocalOverlayState provides statusItems,
    ) {
        Box(Modifier.fillMaxSize().background(colors.paper).onSizeChanged(onSize), contentAlignment = Alignment.TopCenter) {
            backdrop?.let { BackdropLayer(it) }
            // A landscape window keeps the content at the portrait width, centred.
            Box(Modifier.fillMaxHeight().then(if (contentWidth != null) Modifier.width(contentWidth) else Modifier.fillMaxWidth())) {
                when {
                    configOpen -> WifiNetworksScreen(configImporter) { onConfigOpen(false) }
                    // The app picker needs the platform's image provider; without one the flag
                    // shows nothing but the way back.
                    changesOpen -> configImporter.platform.imageProvider?.let { provider ->
                        AppPickerScreen(configImporter, provider) { onChangesOpen(false) }
                    } ?: PendingScreen(Localizer.translate("apps.title")) { onChangesOpen(false) }
                    else -> when (selectedTab) {
                        NavItem.Home -> HomeScreen(configImporter)
                        NavItem.Nodes -> NodesScreen(configImporter)
                        NavItem.Conn -> ConnScreen(configImporter)
                        NavItem.Settings -> SettingsScreen(configImporter, { onConfigOpen(true) }, { onChangesOpen(true) })
                    }
                }
                if (!configOpen && !changesOpen) {
                    Box(
                        Modifier.align(Alignment.BottomCenter)
                            .onSizeChanged { onFabBottom(with(density) { it.height.toDp() }) }
                    ) {
                        BottomNav(selectedTab, onSelectTab)
                    }
                }
            }
            PairCodeSheet(configImporter)
            NoticeHost()
            OverlayHost(statusItems)
        }
    }
}

/** A screen with only its title band and a back button (the app picker where the platform has no image provider). */
@Composable
private fun PendingScreen(title: String, onBack: () -> Unit) {
    NavyPageHeader(title, "", onBack)
}
