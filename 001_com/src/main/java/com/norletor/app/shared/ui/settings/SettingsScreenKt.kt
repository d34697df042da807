/*
 * Shows a two-page settings screen whose pages change only through the tabs in the navy band. A
 * tab click starts a pager animation in the remembered coroutine scope, and the tab highlight is
 * read back from the pager's target page. Page 0 renders the config screen with both callbacks,
 * and page 1 renders the settings screen, both fed by the same importer.
 * The file also holds both pages' cards: the toggles of the config page, the Wi-Fi pause and app
 * routing cards, the general settings, the login-item row, the update row with its sheet and the
 * uninstall card, the hint and divider building blocks, and the small state helpers the flows run
 * on.
 */
package com.norletor.app.shared.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.platform.ImageProvider
import com.norletor.app.shared.platform.LocationPermissionState
import com.norletor.app.shared.platform.PermissionChecker
import com.norletor.app.shared.platform.PermissionChecker2
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.platform.StatusProvider
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.chevron_right
import com.norletor.app.shared.resources.wifi
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.tunnel.TunnelSnapshot
import com.norletor.app.shared.ui.components.ConfirmDialog
import com.norletor.app.shared.ui.components.ObCard
import com.norletor.app.shared.ui.components.ObIcon
import com.norletor.app.shared.ui.components.ObSegmented
import com.norletor.app.shared.ui.components.ObSwitch
import com.norletor.app.shared.ui.components.ObSheet
import com.norletor.app.shared.ui.components.SheetButton
import com.norletor.app.shared.ui.components.SheetSecondaryButton
import com.norletor.app.shared.ui.components.bottomNavClearance
import com.norletor.app.shared.ui.components.clickable
import com.norletor.app.shared.ui.components.NavyBand
import com.norletor.app.shared.ui.components.NavyTabs
import com.norletor.app.shared.ui.components.ReleaseNotesView
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
        NavyBand {
            Box(modifier = Modifier.weight(1f)) {
                NavyTabs(tabs, selected, { id ->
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
                if (page == 0) renderConfirm(importer, onPrimary, onSecondary)
                else renderScreen(importer)
            }
        }
    }
}

/*
 * Renders the configuration part of the settings screen from the importer's settings store and
 * platform capabilities. It collects the settings flow as Compose state, so every switch shows the
 * stored value and the section recomposes whenever the store emits. Platform-specific cards appear
 * only when the platform exposes the matching non-null capability. A single card then holds four
 * toggle rows, each of whose switches writes its new value back through an importer setter, and a
 * keep-alive row is added at the end when an exemption store exists.
 */
// Configuration section of the settings screen: the IPv6, QUIC, direct bypass and
// Google CN toggles, the optional platform cards, and the keep-alive row.
@Suppress("FunctionName")
@Composable
private fun configurationSettings(
    importer: ConfigImporter,
    onWifiPauseClick: () -> Unit,
    onAppRoutingClick: () -> Unit,
) {
    val colors = AppTheme.colors

    // Delegated state: reading any field below subscribes this composable, so a change made by a
    // setter re-renders the affected switch.
    val currentSettings by importer.store.state.collectAsState()
    ProfilesCard(cfg = importer)

    // Each optional card is shown only when its capability is non-null, in a fixed order: content
    // filter, Wi-Fi pause, then app routing.
    importer.platform.settingsStore?.let { ContentFilterCard(configImporter = importer, settingsStore = it) }
    importer.platform.backendHost?.let { WifiPauseCard(importer = importer, permissions = it, onOpenWifiSettings = onWifiPauseClick) }
    importer.platform.imageProvider?.let { AppRoutingCard(settings = importer, provider = it, onClick = onAppRoutingClick) }

    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Localizer.translate("settings.ipv6"),
                modifier = Modifier.weight(1f),
                color = colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            ObSwitch(
                checked = currentSettings.ipv6,
                onCheckedChange = remember(importer) { importer::setIpv6 }
            )
        }
        CardDivider()
        // The 2.dp spacing keeps the hint text tight under its toggle row, separating it from the
        // next row only by the divider.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.translate("settings.blockQuic"),
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ObSwitch(
                    checked = currentSettings.blockQuic,
                    onCheckedChange = remember(importer) { importer::setBlockQuic })
            }
            SettingHint(Localizer.translate("settings.blockQuicHint"))
        }
        CardDivider()
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.translate("settings.directBypass"),
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The switch shows the inverse of allTraffic, so it is off when allTraffic is
                // true, and turning it on passes true to setDirectBypass.
                ObSwitch(
                    checked = !currentSettings.allTraffic,
                    onCheckedChange = remember(importer) { importer::setDirectBypass })
            }
            SettingHint(Localizer.translate("settings.directBypassHint"))
        }
        CardDivider()
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.translate("settings.googleCn"),
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ObSwitch(
                    checked = currentSettings.googleCnRewrite,
                    onCheckedChange = remember(importer) { importer::setGoogleCnRewrite })
            }
            SettingHint(Localizer.translate("settings.googleCnHint"))
        }
        // The divider sits inside let so the card never ends with a dangling divider when no
        // exemption store exists; permissions is passed through even if null.
        importer.platform.proxyRules?.let {
            CardDivider()
            KeepAliveRow(
                exemptionStore = it,
                permissionChecker = importer.platform.backendHost,
                showLocation = currentSettings.wifiPause,
            )
        }
    }
}

