/*
 * Shows a two-page settings screen whose pages change only through the tabs in the navy band. A
 * tab click starts a pager animation in the remembered coroutine scope, and the tab highlight is
 * read back from the pager's target page. Page 0 renders the config screen with both callbacks,
 * and page 1 renders the settings screen, both fed by the same importer.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.components.navyBand
import com.norletor.app.shared.ui.components.navyTabs
import com.norletor.app.shared.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Composable root da tela de Configurações. Tabs do band navy.
 */
@Composable
fun SettingsScreen(
    importer: ConfigImporter,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    val colors = AppTheme.colors
    // The page count is fixed at 2, and the tab ids, the selected-id mapping and the page renderer
    // all assume exactly pages 0 and 1.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    // Each page has its own scroll state, held outside the pager, so it keeps its scroll position
    // when the user switches tabs and back.
    val configScroll = rememberScrollState()
    val settingsScroll = rememberScrollState()
    val tabs = listOf(
        "config" to Localizer.translate("settings.config"),
        "settings" to Localizer.translate("settings.title"),
    )
    // Reading targetPage rather than currentPage moves the highlight as soon as an animation
    // starts: clicking "settings" on page 0 highlights it while the pager is still moving to page
    // 1.
    val selected = if (pagerState.targetPage == 0) "config" else "settings"
    Column(modifier = Modifier.fillMaxSize()) {
        navyBand {
            Box(modifier = Modifier.weight(1f)) {
                navyTabs(tabs, selected, { id ->
                    // Troca de aba anima o pager até a página correspondente.
                    scope.launch { pagerState.animateScrollToPage(if (id == "config") 0 else 1) }
                })
            }
            Text(
                text = "v${importer.platform.version}",
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                color = colors.sidebarFg,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // Swiping is off, so the tabs are the only way to navigate; one extra page stays composed
        // beside the visible one, and the page order is mirrored horizontally.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            beyondViewportPageCount = 1,
            userScrollEnabled = false,
            reverseLayout = true,
        ) { page ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(if (page == 0) configScroll else settingsScroll)
                    .padding(horizontal = AppTheme.spacingSmall)
                    .padding(top = AppTheme.spacingSmall, bottom = bottomNavClearance()),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacingMedium),
            ) {
                if (page == 0) RenderConfigScreen(importer, onPrimary, onSecondary)
                else RenderSettingsScreen(importer)
            }
        }
    }
}
