/*
 * Shows the installed apps as a checkable list, with an "all"/"selected" tab filter and a search
 * box, for choosing which apps belong to the current app selection. AppPickerScreen collects the
 * settings store's data flow, loads the app list once through imageProvider.listImages and sorts
 * it. It then filters the list by tab and by the submitted query and renders each app as an AppRow
 * inside cards. Each toggle calls setAppSelected at once, and when the screen leaves composition
 * applyAppSelection receives the selection captured on first composition. Apps in otherApps are
 * dimmed, labelled and cannot be toggled.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ImageProvider
import com.norletor.app.shared.platform.InstalledApp
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.check
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.ui.components.NavyTabsWithSearch
import com.norletor.app.shared.ui.components.SlotItem
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.SystemBackHandler
import com.norletor.app.shared.ui.components.addCards
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.theme.AppTheme

/**
 * Builds the picker screen: header tabs with search, a mode line, the app cards or a status note,
 * and a footer.
 */
@Composable
fun AppPickerScreen(configImporter: ConfigImporter, imageProvider: ImageProvider, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val appData by configImporter.store.state.collectAsState()
    SystemBackHandler(onBack = onBack)

    // remember has no keys, so this holds the selection as it was when the screen first composed;
    // later toggles never change it, and both the sort order and the dispose call use this
    // snapshot.
    val initiallySelected = remember { appData.selectedApps.toSet() }
    DisposableEffect(Unit) {
        // With the Unit key the effect is set up once, so this runs exactly when the screen leaves
        // composition.
        SelectionSyncEffect(configImporter, initiallySelected)
    }

    // A null value means the list is still loading, which the note below turns into a loading
    // message.
    val rawList by
        produceState<List<InstalledApp>?>(null) {
            // otherApps is read once from the flow's current value rather than from appData, so
            // later changes to it do not re-sort the list.
            val other = configImporter.store.state.value.otherApps.toSet()
            // Initially selected apps first, apps taken by the other list last.
            value =
                imageProvider.listImages().orEmpty().sortedWith(
                    compareBy { app ->
                        when (app.packageName) {
                            in initiallySelected -> 0
                            in other -> 2
                            else -> 1
                        }
                    }
                )
        }

    // Holds a segment key, "all" or "selected", matching the keys in segmentTabs.
    var filter by remember { mutableStateOf("all") }
    var search by remember { mutableStateOf("") }
    // search is the text as typed, while query changes only on submit (trimmed) or clear, so the
    // list filters after submit, not on each keystroke.
    var query by remember { mutableStateOf("") }

    // Unlike the sort snapshot, these sets follow appData on every recomposition, so checkmarks
    // and taken labels update live.
    val selected = appData.selectedApps.toSet()
    val other = appData.otherApps.toSet()
    // The label names the opposite mode, since other-list apps belong to that list: "include" mode
    // shows apps.takenExclude.
    val takenLabel =
        Localizer.translate(
            if (appData.appsMode == "include") "apps.takenExclude" else "apps.takenInclude"
        )

    val apps = rawList ?: emptyList()
    val selSet = selected
    // Both tests must pass: the "selected" tab keeps only currently selected apps, and a non-empty
    // query matches label or package name ignoring case, so query "mail" keeps an app labelled
    // "Gmail".
    val visible = apps.filter { app ->
        (filter == "all" || app.packageName in selSet) &&
            (query.isEmpty() ||
                app.label.contains(query, ignoreCase = true) ||
                app.packageName.contains(query, ignoreCase = true))
    }
    // Adding the bottom navigation-bar inset to the list padding lets the footer scroll clear of
    // the system bar.
    val systemInset = WindowInsets.navigationBars
        .only(WindowInsetsSides.Bottom)
        .asPaddingValues()
        .calculateBottomPadding()
    Column(Modifier.fillMaxSize()) {
        // Counts cover all loaded apps, ignoring the search query; selected packages not among the
        // loaded apps are not counted.
        val segmentTabs =
            listOf(
                "all" to "${Localizer.translate("apps.all")} (${apps.size})",
                "selected" to "${Localizer.translate("apps.selected")} (${apps.count { it.packageName in selSet }})",
            )
        NavyTabsWithSearch(
            tabs = segmentTabs,
            selected = filter,
            onSelect = { filter = it },
            query = search,
            onQueryChange = { search = it },
            placeholder = Localizer.translate("apps.search"),
            onSubmit = { query = search.trim() },
            onClear = {
                search = ""
                query = ""
            },
            onBack = onBack,
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding =
                PaddingValues(
                    start = AppTheme.screenPadding,
                    top = AppTheme.screenPadding,
                    end = AppTheme.screenPadding,
                    bottom = AppTheme.screenPadding + systemInset,
                ),
        ) {
            item(key = "mode") {
                Text(
                    Localizer.translate(
                        if (appData.appsMode == "include") "apps.modeInclude" else "apps.modeExclude"
                    ),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            // Loading takes precedence: while rawList is null the note says so, an empty filter
            // result shows the no-match note, and only otherwise are cards added.
            val note =
                if (rawList == null) Localizer.translate("apps.loading")
                else if (visible.isEmpty()) Localizer.translate("conn.noMatch")
                else null
            if (note != null) {
                item(key = "note") {
                    Text(note, color = colors.textSecondary, fontSize = 13.sp)
                }
            } else {
                // Each card is keyed by package name; index > 0 gives every row except the first a
                // divider above it.
                addCards(
                    "apps",
                    visible.mapIndexed { index, app ->
                        SlotItem(app.packageName, 0.dp) {
                            AppRow(
                                app = app,
                                showDivider = index > 0,
                                checked = app.packageName in selected,
                                takenLabel = if (app.packageName in other) takenLabel else null,
                                imageProvider = imageProvider,
                                onToggle = { checked -> configImporter.setSelectorEnabled(app.packageName, checked) },
                            )
                        }
                    },
                )
            }
            item(key = "footer") {
                Text(Localizer.translate("apps.footer"), color = colors.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Draws one app row: icon, label and package name, then either the taken label or a round check
 * toggle.
 */
@Composable
private fun AppRow(
    app: InstalledApp,
    showDivider: Boolean,
    checked: Boolean,
    takenLabel: String?,
    imageProvider: ImageProvider,
    onToggle: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    // The icon loads asynchronously and stays null until ready, leaving the icon box empty; keying
    // on packageName restarts the load when a row is reused for another app.
    val icon by produceState<ImageBitmap?>(null, app.packageName) {
        value = imageProvider.loadImage(app.packageName)
    }
    Column {
        if (showDivider) {
            CardDivider()
        }
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .then(if (takenLabel == null) Modifier.clickable(onClick = { onToggle(!checked) }) else Modifier)
                    .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Apps taken by the other list are dimmed and can't be toggled.
            val dim = if (takenLabel == null) Modifier else Modifier.alpha(0.45f)
            // The clip gives the icon rounded corners, and dim applies the 0.45 alpha only to
            // taken rows.
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).then(dim)) {
                icon?.let { Image(it, null, Modifier.fillMaxSize()) }
            }
            Column(Modifier.weight(1f).then(dim)) {
                Text(
                    app.label,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    app.packageName,
                    color = colors.textSecondary,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Taken rows show the label in place of the toggle, so they offer no check control at
            // all.
            if (takenLabel != null) {
                Text(takenLabel, color = colors.textSecondary, fontSize = 12.sp, maxLines = 1)
            } else {
                // Checked draws a filled accent circle with a white check; unchecked draws only an
                // outlined circle.
                Box(
                    Modifier.size(22.dp)
                        .clip(CircleShape)
                        .then(
                            if (checked) Modifier.background(colors.accent)
                            else Modifier.border(1.5.dp, colors.line, CircleShape)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (checked) {
                        ObIcon(Res.Drawable.check(), modifier = Modifier.size(14.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}