/*
 * Draws the general settings page as two cards and an optional uninstall card, reading current
 * values from the settings store's observed state and writing each change back through that
 * store's setters. Rows for proxy status, connecting on startup, the macOS tray icon and updates
 * appear only when the platform object offers the matching service or reports macOS.
 */
@Composable
private fun GeneralSettings(store: ConfigImporter) {
    val c = AppTheme.colors
    // collectAsState with no initial value reads a StateFlow's current value, and any later
    // emission recomposes this function so every control below reflects the new settings.
    val settingsState = store.store.state.collectAsState()
    ObCard {
        Text(Localizer.translate("settings.language"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The stored values are locale codes, while the labels are fixed strings rather than
        // Localizer lookups, so each language is always named in its own script.
        ObSegmented(
            tabs = listOf("en" to "English", "zh-TW" to "繁體", "zh-CN" to "简体"),
            selected = getCachedAppData(settingsState).locale,
            onSelect = store.store::setActiveProfileLocale,
        )
        CardDivider()
        Text(Localizer.translate("settings.theme"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        ObSegmented(
            tabs = listOf(
                "system" to Localizer.translate("settings.theme.system"),
                "light" to Localizer.translate("settings.theme.light"),
                "dark" to Localizer.translate("settings.theme.dark"),
            ),
            selected = getCachedAppData(settingsState).theme,
            onSelect = store.store::setTheme,
        )
    }
    ObCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localizer.translate("settings.background"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            ObSwitch(getCachedAppData(settingsState).showBackground, store.store::setShowBackground)
        }
        // A null proxy service hides both the status panel and the connect-on-startup switch
        // together.
        val proxy = store.platform.statusProvider
        if (proxy != null) {
            CardDivider()
            renderStatusPanel(proxy)
            CardDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.translate("settings.connectOnStartup"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                ObSwitch(getCachedAppData(settingsState).connectOnStartup, store.store::setConnectOnStartup)
            }
        }
        // An exact string match, so any other value from osName(), even one differing only in
        // case, hides this row.
        if (store.platform.osName() == "macos") {
            CardDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Localizer.translate("settings.colorIconWhenConnected"), modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                ObSwitch(getCachedAppData(settingsState).macColorIconWhenConnected, store.store::setMacColorIconWhenConnected)
            }
        }
        // Without an updater the divider and update action are both skipped, so the card ends at
        // the last row shown.
        val platformRequests = store.platform.requests
        if (platformRequests != null) {
            CardDivider()
            renderUpdateAction(store, platformRequests)
        }
    }
    // Rendered after both cards as a separate card, and only when the platform returns a non-null
    // uninstall style.
    val plat = store.platform.permissions
    if (plat != null) {
        UninstallCard(plat)
    }
}

/*
 * Renders two settings pieces: a row whose switch reflects a status flag, and a danger-coloured
 * card that asks for confirmation before starting device setup. Each composable keeps its own
 * remembered state and coroutine scope. That state is handed to startFlagUpdate or
 * launchDeviceSetup, which receive the holder itself rather than a copied value.
 */
// The login-item row and the uninstall card of the settings screen.
// Members used here that are declared elsewhere in this file:
//   fun startFlagUpdate(scope: CoroutineScope, status: StatusProvider, flag: MutableState<Boolean>, value: Boolean)
//   fun launchDeviceSetup(scope: CoroutineScope, visible: MutableState<Boolean>, permissions: PermissionChecker)
@Composable
private fun LoginItemRow(status: StatusProvider) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // Because of remember, status.isActive() is read only on first composition; later changes
    // reach the switch only through writes to this state.
    val active = remember { mutableStateOf(status.isActive()) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = Localizer.translate("settings.launchAtLogin"),
            modifier = Modifier.weight(1f),
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The switch shows active.value but does not set it on toggle; the new value goes to
        // startFlagUpdate together with the state and the scope.
        ObSwitch(
            checked = active.value,
            onCheckedChange = { value ->
                startFlagUpdate(scope, status, active, value)
            },
        )
    }
}

@Composable
private fun UninstallCard(permissions: PermissionChecker) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val confirming = remember { mutableStateOf(false) }
    // Passed to launchDeviceSetup; while true it disables the card's click handler below.
    val setupWizardVisible = remember { mutableStateOf(false) }
    // Clicks are enabled only while setupWizardVisible is false, so tapping during setup cannot
    // reopen the confirmation dialog.
    ObCard(
        modifier = Modifier.clickable(
            enabled = setupWizardVisible.value.not(),
            onClick = { confirming.value = true },
        ),
    ) {
        Text(
            text = Localizer.translate("uninstall.title"),
            color = colors.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The dialog is composed only while confirming is true; dismissing sets it back to false.
    if (confirming.value) {
        ConfirmDialog(
            title = Localizer.translate("uninstall.confirm"),
            message = Localizer.translate("uninstall.confirmBody"),
            confirmLabel = Localizer.translate("uninstall.action"),
            onConfirm = { launchDeviceSetup(scope, setupWizardVisible, permissions) },
            onDismiss = { confirming.value = false },
        )
    }
}

/*
 * Builds the Wi-Fi pause card from two observed flows: the settings store held by the importer and
 * the tunnel state from the platform's tunnel controller. Turning the switch on without granted location
 * permission runs the shared request path, which is handed a remembered counter. That counter and
 * the pause flag key a cached permission lookup that feeds the status row under the hint. A second
 * row counts the stored paused networks and leaves navigation to the caller.
 */
// Wi-Fi pause card: the pause switch with its hint and status row, and a row that
// shows the number of paused networks and opens the Wi-Fi settings.
@Composable
private fun WifiPauseCard(
    importer: ConfigImporter,
    permissions: PermissionChecker2,
    onOpenWifiSettings: () -> Unit,
) {
    val c = AppTheme.colors
    // collectAsState subscribes to the settings flow, so each new settings value recomposes the
    // card and both rows read it.
    val settings = importer.store.state.collectAsState()
    val appState = importer.platform.tunnelConfig.state.collectAsState()
    // Kept across recompositions by remember and passed only to requestIncrement.
    val counter = remember { mutableStateOf(0) }
    val counterValue = readCounter(counter)
    val snapshot = readAppDataSnapshot(settings)
    // The permission state is re-read whenever the counter or the pause flag changes.
    val permState = remember(counterValue, snapshot.wifiPause) { permissions.permissionState }
    val requestIncrement: () -> Unit = { requestIncrement(permissions, importer, counter) }

    // Only turning the switch on can start a request. The check calls getPermissionState directly
    // instead of using the cached permState, so it gets the current answer before any
    // recomposition.
    val onToggle: (Boolean) -> Unit = { on ->
        importer.setAutoSync(on)
        if (on && permissions.permissionState != LocationPermissionState.Granted) {
            requestIncrement()
        }
    }

    ObCard {
        // section 1: WiFi pause toggle + contextual status
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Localizer.translate("wifi.pause"),
                    color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The checked value comes from the stored settings, not local state, so the switch
                // flips only when the settings flow emits a new wifiPause value.
                ObSwitch(checked = getLatestAppData(settings).wifiPause, onCheckedChange = onToggle)
            }
            SettingHint(Localizer.translate("wifi.pauseHint")) {
                WifiPauseStatusRow(permission = permState, onClick = requestIncrement, appData = settings, tunnelState = appState)
            }
        }

        CardDivider()

        // section 2: WiFi networks
        val latest = getLatestAppData(settings)
        // This is zero when no networks are stored, and the number goes in as the "n" argument of
        // the wifi.count string.
        val count = latest.pauseWifis.size
        // The whole row is the tap target and only forwards to onOpenWifiSettings.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenWifiSettings),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                Localizer.translate("wifi.title"),
                color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(Localizer.format("wifi.count", "n" to count), color = c.success, fontSize = 14.5.sp)
            ObIcon(
                Res.Drawable.wifi(),
                modifier = Modifier.padding(start = 6.dp).size(18.dp),
                tint = c.success,
            )
        }
    }
}

