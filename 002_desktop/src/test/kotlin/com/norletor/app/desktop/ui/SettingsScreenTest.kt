/*
 * Offscreen tests of the Settings tab and the Wi-Fi networks screen on the stand-ins: profile
 * import, sync and delete, the Wi-Fi pause, the tunnel toggles, the general settings, the login
 * item, the update check and the uninstall.
 */
package com.norletor.app.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.norletor.app.desktop.DesktopPlatform
import com.norletor.app.shared.platform.FilePicker
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.store.AppData
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.tunnel.TunnelStatus
import com.norletor.app.shared.ui.settings.SettingsScreen
import com.norletor.app.shared.ui.settings.WifiNetworksScreen
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.servers.startReleaseFeed

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir
    lateinit var dir: File

    /**
     * Substring matching on the unmerged tree also finds text that sits inside a longer label, or
     * inside a row whose semantics merge into a button.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** The switch in the row labelled [label]: the nearest one to the right on the label's line. */
    private fun ComposeUiTest.switchOf(label: String): SemanticsNodeInteraction {
        // Example: for a label spanning y 100 to 120 from x 16, a switch centred at y 110 with x
        // 300 counts, and one at y 160 does not. The leftmost switch on the line wins. If no
        // switch qualifies, minBy throws.
        val text = onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val switches = onAllNodes(isToggleable(), useUnmergedTree = true)
        val line = switches.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.boundsInRoot.center.y in text.top..text.bottom && n.boundsInRoot.left > text.left }
        // The indices come from withIndex over the same fetched list, so they address the matching
        // node in switches.
        return switches[line.minBy { it.value.boundsInRoot.left }.index]
    }

    /** Waits for the next notice after [before] and gives it. */
    private fun ComposeUiTest.nextNotice(before: Long?): NoticeManager.Shown {
        // Compares notice ids, not texts, so a repeat of the same message still counts as new.
        // When before is null, any shown notice passes.
        waitUntil(timeoutMillis = 15_000) { NoticeManager.shown.value.let { it != null && it.id != before } }
        return NoticeManager.shown.value!!
    }

    /**
     * Opens the general settings page. Controls such as the theme, launch at login, update and
     * uninstall are reached only after this.
     */
    private fun ComposeUiTest.openSettingsPage() = onNodeWithText(Localizer.translate("settings.title")).performClick()

    @Test
    fun importsPastedTextAndAPickedFileAndRefusesAnEmptyPaste() {
        // The #Picked fragment is the name the test later waits to see listed.
        val picked = File(dir, "picked.txt").apply { writeText("socks5://127.0.0.1:2#Picked") }
        // Everything is delegated to DesktopPlatform except the file picker. That picker hands the
        // file's text to the callback straight away, with no dialog.
        val picker = { p: DesktopPlatform -> object : PlatformHost by p { override fun getFilePicker() = FilePicker { it(picked.readText()) } } }
        StandIns(dir, host = picker).use { bed ->
            runComposeUiTest {
                showScreen { SettingsScreen(bed.importer, {}, {}) }
                onNodeWithContentDescription(Localizer.translate("settings.addConfig")).performClick()
                // Taken before the click, so nextNotice waits for the notice this click raises and
                // not an earlier one.
                val before = NoticeManager.shown.value?.id
                onNodeWithText(Localizer.translate("settings.pasteImport")).performClick()
                assertEquals(Localizer.translate("settings.pasteEmpty"), nextNotice(before).notice.text)
                // The paste field is the only node with a set-text action.
                onNode(hasSetTextAction()).performTextInput("socks5://127.0.0.1:1#Pasted")
                onNodeWithText(Localizer.translate("settings.pasteImport")).performClick()
                waitForText("Pasted")
                onNodeWithContentDescription(Localizer.translate("settings.addConfig")).performClick()
                onNodeWithText(Localizer.translate("settings.pickFile")).performClick()
                waitForText("Picked")
            }
        }
    }

    @Test
    fun syncsTheRouterProfileAndPairsAgainOnceThePanelForgetsIt() = StandIns(dir).use { bed ->
        runBlocking { bed.importRouter() }
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            // A var, because it is taken again before the second sync.
            var before = NoticeManager.shown.value?.id
            onNodeWithContentDescription(Localizer.translate("settings.sync")).performClick()
            // Nothing changed on the panel since the import, so the first sync must report that it
            // is unchanged.
            assertEquals(Localizer.translate("settings.syncUnchanged"), nextNotice(before).notice.text)
            // A panel that lost its pairings answers the sync "unpaired", and the card pairs again
            // with the PIN.
            bed.restartPanel()
            before = NoticeManager.shown.value?.id
            onNodeWithContentDescription(Localizer.translate("settings.sync")).performClick()
            // The status appearing shows that the pairing prompt is up before the PIN goes in.
            waitUntil(timeoutMillis = 15_000) { bed.importer.importStatus.value != null }
            bed.importer.completePairing("AB12")
            assertEquals(Localizer.translate("settings.synced"), nextNotice(before).notice.text)
        }
    }

    @Test
    fun deletingTheConnectedProfileRestartsTheTunnelWithTheNext() = StandIns(dir).use { bed ->
        runBlocking { bed.importRouter(); bed.importer.importFromText("socks5://127.0.0.1:1#Node") }
        // The destructuring relies on import order: the router first, the socks5 node second.
        val (router, node) = bed.importer.store.state.value.profiles
        bed.importer.toggleConnection()
        // Gives the profile id only while the status is Running and null otherwise. Waiting for a
        // given id therefore also waits for a restart to finish.
        val running = { bed.platform.tunnelConfig.state.value.takeIf { it.status is TunnelStatus.Running }?.profileId }
        runBlocking { waitFor { running().takeIf { it == node.id } } }
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            // The last delete button belongs to the node's card. The second click picks the last
            // node with the delete text, the confirmation.
            onAllNodesWithContentDescription(Localizer.translate("settings.delete")).onLast().performClick()
            onAllNodesWithText(Localizer.translate("settings.delete")).onLast().performClick()
            // Deleting the connected node must bring the tunnel back up on the router profile.
            waitUntil(timeoutMillis = 15_000) { running() == router.id }
        }
        assertEquals(listOf(router.id), bed.importer.store.state.value.profiles.map { it.id })
    }

    @Test
    fun pausesOnWifiAndEditsTheNetworks() = StandIns(dir).use { bed ->
        File(System.getenv("OPENBOX_SSID_FILE")).writeText("HomeNet")
        runBlocking { bed.startTunnel() }
        val status = { bed.platform.tunnelConfig.state.value.status }
        // Compose state, so setting it swaps the shown screen. SettingsScreen's callback opens the
        // networks screen and WifiNetworksScreen's callback goes back.
        var networks by mutableStateOf(false)
        runComposeUiTest {
            showScreen { if (networks) WifiNetworksScreen(bed.importer) { networks = false } else SettingsScreen(bed.importer, { networks = true }, {}) }
            switchOf(Localizer.translate("wifi.pause")).performClick()
            waitUntil { bed.importer.store.state.value.wifiPause }
            switchOf(Localizer.translate("wifi.pause")).performClick()
            waitUntil { !bed.importer.store.state.value.wifiPause }
            // The third click leaves the pause switched on before the networks screen is opened.
            switchOf(Localizer.translate("wifi.pause")).performClick()
            onNodeWithText(Localizer.translate("wifi.title")).performClick()
            // The connected network fills the field; adding it lists it and pauses the running
            // tunnel, and deleting asks first, then resumes it.
            waitForText("HomeNet")
            onNodeWithText("HomeNet").performClick()
            // onLast picks the last node with the add text, in the overlay drawn above the screen.
            onAllNodesWithText(Localizer.translate("wifi.add")).onLast().performClick()
            waitUntil { bed.importer.store.state.value.pauseWifis == listOf("HomeNet") }
            waitForText(Localizer.translate("wifi.currentAdded"))
            // The Paused status carries the SSID that caused it, so this checks that the pause
            // came from HomeNet.
            waitUntil(timeoutMillis = 15_000) { (status() as? TunnelStatus.Paused)?.ssid == "HomeNet" }
            onNodeWithText(Localizer.translate("settings.delete")).performClick()
            onAllNodesWithText(Localizer.translate("settings.delete")).onLast().performClick()
            waitForText(Localizer.translate("wifi.empty"))
            waitUntil(timeoutMillis = 15_000) { status() is TunnelStatus.Running }
        }
        assertTrue(bed.importer.store.state.value.pauseWifis.isEmpty())
    }

    @Test
    fun theTunnelTogglesApplyToTheRunningTunnel() = StandIns(dir).use { bed ->
        runBlocking { bed.startTunnel() }
        // The final assertion only needs every flag inverted, so the order here need not match the
        // switch keys below.
        val flags = { st: AppData -> listOf(st.ipv6, st.blockQuic, st.allTraffic, st.googleCnRewrite) }
        val initial = flags(bed.importer.store.state.value)
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            for (key in listOf("settings.ipv6", "settings.blockQuic", "settings.directBypass", "settings.googleCn")) {
                // Taken before each click. The wait then needs lastError to become non-null and
                // different, one change per switch, before the next switch is tapped.
                val applied = bed.platform.tunnelConfig.lastError
                switchOf(Localizer.translate(key)).performClick()
                waitUntil(timeoutMillis = 15_000) { bed.platform.tunnelConfig.lastError.let { it != null && it != applied } }
            }
        }
        assertEquals(initial.map { !it }, flags(bed.importer.store.state.value))
    }

    @Test
    fun generalSettingsPersist() {
        // The state before any change is handed out of use, so the bed is closed before a second
        // importer reads the same folder.
        val initial = StandIns(dir).use { bed ->
            val st = bed.importer.store.state.value
            runComposeUiTest {
                showScreen { SettingsScreen(bed.importer, {}, {}) }
                openSettingsPage()
                onNodeWithText(Localizer.translate("settings.theme.dark")).performClick()
                switchOf(Localizer.translate("settings.background")).performClick()
                switchOf(Localizer.translate("settings.connectOnStartup")).performClick()
                onNodeWithText("English").performClick()
                // The language is changed last, so this wait also gives the earlier changes time
                // to be stored before the bed closes.
                waitUntil { bed.importer.store.state.value.locale == "en" }
            }
            st
        }
        // A fresh ConfigImporter over the same app folder sees only what was persisted.
        val st = ConfigImporter(DesktopPlatform(File(dir, "app"))).store.state.value
        assertEquals(listOf("en", "dark"), listOf(st.locale, st.theme))
        assertEquals(listOf(!initial.showBackground, !initial.connectOnStartup), listOf(st.showBackground, st.connectOnStartup))
    }

    @Test
    fun launchAtLoginWritesTheEntryOnlyForAnInstalledLauncher() = StandIns(dir).use { bed ->
        val entry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/open-box-desktop.desktop")
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            openSettingsPage()
            switchOf(Localizer.translate("settings.launchAtLogin")).performClick()
            waitUntil { bed.platform.statusProvider.isActive }
            switchOf(Localizer.translate("settings.launchAtLogin")).assertIsOn()
            // The autostart entry must exist exactly when /usr/bin/open-box-desktop is executable
            // on this machine, so the assertion holds with or without an installed launcher.
            assertEquals(File("/usr/bin/open-box-desktop").canExecute(), entry.isFile)
            switchOf(Localizer.translate("settings.launchAtLogin")).performClick()
            waitUntil { !bed.platform.statusProvider.isActive }
            assertFalse(entry.isFile)
        }
    }

    @Test
    fun findsDownloadsAndHandsOverTheReleaseThenCancels() = StandIns(dir).use { bed ->
        val port = ServerSocket(0).use { it.localPort }
        // The feed serves the release data folder. The test then expects version 9.9.9 to be
        // offered as new.
        startReleaseFeed(arrayOf("--data", "../stubs/data/releases", "--port", "$port"))
        System.setProperty("openbox.releasesApi", "http://127.0.0.1:$port/releases")
        // A file where the helper keeps updates makes the helper refuse the install, so the app
        // reports it instead of restarting.
        File(dir, "helper/updates").writeText("")
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            openSettingsPage()
            onNodeWithText(Localizer.translate("update.check")).performClick()
            waitForText(Localizer.format("update.hasNew", "version" to "9.9.9"))
            onNodeWithText(Localizer.translate("update.install")).performClick()
            // Matched as a substring, because the text shown starts with update:failed: and goes
            // on with the details.
            waitForText("update:failed:")
            // orEmpty makes a missing log count as empty text, failing the check instead of
            // throwing.
            assertTrue("install-update failed" in bed.platform.logText().orEmpty())
            val before = NoticeManager.shown.value?.id
            onNodeWithText(Localizer.translate("update.cancelDownload")).performClick()
            assertEquals(Localizer.translate("update.canceled"), nextNotice(before).notice.text)
            waitForText(Localizer.translate("update.install"))
        }
        // Cleared so that later tests do not reach this feed. clearProperty returns the old value,
        // and Unit keeps the expression-bodied test returning Unit, as JUnit needs of a test
        // method.
        System.clearProperty("openbox.releasesApi")
        Unit
    }

    @Test
    fun uninstallCallsTheHelper() = StandIns(dir).use { bed ->
        runComposeUiTest {
            showScreen { SettingsScreen(bed.importer, {}, {}) }
            openSettingsPage()
            onNodeWithText(Localizer.translate("uninstall.title")).performClick()
            onNodeWithText(Localizer.translate("uninstall.action")).performClick()
            // The uninstall is checked only through the line it leaves in the platform's log.
            waitUntil(timeoutMillis = 15_000) { "uninstall requested" in bed.platform.logText().orEmpty() }
        }
    }
}

