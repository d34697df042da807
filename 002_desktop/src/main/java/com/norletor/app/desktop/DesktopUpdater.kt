/*
 * Downloads a release file, checks its SHA-256, passes it to the installer and, once installation
 * succeeds, restarts the app and ends this JVM. request returns a localized error
 * message on every failure path; on success it never returns, because exitProcess follows. It
 * records the running coroutine's job and its directory in two volatile fields while the download
 * runs, so that reset, called from elsewhere, can cancel it and delete what it left. Relaunch
 * starts a separate shell waiter that outlives this process and starts the app again once the new
 * package version is installed.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import com.norletor.app.shared.update.downloadWithMirrors
import com.norletor.app.shared.update.normalizeSha256
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Desktop [PlatformRequests.request]: downloads the release file
 * (with progress and a SHA-256 check), hands it to [installer] for
 * installation, then relaunches the app once the new package is installed
 * (see [relaunch]) and quits this JVM.
 */
class DesktopUpdater(
    private val paths: DesktopPaths,
    private val installer: HelperClient,
    private val logger: (String) -> Unit,
) : PlatformRequests {

    /** The in-flight download's job and directory, used by [reset]. */
    @Volatile private var downloadJob: Job? = null
    @Volatile private var downloadDir: File? = null

    override suspend fun request(
        info: AppRelease,
        onProgress: (UpdateDownloadProgress) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        // If the hash is missing or malformed, the failure message is returned before the updates
        // directory is touched or anything is downloaded.
        val expectedSha = normalizeSha256(info.sha256) ?: run {
            logger("update ${info.version}: missing or malformed sha256")
            return@withContext Localizer.translate("update.downloadFailed")
        }

        // Start from an empty updates directory: leftovers of an earlier
        // download are removed.
        val file = File(paths.root, "updates").also { it.mkdirs() }
        file.listFiles()?.forEach { it.deleteRecursively() }

        // For example, a URL ending in "/pool/open-box-desktop_2.1.deb" gives the name
        // "open-box-desktop_2.1.deb", which is also the name passed to the installer.
        val fileName = info.downloadUrl.substringAfterLast('/')
        val target = File(file, fileName)
        // Remembered so that [reset] can cancel the download and remove its files.
        downloadJob = currentCoroutineContext()[Job]
        downloadDir = file
        try {
            downloadWithMirrors(info.downloadUrl, target, expectedSha, onProgress = onProgress)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancelled: remove the target and its partial file, then propagate.
            target.delete()
            java.io.File(file, target.name + ".part").delete()
            // The rethrow lets cancellation reach the caller instead of becoming a failure
            // message. This catch must stay above the generic one, because CancellationException
            // is itself an Exception.
            throw e
        } catch (e: Exception) {
            logger("update ${info.version}: download / check failed: ${e.message}")
            // Clean up any partial file
            target.delete()
            java.io.File(file, target.name + ".part").delete()
            return@withContext Localizer.translate("update.downloadFailed")
        } finally {
            // Cleared on success, failure and cancellation alike, so a later reset does not
            // cancel or scan a finished download.
            downloadJob = null; downloadDir = null
        }

        // Any exception from the installer is turned into a failed Result. The whole file is read
        // into memory and sent together with its name.
        val installed = runCatching {
            installer.installUpdate(fileName, target.readBytes())
        }
        installed.onFailure { logger("update ${info.version}: ${it.message}") }
        // The downloaded file is deleted whether installation succeeded or not.
        target.delete()
        if (installed.isFailure) return@withContext Localizer.translate("update.installFailed")

        NoticeManager.showInfo(Localizer.translate("update.restarting"))
        logger("update ${info.version}: installing, quitting")
        // The waiter started here polls until this PID is gone, so exitProcess must follow for the
        // restart to proceed.
        relaunch(info.version)
        exitProcess(0)
    }

    /**
     * Cancels an in-flight download and deletes the `.part` and `.deb`
     * files in its directory.
     */
    override fun reset() {
        // With no download in progress, both fields are null and nothing happens.
        downloadJob?.cancel()
        downloadDir?.listFiles()?.forEach { f ->
            // Only partial downloads and package files are removed.
            if (f.name.endsWith(".part") || f.name.endsWith(".deb")) {
                f.deleteRecursively()
            }
        }
    }

    /**
     * Restarts the app after the package was replaced, by starting a
     * detached waiter:
     *
     *  - wait for this instance's PID to exit (`kill -0`), then for the
     *    installed `open-box-desktop` package version to equal [version]
     *    (at most 600 checks, 0.5 s apart),
     *  - then run `/usr/bin/open-box-desktop`.
     *
     * The script runs through `sh -c` and gets the PID and version as
     * positional arguments (`$1`, `$2`) instead of having them
     * interpolated into the script text.
     */
    private fun relaunch(version: String) {
        // Each ${'$'} puts a literal dollar sign into the script, so the shell sees $1 and $2. The
        // $( and $(( sequences are not Kotlin templates and stay as written. After 600 checks at
        // 0.5 s, about 300 s, the app is started even if the version never matched.
        val waiter = """
            pid=${'$'}1; want=${'$'}2
            while kill -0 "${'$'}pid" 2>/dev/null; do sleep 0.3; done
            i=0
            while [ ${'$'}i -lt 600 ] && [ "$(dpkg-query -W open-box-desktop 2>/dev/null | cut -f2)" != "${'$'}want" ]; do
              sleep 0.5; i=$((i + 1))
            done
            sleep 1
            exec /usr/bin/open-box-desktop
        """.trimIndent()
        // This is the PID of this JVM, which the script's first loop waits on.
        val pid = ProcessHandle.current().pid().toString()

        // Primary path: a transient systemd user unit.
        val viaSystemd = runCatching {
            val unit = "open-box-desktop-relaunch-$pid"
            val p = ProcessBuilder(
                "systemd-run", "--user", "--quiet", "--collect",
                "--unit=$unit",
                "/bin/sh", "-c", waiter, "sh", pid, version,
            ).redirectErrorStream(true).start()
            // Output is drained before waitFor so the child cannot block on a full pipe. Only exit
            // code 0 counts as success; any exception yields false and falls through to setsid.
            p.inputStream.readAllBytes()
            p.waitFor() == 0
        }.getOrDefault(false)
        if (viaSystemd) return

        // Fallback: a new session via setsid, with output and errors discarded.
        runCatching {
            // This process is not waited for. A start failure is only logged, and exitProcess
            // still runs afterwards.
            ProcessBuilder(
                "setsid", "/bin/sh", "-c", waiter, "sh", pid, version,
            ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.onFailure { logger("relaunch: ${it.message}") }
    }
}