/*
 * Draws the settings card where the user picks the app routing mode and opens the app picker. It
 * reads the selected apps and the mode from the settings store's appData state. It also loads the
 * installed package names from ImageProvider. From these two sources it derives a count and an
 * enabled flag for the hint. Mode taps go back through ConfigImporter, and the caller's onClick
 * handles the picker.
 */
/**
 * The app-routing card: the apps-mode segment (include/exclude) with its hint,
 * and the entry that opens the app picker. Once the installed apps are known,
 * the shown count only includes selected apps that are still installed;
 * `enabled` is true when that count is positive and the provider supports it.
 */
@Composable
private fun AppRoutingCard(
  settings: ConfigImporter,
  provider: ImageProvider,
  onClick: () -> Unit,
) {
  val colors = AppTheme.colors

  // collectAsState recomposes the card whenever appData emits, so count, segment and hint follow
  // the store.
  val appData by settings.store.state.collectAsState()

  // The state starts as null and is filled once, when the card enters composition, with a set of
  // package names that removes duplicates.
  val installed by produceState<Set<String>?>(null) {
    value = provider.listImages().orEmpty().map { it.packageName }.toSet()
  }

  // While installed is still null, every selected app counts. Afterwards, with three selected and
  // two of them installed, count is 2.
  val count =
    appData.selectedApps.count { pkg -> installed?.contains(pkg) ?: true }

  // isSupported is only re-run when appsMode or count changes.
  val enabled =
    remember(appData.appsMode, count) {
      count > 0 && provider.isSupported()
    }

  ObCard {
    Text(
      Localizer.translate("apps.title"),
      color = colors.ink,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The segment shows appData.appsMode, so a tap appears only after appData emits the new mode.
    ObSegmented(
      tabs =
        listOf(
          "include" to Localizer.translate("apps.include"),
          "exclude" to Localizer.translate("apps.exclude"),
        ),
      selected = appData.appsMode,
      onSelect = settings::setAppsMode,
    )
    SettingHint(Localizer.translate("apps.hint")) {
      AppRoutingLockdown(enabled).content(this)
    }
    CardDivider()
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        Localizer.translate("apps.choose"),
        modifier = Modifier.weight(1f),
        color = colors.ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
      )
      // The filtered count fills the "n" placeholder.
      Text(
        Localizer.format("apps.count", "n" to count),
        color = colors.success,
        fontSize = 14.5.sp,
      )
      ObIcon(
        Res.Drawable.chevron_right(),
        modifier = Modifier.padding(start = 6.dp).size(18.dp),
        tint = colors.success,
      )
    }
  }
}

