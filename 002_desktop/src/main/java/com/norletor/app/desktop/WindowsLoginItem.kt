/*
 * Keeps a start-at-login entry in the current user's Windows Run registry key in line with an
 * on/off flag stored through the platform helper. fetchStatus records the flag first, then
 * applyLoginItem reads it back, locates the installed executable and compares the wanted command
 * with what reg query reports. PowerShell runs only when the two differ, and problems go to
 * onError rather than being thrown.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.StatusProvider
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WindowsLoginItem(
    private val platform: KeyValueStore,
    private val onError: (String) -> Unit,
) : StatusProvider {
    override fun isActive(): Boolean = runCatching {
        // Only the exact text "on", ignoring surrounding whitespace, counts as enabled; a missing
        // file or a read failure means disabled.
        platform.getString(LoginItemFilename)?.trim() == "on"
    }.getOrDefault(false)

    override suspend fun fetchStatus(value: Boolean): String? = withContext(Dispatchers.IO) {
        // The flag is written first because applyLoginItem reads it back through isActive. A
        // failing write is not caught here, and the result is always null.
        platform.putString(LoginItemFilename, if (value) "on" else "off")
        applyLoginItem()
        null
    }

    fun applyLoginItem() {
        runCatching {
            val desired = isActive()
            val exe = DesktopPaths.installRoot
                ?.let { File(it, "Open-Box.exe") }
                ?.takeIf { it.isFile }
            // Enabling without an installed executable leaves the registry untouched and reports
            // nothing.
            if (desired && exe == null) return

            val desiredValue = exe?.let { "\"${it.path}\" --login" }
            val current = readRegistryValue()
            // When disabling, the target is no value at all, so an entry that is already absent
            // skips the process launch.
            if (current == if (desired) desiredValue else null) return

            val script = if (desired) {
                // Doubling single quotes keeps a path containing ' inside PowerShell's
                // single-quoted literal.
                val escaped = desiredValue!!.replace("'", "''")
                "Set-ItemProperty -Path '$RunKey' -Name '$ValueName' -Value '$escaped' -Type String"
            } else {
                "Remove-ItemProperty -Path '$RunKey' -Name '$ValueName' -ErrorAction SilentlyContinue"
            }
            // -EncodedCommand takes Base64 of the UTF-16LE script text.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            val process = ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-EncodedCommand",
                encoded,
            ).redirectErrorStream(true).start()
            // The output is drained before waitFor so that a full pipe cannot stall the child
            // process.
            val output = process.inputStream.readAllBytes().decodeToString()
            val exit = process.waitFor()
            if (exit != 0) {
                onError("login item: ${output.trim().takeLast(300)}")
            }
        }.onFailure { error ->
            onError("login item: ${error.message}")
        }
    }

    private fun readRegistryValue(): String? = runCatching {
        val process = ProcessBuilder(
            "reg",
            "query",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
            "/v",
            ValueName,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().decodeToString()
        // A non-zero exit, as when the value does not exist, means there is no current entry.
        if (process.waitFor() != 0) return null
        // Takes the text after REG_SZ on the line that starts with the value name; a line without
        // REG_SZ gives an empty string and therefore null.
        output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("$ValueName ") }
            ?.substringAfter("REG_SZ", "")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    private companion object {
        private const val LoginItemFilename = "login-item"
        private const val RunKey = "HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val ValueName = "Open-Box"
    }
}
