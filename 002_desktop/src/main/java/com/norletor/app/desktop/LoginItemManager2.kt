/*
 * Persists the macOS open-at-login switch in KeyValueStore and mirrors it as a per-user
 * LaunchAgent that opens the installed app with --login at the next login. fetchStatus stores "on"
 * or "off" first, and syncLoginItem then rereads that value through isActive, so the agent follows
 * what was stored. Failures while writing or deleting go to onError as text and are not thrown.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.StatusProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Open at login" on macOS — see [StatusProvider]. The on/off state is stored under `"login-item"`
 * in [KeyValueStore], as on Linux and Windows; [syncLoginItem] keeps
 * `~/Library/LaunchAgents/com.norletor.app.login.plist` in line with it.
 */
class LoginItemManager2(
    private val settings: KeyValueStore,
    private val onError: (String) -> Unit,
) : StatusProvider {

    /** Only the exact text "on", after trimming, counts as enabled. */
    override fun isActive(): Boolean = runCatching { settings.getString("login-item")?.trim() == "on" }.getOrDefault(false)

    override suspend fun fetchStatus(enabled: Boolean): String? = withContext(Dispatchers.IO) {
        settings.putString("login-item", if (enabled) "on" else "off")
        syncLoginItem()
        null
    }

    fun syncLoginItem() {
        try {
            val file = File(System.getProperty("user.home"), "Library/LaunchAgents/com.norletor.app.login.plist")
            if (!isActive()) {
                file.delete()
                return
            }
            // Only an app bundle in a valid install location is registered; elsewhere nothing is
            // written and an existing agent is left as it is.
            val app = DesktopPaths.installRoot?.takeIf { DesktopPaths.isValidInstallDir(it) } ?: return
            val content = agentText(app)
            if (file.isFile && file.readText() == content) return
            file.parentFile?.mkdirs()
            file.writeText(content)
        } catch (t: Throwable) {
            onError("login item: ${t.message}")
        }
    }

    /** launchd loads the agent at the next login and runs `open -a <app> --args --login` once. */
    private fun agentText(app: File): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\"><dict>\n" +
            "<key>Label</key><string>com.norletor.app.login</string>\n" +
            "<key>ProgramArguments</key><array><string>/usr/bin/open</string><string>-a</string>" +
            "<string>${app.path}</string><string>--args</string><string>--login</string></array>\n" +
            "<key>RunAtLoad</key><true/>\n" +
            "</dict></plist>\n"
}