/*
 * Small settings-screen building blocks that render one-line, 12sp hint texts in theme colours
 * (muted for hints and status, danger for alerts) plus a thin card divider. Each composable stands
 * alone and shares no state, so they can be placed in any order inside a settings card.
 */
/**
 * The text takes weight 1f, so it fills whatever width the trailing content leaves and ellipsizes
 * there, while the trailing slot keeps its natural size 8dp to the right. The trailing slot runs
 * in the Row's scope so it can use weight or align; when null, only the text is drawn.
 */
@Composable fun SettingHint(s: String, trailing: (@Composable RowScope.() -> Unit)? = null) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(s, color = AppTheme.colors.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); trailing?.invoke(this) }

/**
 * Unlike SettingHint, no ellipsis is set, so overlong text is cut off at one line rather than
 * ending in dots.
 */
@Composable fun HintStatus(s: String) = Text(s, color = AppTheme.colors.ink3, fontSize = 12.sp, maxLines = 1)

// Clickable only when a handler is given; the chevron marks it as tappable.
@Composable fun HintAlert(s: String, onClick: (() -> Unit)? = null) = Row(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier, verticalAlignment = Alignment.CenterVertically) { Text(s, color = AppTheme.colors.danger, fontSize = 12.sp, maxLines = 1); if (onClick != null) ObIcon(Res.Drawable.chevron_right(), null, Modifier.padding(start = 2.dp).size(12.dp), AppTheme.colors.danger) }

