/*
 * Persists the open-at-login switch in KeyValueStore and mirrors it as an XDG autostart file.
 * fetchStatus stores "on" or "off" first, and applyDesktopEntry then rereads that value through
 * isActive, so the file follows what was stored rather than the argument. Failures while writing
 * or deleting are reported through onError as text and are not thrown.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.StatusProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * "Open at login" — see [com.norletor.app.shared.platform.StatusProvider]. The on/off state is
 * stored under `"login-item"` in [KeyValueStore]; [applyDesktopEntry] keeps the XDG autostart entry
 * (`autostart/open-box-desktop.desktop` in the user's config directory) in line with it.
 * Disabling just deletes our `.desktop` file.
 */
class LoginItemManager(
    private val settings: KeyValueStore,
    private val onError: (String) -> Unit,
) : StatusProvider {

    /**
     * Only the exact text "on", after trimming, counts as enabled. A missing key, any other value,
     * or an exception from the store gives false.
     */
    override fun isActive(): Boolean = runCatching { settings.getString("login-item")?.trim() == "on" }.getOrDefault(false)

    /**
     * Runs on the IO dispatcher because both the store and the file system are touched. The result
     * is null even when the file step fails, since that failure goes to onError.
     */
    override suspend fun fetchStatus(enabled: Boolean): String? = withContext(Dispatchers.IO) {
        settings.putString("login-item", if (enabled) "on" else "off")
        // Install, refresh or remove the desktop entry to match the stored state.
        applyDesktopEntry()
        null
    }

    fun applyDesktopEntry() {
        try {
            val file = autostartFile()
            if (!isActive()) {
                file.delete()
                return
            }
            // Without an executable launcher at this path nothing is written, and an existing
            // entry is left as it is.
            if (!File("/usr/bin/open-box-desktop").canExecute()) return
            val content = desktopEntryText()
            // Skips the write when the file already holds identical text, so repeated calls leave
            // it untouched.
            if (file.isFile && file.readText() == content) return
            file.parentFile?.mkdirs()
            // Content goes to a sibling file with a ".tmp" suffix first and is then renamed over
            // the entry instead of being written in place.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(content)
            tmp.renameTo(file)
        } catch (t: Throwable) {
            onError("login item: ${t.message}")
        }
    }

    private fun autostartFile(): File {
        // XDG_CONFIG_HOME is used only when it starts with "/". If it is unset or, for example,
        // "cfg", the path falls back to ~/.config/autostart/open-box-desktop.desktop.
        val dir = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.startsWith("/") }
            ?: File(System.getProperty("user.home"), ".config").path
        return File(dir, "autostart/open-box-desktop.desktop")
    }

    /**
     * The whole text is compared with the file's content, so any change here makes the next
     * applyDesktopEntry rewrite existing entries.
     */
    private fun desktopEntryText(): String =
        "[Desktop Entry]\n" +
            "Type=Application\n" +
            "Name=Open-Box\n" +
            "Exec=/usr/bin/open-box-desktop --login\n" +
            "Icon=open-box-desktop\n" +
            "Terminal=false\n" +
            "NoDisplay=true\n" +
            "X-GNOME-Autostart-enabled=true\n"
}
