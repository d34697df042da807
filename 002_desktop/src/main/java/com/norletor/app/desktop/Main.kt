/*
 * Starts the desktop program: builds the platform and the importer, opens the window on the saved
 * bounds with the shared app inside, puts up the tray of this OS (the Linux tray helper, falling
 * back to the Compose tray when the helper is absent) with open, connect/disconnect and quit, and
 * runs the start-up effects the desktop files hold. `--login` (passed by the autostart entries)
 * starts with the window hidden. Quitting goes through exitApp, which stops the tunnel.
 */
package com.norletor.app.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.norletor.app.shared.resources.Res
import com.norletor.app.shared.resources.openbox_mark
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.Notice
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.sync.OpenBoxApp
import com.norletor.app.shared.sync.parseThemeMode
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.theme.ThemeMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

fun main(args: Array<String>) {
    // The autostart entries pass --login, so the window starts hidden and only the tray shows
    // until something sets visible.
    val startHidden = "--login" in args
    Localizer.setPlatformSuffixes(listOf("desktop"))
    val platform = DesktopPlatform()
    val importer = ConfigImporter(platform)
    val quitFlag = AtomicBoolean(false)
    val bounds = WindowStateManager(platform.keyValueStore)
    application {
        // This one flag drives the window's visibility; the tray's open action, closing the window
        // and the helper-event collector all change it.
        val visible = remember { mutableStateOf(!startHidden) }
        val showSetup = remember { mutableStateOf(false) }
        val open = { visible.value = true }
        // exitApp never returns, so nothing after a call to quit runs.
        val quit = { exitApp(quitFlag, platform) }
        // The middle tray item connects or disconnects; it is disabled while the tunnel changes.
        val status = platform.tunnelConfig.state.collectAsState().value.status
        // Example: Running or Paused shows "tray.disconnect"; Stopped, Starting or Stopping shows
        // "tray.connect".
        val labelKey = if (status is TunnelStatus.Running || status is TunnelStatus.Paused) "tray.disconnect" else "tray.connect"
        val enabled = status !is TunnelStatus.Starting && status !is TunnelStatus.Stopping
        val appData by importer.store.state.collectAsState()
        // Each LaunchedEffect keyed on Unit starts once, when the application composition first
        // runs, and is cancelled only when the composition ends.
        LaunchedEffect(Unit) { StoreInitializer(importer)(this) }
        LaunchedEffect(Unit) { ServiceStarter(platform)(this) }
        LaunchedEffect(Unit) { DesktopEventSetup(open, quitFlag, platform).invoke(this) }
        // The collector sets showSetup and visible when the helper installer reports an event,
        // which puts the setup dialog and the window on screen.
        LaunchedEffect(Unit) { StateFlowCollector(platform.helperInstaller, open, showSetup, visible)(this) }
        when {
            DesktopPaths.getIsLinux() -> {
                // remember keeps one controller across recompositions, so its start call runs only
                // once.
                val tray = remember { LinuxTrayController(DesktopMenuHandler(open, importer, quit)) }
                val started = remember { tray.start() }
                DisposableEffect(tray) { ListenerDisposer(tray) }
                // Keyed on labelKey and enabled, this relaunches whenever the tunnel status
                // changes either of them.
                LaunchedEffect(labelKey, enabled) { UpdateTrayLabels(tray, labelKey, enabled).invoke(this) }
                // If the helper tray did not start, the Compose tray takes over with the same
                // menu.
                if (!started) {
                    Tray(painterResource(Res.Drawable.openbox_mark()), tooltip = "Open-Box", onAction = open, menu = {
                        TrayMenuContent(open, labelKey, enabled, importer, quit).renderTrayMenu(this)
                    })
                }
            }
            DesktopPaths.getIsWindows() -> {
                // also(show) runs inside remember, so the icon is shown once, when the controller
                // is first built.
                val tray = remember { TrayController(DesktopTrayHandler(open, importer, quit)).also { it.show() } }
                DisposableEffect(tray) { WindowDisposer(tray) }
                val mode = parseThemeMode(appData.theme)
                // Example: theme set to System on a dark system theme gives dark = true; an
                // explicit Light theme gives false whatever the system uses.
                val dark = mode == ThemeMode.Dark || (mode == ThemeMode.System && isSystemInDarkTheme())
                // The colour icon needs both the setting and a Running tunnel; Paused keeps the
                // plain icon.
                val colorIcon = appData.macColorIconWhenConnected && status is TunnelStatus.Running
                LaunchedEffect(labelKey, enabled, dark, colorIcon) { UpdateTrayWindow(tray, labelKey, colorIcon, enabled, dark).invoke(this) }
            }
            else -> {
                // The status item's second callback flips the window between shown and hidden,
                // unlike open, which only shows it.
                remember { StatusItem.install(TrayListener(open, { visible.value = !visible.value }, importer, quit)) }
                LaunchedEffect(labelKey, enabled) { UpdateStatusItem(labelKey, enabled, true).invoke(this) }
                LaunchedEffect(Unit) { MacDockVisibilityUpdater(startHidden)(this) }
                LaunchedEffect(Unit) { MoveToApplications(false, platform.helperInstaller).invoke(this) }
                LaunchedEffect(Unit) { WifiPauseChecker(importer)(this) }
                // Keyed on the stored theme, so the appearance is applied again each time the user
                // changes it.
                LaunchedEffect(appData.theme) { ApplyAppearance(parseThemeMode(appData.theme)).invoke(this) }
            }
        }
        // The saved bounds are read once; the observer below writes later moves and resizes back
        // through the same manager.
        val saved = remember { bounds.getWindowBounds() }
        val windowState = rememberWindowState(position = saved.toWindowPosition(), size = saved.toDpSize())
        LaunchedEffect(windowState) { WindowPositionObserver(windowState, bounds)(this) }
        Window(
            onCloseRequest = { visible.value = false },
            state = windowState,
            visible = visible.value,
            title = "Open-Box",
            icon = painterResource(Res.Drawable.openbox_mark()),
        ) {
            OpenBoxApp(importer)
        }
        // The dialog's close callback clears showSetup, which removes the dialog from composition.
        if (showSetup.value) SetupDialog(platform.helperInstaller) { showSetup.value = false }
    }
}

