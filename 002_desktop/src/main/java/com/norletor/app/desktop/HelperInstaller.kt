/*
 * Checks whether the helper files installed under /Library match the copies bundled with the app,
 * and runs a bundled install script with administrator rights when they do not. The current
 * verdict lives in a StateFlow that refreshState overwrites with the result of the blocking
 * computeState, so refreshState belongs off the UI thread. install runs the script and polls the
 * helper with hello until it answers. It then re-checks the state and maps it to an InstallResult.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the `com.norletor.helper` LaunchDaemon: checks whether the installed helper files match
 * the bundled ones and installs them with administrator privileges.
 */
class HelperInstaller(
    private val helperClient: HelperClient,
    private val logger: (String) -> Unit,
) {
    sealed interface InstallResult {
        data object Done : InstallResult
        data object Canceled : InstallResult
        data class Failed(val reason: String) : InstallResult
    }
    /**
     * The helper state. [Checking] is the state before the first probe; the probe blocks, so its
     * result arrives later through [refreshState].
     */
    enum class HelperState { Checking, Ready, Missing, Outdated }

    private val bundleDir: File? = DesktopPaths.helperDir

    /**
     * Without a bundle directory nothing is checked or installed, so the state starts as Ready and
     * markMissing and refreshState leave it alone.
     */
    private val _state = MutableStateFlow(if (bundleDir != null) HelperState.Checking else HelperState.Ready)
    val state: StateFlow<HelperState> = _state

    /** Fires whenever [notifyChanged] is called. */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events

    /** True when the helper is missing or outdated. */
    fun needsInstall(): Boolean = _state.value == HelperState.Missing || _state.value == HelperState.Outdated

    /** Signals [events] listeners that [state] may have changed. */
    fun notifyChanged() {
        // tryEmit never suspends. If the single buffer slot is still full because a collector is
        // slow, this signal is dropped, which loses nothing since events carry no data.
        _events.tryEmit(Unit)
    }

    /** Sets the state to [HelperState.Missing] when a bundled helper exists. */
    fun markMissing() {
        if (bundleDir != null) _state.value = HelperState.Missing
    }

    /** Re-checks the helper state. May block for several seconds (see [computeState]). */
    fun refreshState() {
        val dir = bundleDir ?: return
        _state.value = computeState(dir)
    }

    companion object {
        /** Files kept in sync between the app bundle and the installed helper tool. */
        @JvmField
        val HELPER_FILES = listOf(
            "openbox-helper", "openbox-core", "LICENSE",
            "uninstall.sh",
        )
    }

    /** True when an install root exists but is no longer a valid install directory. */
    fun isBundleStale(): Boolean = DesktopPaths.installRoot?.let { !DesktopPaths.isValidInstallDir(it) } ?: false

    /** Runs install-helper.sh with administrator privileges. */
    suspend fun install(): InstallResult = withContext(Dispatchers.IO) {
        val dir = bundleDir ?: return@withContext InstallResult.Failed("no bundled service")
        val script = File(dir, "install-helper.sh")
        val result = Privileged.run(
            "/bin/sh", listOf(script.path, dir.path),
            Localizer.translate("setup.prompt"),
        )
        when (result) {
            is Privileged.RunResult.Canceled -> return@withContext InstallResult.Canceled
            is Privileged.RunResult.Failed -> {
                logger("install helper: ${result.reason}")
                return@withContext InstallResult.Failed(result.reason)
            }
            // The script reports its result on the last output line.
            is Privileged.RunResult.Ok -> {
                // Trimming first drops trailing newlines so that lastOrNull sees the real last
                // line; empty output yields an empty string.
                val lastLine = result.output.trim().lineSequence().lastOrNull().orEmpty()
                if (lastLine != "openbox-install: ok") {
                    logger("install helper: ${result.output.trim().takeLast(500)}")
                    // For a last line of "openbox-install: disk full" the reason is "disk full"; a
                    // blank remainder falls back to the script name.
                    return@withContext InstallResult.Failed(lastLine.removePrefix("openbox-install: ").ifBlank { "install-helper.sh" })
                }
                // Wait until the freshly installed helper answers.
                withTimeoutOrNull(20_000) {
                    // The loop ends only when hello returns without throwing. If 20 s pass first
                    // it is cancelled, and the state check after the when decides the result.
                    while (true) {
                        try {
                            helperClient.hello()
                            break
                        } catch (e: Throwable) {
                            delay(500) // retry after a short pause
                        }
                    }
                }
            }
        }

        refreshState()
        logger("helper installed: ${_state.value}")
        // computeState never returns Checking, so the else branch means Missing: either the helper
        // binary is absent or its socket never appeared.
        when (_state.value) {
            HelperState.Ready -> InstallResult.Done
            HelperState.Outdated -> InstallResult.Failed("files differ after install")
            else -> InstallResult.Failed("service not running")
        }
    }

    /** May block: hashes the helper files and waits up to 3 s for the helper socket. */
    private fun computeState(bundleDir: File): HelperState {
        val files = HELPER_FILES.map { it to File("/Library/PrivilegedHelperTools/com.norletor.helper", it) } +
            listOf("com.norletor.helper.plist" to File("/Library/LaunchDaemons/com.norletor.helper.plist"))

        // A missing binary returns before any hashing, so an absent install reads as Missing
        // rather than Outdated.
        val binaryPresent = File("/Library/PrivilegedHelperTools/com.norletor.helper", "openbox-helper").isFile
        if (!binaryPresent) return HelperState.Missing

        // Each helper file and the LaunchDaemon plist must match its bundled copy; a single
        // mismatch makes the state Outdated.
        if (!files.all { (name, installed) -> filesMatch(File(bundleDir, name), installed) }) return HelperState.Outdated

        // The helper counts as ready once its socket exists.
        repeat(6) {
            // Six checks 500 ms apart span about 3 s; a socket created at 1.2 s is seen on the
            // fourth check.
            if (File(DesktopPaths.helperSocket).exists()) return HelperState.Ready
            Thread.sleep(500)
        }
        // Matching files without a socket count as Missing, so needsInstall returns true.
        return HelperState.Missing
    }

    /** Equality by size, then SHA-256. */
    private fun filesMatch(a: File, b: File): Boolean {
        // Comparing lengths first skips hashing files of different size; an absent file on either
        // side also gives false.
        if (!a.isFile || !b.isFile || a.length() != b.length()) return false
        return runCatching { sha256(a) == sha256(b) }.getOrDefault(false)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }

        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a 64-character
        // string that is compared for equality.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