/**
 * Full-width, 1.5dp-high rule filled with the theme divider colour.
 */
@Composable fun CardDivider() = Box(Modifier.fillMaxWidth().height(1.5f.dp).background(AppTheme.colors.divider))

/*
 * Shows a settings row that checks for an app update and, once a release is found, a sheet to
 * download, install or cancel it. All state lives in remembered values inside the composable, and
 * the private helpers change it only through setter lambdas. The flow runs from startUpdate to the
 * sheet, then launchUpdate, with progress callbacks driving the sheet text; cancelUpdate or
 * stopUpdate ends it. The download Job is shared through a MutableState so launchUpdate and
 * cancelUpdate can both clear it.
 */
// Settings row that checks for updates and, once a release is found, opens the update sheet.
@Composable
private fun UpdateRow(importer: ConfigImporter, requests: PlatformRequests) {
    val scope = rememberCoroutineScope()
    // True while a check runs; it disables the row's click so checks can't overlap.
    var busy by remember { mutableStateOf(false) }
    // Null means the last check returned no release, so neither the version text nor the sheet
    // appears.
    var updateInfo by remember { mutableStateOf<AppRelease?>(null) }
    // Gates the sheet apart from updateInfo, so dismissing hides the sheet while the row keeps the
    // found version.
    var checked by remember { mutableStateOf(false) }
    // Non-null for the whole download, from the 0 percent set at launch until install or a cancel
    // clears it; the sheet locks on this.
    var updateState by remember { mutableStateOf<UpdateDownloadProgress?>(null) }
    // A MutableState rather than a delegated var so the helpers can assign and cancel the Job.
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !busy) { startUpdate(scope, { busy = it }, { checked = it }, importer, { updateInfo = it }) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Localizer.translate("update.check"), Modifier.weight(1f), color = AppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (busy) Text(Localizer.translate("update.checking"), color = AppTheme.colors.ink3, fontSize = 14.sp)
        else updateInfo?.let { Text(Localizer.format("update.hasNew", "version" to it.version), color = AppTheme.colors.success, fontSize = 14.sp) }
        ObIcon(Res.Drawable.chevron_right(), tint = AppTheme.colors.ink3, modifier = Modifier.padding(start = 6.dp).size(18.dp))
    }
    if (checked) updateInfo?.let { release ->
        val uriHandler = LocalUriHandler.current
        val download = updateState
        // Priority is non-blank statusText, then non-blank sourceLabel, then percent alone. With
        // blank statusText, sourceLabel "direct" and percent 40 this gives
        // update.downloadingSource with 40 and the translated direct label; with a blank label it
        // gives update.downloading with 40.
        val status = download?.let { update ->
            // A "switching:" status carries the name of the source being switched to
            update.statusText?.takeIf { it.isNotBlank() }?.let { raw ->
                when {
                    raw.startsWith("switching:") -> Localizer.format("update.switchingSource", "source" to raw.removePrefix("switching:"))
                    else -> raw
                }
            } ?: update.sourceLabel.takeIf { it.isNotBlank() }
                ?.let { source -> if (source == "direct") Localizer.translate("update.sourceDirect") else source }
                ?.takeIf { it.isNotEmpty() }
                ?.let { label ->
                    Localizer.format("update.downloadingSource", "percent" to update.percent, "source" to label)
                } ?: Localizer.format("update.downloading", "percent" to update.percent)
        }
        val cta = status ?: Localizer.translate("update.install")
        val secondaryCta = download?.let { Localizer.translate("update.cancelDownload") }
        ObSheet(
            title = Localizer.translate("update.found"),
            subtitle = Localizer.format("update.versions", "current" to importer.platform.version.orEmpty(), "latest" to release.version),
            onDismiss = { stopUpdate { checked = it } },
            dismissible = download == null,
            // The install button carries the download status and stays disabled while it runs;
            // the cancel button shows only during a download.
            footer = {
                Column(Modifier.fillMaxWidth().padding(AppTheme.paddingDefault), verticalArrangement = Arrangement.spacedBy(AppTheme.spacingSmall)) {
                    SheetButton(cta, Modifier.fillMaxWidth(), enabled = download == null) { launchUpdate(scope, { updateState = it }, requests, release, { checked = it }, downloadJob) }
                    secondaryCta?.let { SheetSecondaryButton(it, Modifier.fillMaxWidth()) { cancelUpdate(requests, downloadJob, { updateState = it }) } }
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (release.notes.isNotBlank()) {
                    ReleaseNotesView(text = release.notes)
                }
                Text(
                    Localizer.translate("update.allReleases"),
                    modifier = Modifier.clickable { uriHandler.openUri(release.releasesUrl) },
                    color = AppTheme.colors.navy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

private fun startUpdate(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setChecked: (Boolean) -> Unit, importer: ConfigImporter, setInfo: (AppRelease?) -> Unit) {
    // Set before launching so the row is disabled at once, not only once the coroutine runs.
    setBusy(true)
    scope.launch {
        // UpdateCheckCoroutine queries the release source and shows the notices; its release
        // holder stays null unless a release is available.
        val info = mutableStateOf<AppRelease?>(null)
        UpdateCheckCoroutine(importer, info, mutableStateOf(false), mutableStateOf(true)).runSuspend()
        val release = info.value
        setInfo(release)
        setBusy(false)
        // Set even when release is null; the sheet still stays hidden because it also needs
        // updateInfo.
        setChecked(true)
    }
}

/**
 * Only hides the sheet; the release stays in updateInfo, so the row keeps its new-version text.
 */
private fun stopUpdate(setChecked: (Boolean) -> Unit) {
    setChecked(false)
}

private fun launchUpdate(scope: CoroutineScope, setState: (UpdateDownloadProgress?) -> Unit, requests: PlatformRequests, release: AppRelease, setChecked: (Boolean) -> Unit, job: MutableState<Job?>) {
    job.value = scope.launch {
        // Setting 0 percent before the platform call makes download non-null at once, locking the
        // sheet before any progress callback.
        setState(UpdateDownloadProgress(percent = 0))
        // The platform downloads, checks and hands the file over; a null answer means it is
        // installed, any text is the failure.
        val error = requests.request(release) { setState(it) }
        if (error == null) {
            setChecked(false)
            setState(null)
            job.value = null
        } else {
            setState(UpdateDownloadProgress(percent = 0, statusText = "update:failed:$error"))
            // updateState keeps the failure text, so the sheet stays locked and shows it with the
            // cancel action.
            job.value = null
        }
    }
}

private fun cancelUpdate(requests: PlatformRequests, job: MutableState<Job?>, setState: (UpdateDownloadProgress?) -> Unit) {
    // The platform drops its download, the local Job stops, and clearing the state unlocks the
    // sheet and re-enables install.
    requests.reset()
    job.value?.cancel()
    job.value = null
    setState(null)
    NoticeManager.showInfo(Localizer.translate("update.canceled"))
}

/*
 * Settings screen top-level functions: small state readers and writers, the update and
 * device flow helpers, and the public entry points that render the settings rows and panels.
 */
private fun readAppData(state: State<AppData>): AppData {
    return state.value
}

private fun readAppDataSnapshot(state: State<AppData>): AppData {
    return state.value
}

private fun readTunnelState(state: State<TunnelSnapshot>): TunnelSnapshot {
    return state.value
}

private fun readCurrentAppData(state: State<AppData>): AppData {
    return state.value
}

private fun readAppDataCopy(state: State<AppData>): AppData {
    return state.value
}

private fun readSelectedSet(state: State<Set<String>>): Set<String> {
    return state.value
}

/**
 * Holds null whenever no update download is running, because both launchUpdate's cleanup and
 * cancelUpdate write null back.
 */
private fun readJob(state: MutableState<Job?>): Job? {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readUpdateInfo(state: MutableState<AppRelease?>): AppRelease? {
    return state.value
}

private fun readChecked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readUpdateState(state: MutableState<UpdateDownloadProgress?>): UpdateDownloadProgress? {
    return state.value
}

private fun readCounter(state: MutableState<Int>): Int {
    return state.value
}

private fun readEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeEnabled(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeVisible(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeCounter(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun writeBusy(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun writeUpdateInfo(state: MutableState<AppRelease?>, info: AppRelease?) {
    state.value = info
}

private fun writeChecked(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun writeUpdateState(state: MutableState<UpdateDownloadProgress?>, progress: UpdateDownloadProgress?) {
    state.value = progress
}

private fun clearEnabled(state: MutableState<Boolean>) {
    state.value = false
}

private fun markEnabled(state: MutableState<Boolean>) {
    state.value = true
}

private fun clearChecked(state: MutableState<Boolean>) {
    writeChecked(state, false)
}

private fun getSpan(): Int {
    return 2
}

private fun startFlagUpdate(scope: CoroutineScope, statusProvider: StatusProvider, state: MutableState<Boolean>, flag: Boolean) {
    // An accepted change stores the requested flag; a refusal shows its message and leaves the
    // state as it was.
    scope.launch { ApplyCheckCoroutine(statusProvider, flag, state).runSuspend() }
}

private fun launchDeviceSetup(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    permissionChecker: PermissionChecker,
) {
    // The flag is set before launching so it is already true on the next frame; the finally block
    // resets it even if the uninstall throws or the coroutine is cancelled.
    writeEnabled(state, true)
    scope.launch {
        try {
            UninstallCoroutine(permissionChecker, state).runSuspend()
        } finally {
            writeEnabled(state, false)
        }
    }
}

private fun incrementCounter(importer: ConfigImporter, state: MutableState<Int>) {
    // Read, add one, write back: a counter at 3 becomes 4, then the tunnel state is refreshed.
    writeCounter(state, readCounter(state) + 1)
    importer.refreshTunnelState()
}

private fun requestIncrement(grantChecker: PermissionChecker2, importer: ConfigImporter, state: MutableState<Int>) {
    // The increment runs inside the callback given to whenGranted, so the counter and the refresh
    // change only if that callback is invoked.
    grantChecker.whenGranted { incrementCounter(importer, state) }
}

/**
 * All five getters return the state's current value; reading it during composition makes the
 * caller recompose when that value changes.
 */
fun getAppData(state: State<AppData>): AppData = readAppData(state)

fun getLatestAppData(state: State<AppData>): AppData = readAppDataSnapshot(state)

fun getTunnelState(state: State<TunnelSnapshot>): TunnelSnapshot = readTunnelState(state)

fun getCachedAppData(state: State<AppData>): AppData = readCurrentAppData(state)

fun getAppState(state: State<AppData>): AppData = readAppDataCopy(state)

/**
 * Each setter replaces the held value, which recomposes every reader of that state.
 */
fun setFlag(state: MutableState<Boolean>, flag: Boolean) {
    writeFlag(state, flag)
}

fun setEnabled(state: MutableState<Boolean>, flag: Boolean) {
    writeEnabled(state, flag)
}

fun setUpdateInfo(state: MutableState<AppRelease?>, info: AppRelease?) {
    writeUpdateInfo(state, info)
}

fun setChecked(state: MutableState<Boolean>, flag: Boolean) {
    writeChecked(state, flag)
}

fun setBusy(state: MutableState<Boolean>, flag: Boolean) {
    writeBusy(state, flag)
}

fun setUpdateState(state: MutableState<UpdateDownloadProgress?>, progress: UpdateDownloadProgress?) {
    writeUpdateState(state, progress)
}

fun setJob(state: MutableState<Job?>, job: Job?) {
    writeJob(state, job)
}

@Composable
fun renderStatusPanel(statusProvider: StatusProvider) {
    // Forwards the status provider unchanged.
    LoginItemRow(statusProvider)
}

@Composable
fun renderUpdateAction(importer: ConfigImporter, requests: PlatformRequests) {
    // Passes the importer and platform requests straight through to the update row.
    UpdateRow(importer, requests)
}

@Composable
fun renderConfirm(importer: ConfigImporter, onFirst: () -> Unit, onSecond: () -> Unit) {
    // The two callbacks are forwarded in the same order they are received.
    configurationSettings(importer, onFirst, onSecond)
}

@Composable
fun renderScreen(importer: ConfigImporter) {
    // Forwards the importer unchanged.
    GeneralSettings(importer)
}