/**
 * Offers to install (or update) the background service; the result is posted as a notice and the
 * dialog closes.
 */
@Composable
private fun SetupDialog(installer: HelperInstaller, onClose: () -> Unit) {
    // An Outdated helper switches the title, message and button text to their update variants.
    val update = installer.state.collectAsState().value == HelperInstaller.HelperState.Outdated
    // busy disables the button and shows the installing text while install runs.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    DialogWindow(onCloseRequest = onClose, title = Localizer.translate(if (update) "setup.updateTitle" else "setup.title")) {
        Column(Modifier.padding(16.dp)) {
            Text(Localizer.translate(if (busy) "setup.installing" else if (update) "setup.updateMessage" else "setup.message"))
            Button(enabled = !busy, modifier = Modifier.padding(top = 16.dp), onClick = {
                busy = true
                scope.launch {
                    // Each of the three install results becomes a notice: Done is a success, while
                    // Canceled and Failed are errors, and Failed includes its reason.
                    NoticeManager.show(
                        when (val result = installer.install()) {
                            HelperInstaller.InstallResult.Done -> Notice.success(Localizer.translate("setup.done"))
                            HelperInstaller.InstallResult.Canceled -> Notice.error(Localizer.translate("setup.canceled"))
                            is HelperInstaller.InstallResult.Failed -> Notice.error(Localizer.format("setup.failed", "reason" to result.reason))
                        },
                    )
                    // The dialog closes after the notice is posted, whatever the result.
                    onClose()
                }
            }) { Text(Localizer.translate(if (update) "setup.update" else "setup.install")) }
        }
    }
}
