/*
 * Draws the dark navy header band that sits under the status bar, and the headers built on it: a
 * tab bar, a page header with back button and title, and tabs with a search row. Every header goes
 * through NavyBand, which fixes the band's height and background and lays its content out left to
 * right, centred vertically. The tab variants share NavyTabs, which maps the theme's sidebar
 * colours onto PillTabs. NavyBackButton is private and is shown only by the page header and, when
 * given onBack, by the search variant.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.arrow_left
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.ui.theme.AppTheme

// Band height below the status bar.
private val topBarHeight = AppTheme.buttonHeight + 24.dp
/**
 * Bold, single-line title size used only by NavyTitle.
 */
private val titleTextSize = 21.sp

/**
 * The background comes before statusBarsPadding, so the navy also fills the status bar area. The
 * height is applied after that inset, so the band keeps a fixed height below it. The padding from
 * values comes last, so it sits inside that height rather than adding to it.
 */
@Composable
fun NavyBand(
    values: PaddingValues = PaddingValues(AppTheme.spacingSmall, 0.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val c = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.sidebarBg)
            .statusBarsPadding()
            .height(topBarHeight)
            .padding(values),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Long titles are kept to one line rather than wrapping and growing the band.
 */
@Composable
fun NavyTitle(title: String, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    Text(
        text = title,
        color = c.sidebarFgStrong,
        fontSize = titleTextSize,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier,
    )
}

@Composable
fun NavyTabBar(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    trailing: @Composable () -> Unit = {},
) = NavyBand() {
    NavyTabs(tabs, selected, onSelect)
    // The band arranges from the start, so this weighted spacer takes the leftover width and
    // pushes trailing to the end edge.
    Spacer(Modifier.weight(1f))
    trailing()
}

@Composable
fun NavyTabs(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    stretch: Boolean = false,
) {
    val c = AppTheme.colors
    // Hover, border and text colours come from the sidebar palette, so the pills read on the navy
    // band.
    PillTabs(
        tabs = tabs,
        selected = selected,
        onSelect = onSelect,
        colors = OverlayColors(
            containerColor = c.sidebarHoverBg,
            borderColor = c.sidebarBorder,
            pillColor = c.selectedPill,
            selectedTextColor = c.onSelectedPill,
            textColor = c.sidebarFg,
        ),
        spacious = stretch,
    )
}

@Composable
fun NavyPageHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
) {
    val c = AppTheme.colors
    NavyBand(PaddingValues(AppTheme.spacingSmall, 0.dp)) {
        NavyBackButton(onBack)
        Column(Modifier.padding(start = 4.dp), Arrangement.Top, Alignment.Start) {
            NavyTitle(title)
            // An empty subtitle draws nothing, so the title stands alone in the column.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = c.sidebarFg, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun NavyBackButton(onBack: () -> Unit) {
    // The press area is a 40dp circle around a 22dp icon, giving a larger touch target than the
    // arrow itself.
    Box(
        Modifier
            .size(40.dp)
            .pressClickable(CircleShape, onClick = onBack),
        Alignment.Center,
    ) {
        val c = AppTheme.colors
        ObIcon(
            resource = Res.Drawable.arrow_left(),
            contentDescription = Localizer.translate("common.back"),
            modifier = Modifier.size(22.dp),
            tint = c.sidebarFgStrong,
        )
    }
}

@Composable
fun NavyTabsWithSearch(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBack: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    NavyBand(PaddingValues(AppTheme.spacingSmall, 0.dp)) {
        // Without onBack the search row starts directly at the band's padding.
        if (onBack != null) NavyBackButton(onBack)
        // isActive is true because the row is drawn on the navy band. The trailing lambda supplies
        // the tabs and trailing content to SearchRow.
        SearchRow(
            value = query,
            onValueChange = onQueryChange,
            placeholder = placeholder,
            onSearch = onSubmit,
            onClose = onClear,
            isActive = true,
            keyboardType = keyboardType,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                // The weighted box lets the tabs take the remaining width while trailing keeps its
                // own size at the end.
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    NavyTabs(tabs, selected, onSelect)
                }
                trailing()
            }
        }
    }
}
