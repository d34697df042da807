/*
 * request runs one update as a fixed sequence on the IO dispatcher and reports each failure
 * by returning a localized message instead of throwing; only cancellation propagates. The volatile
 * job and updateDir fields are set only while the download runs, so reset, called from
 * another thread, can cancel that download and sweep its files. The mounted image is detached in a
 * finally block, and the success path ends in exitProcess, so it never returns.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.strings.Localizer
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import com.norletor.app.shared.update.downloadWithMirrors
import com.norletor.app.shared.update.normalizeSha256
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * In-place updater for the macOS app: downloads the release DMG and verifies its sha256, mounts it,
 * checks the bundle identifier and version in its Info.plist, then hands the new app and the install
 * location to update-app.sh and relaunches.
 *
 * Only runs when [DesktopPaths] reports a valid install location; otherwise the user is asked to move the
 * app to Applications. update-app.sh runs directly when the install folder is owned by and writable for
 * the current user, and through [Privileged] otherwise.
 */
class AppUpdater(
    private val storage: DesktopPaths,
    private val logger: (String) -> Unit,
) : PlatformRequests {
    /**
     * Job of the coroutine that is downloading; it is null outside the download window, so
     * reset does nothing then.
     */
    @Volatile private var job: Job? = null

    /**
     * The updates folder being written by the download; it is cleared in the same finally block as
     * job.
     */
    @Volatile private var updateDir: File? = null

    /** Cancels an in-flight request and removes its temp artifacts (best-effort, synchronous). */
    override fun reset() {
        // If the download notices the cancellation, the CancellationException branch in
        // request also deletes the .dmg and .part files, so both sides clear the same names.
        job?.cancel()
        // Only .part and .dmg entries are removed; the mount folder is left to detachImage.
        updateDir?.listFiles()?.forEach { f ->
            if (f.name.endsWith(".part") || f.name.endsWith(".dmg")) f.deleteRecursively()
        }
    }

    override suspend fun request(
        info: AppRelease,
        onProgress: (UpdateDownloadProgress) -> Unit,
    ): String =
        withContext(Dispatchers.IO) {
            // A null result means the sha256 was absent or unusable, so nothing is downloaded
            // without a digest to check it against.
            val sha256 = normalizeSha256(info.sha256)
            if (sha256 == null) {
                logger("update ${info.version}: missing or malformed sha256")
                return@withContext Localizer
                    .translate("update.downloadFailed")
            }

            // Nothing on disk is touched before this check, so a bad install location leaves no
            // leftovers behind.
            val installRoot =
                DesktopPaths.installRoot?.takeIf { DesktopPaths.isValidInstallDir(it) }
                    ?: return@withContext Localizer
                        .translate("setup.moveToApplications")

            val updatesRoot = File(storage.root, "updates").also { it.mkdirs() }
            val mountPoint = File(updatesRoot, "mount")
            // Detaching first keeps the recursive wipe below from walking into an image a previous
            // run left attached.
            detachImage(mountPoint) // clear an image a previous run left attached
            updatesRoot.listFiles()?.forEach { it.deleteRecursively() }
            // The name comes from the version: version 1.4.0 gives open-box-macos-1.4.0-arm64.dmg,
            // and its partial file is that name plus .part.
            val dmg = File(updatesRoot, "open-box-macos-${info.version}-arm64.dmg")

            // Run the download in THIS coroutine's Job so reset() can interrupt it mid-flight.
            job = currentCoroutineContext()[Job]
            updateDir = updatesRoot

            try {
                downloadWithMirrors(
                    url = info.downloadUrl,
                    destFile = dmg,
                    expectedSha256 = sha256,
                    onProgress = onProgress,
                )
            } catch (e: CancellationException) {
                dmg.delete()
                File(updatesRoot, "${dmg.name}.part").delete() // .part too
                throw e
            } catch (e: Exception) {
                logger("update ${info.version}: download / check failed: ${e.message}")
                dmg.delete()
                File(updatesRoot, "${dmg.name}.part").delete()
                return@withContext Localizer
                    .translate("update.downloadFailed")
            } finally {
                // This runs on every exit from the download, so a later reset cannot
                // cancel this coroutine during install.
                job = null
                updateDir = null
            }
            // The image's sha256 has just been verified; drop its quarantine attribute before mounting it.
            runCommand("/usr/bin/xattr", "-d", "com.apple.quarantine", dmg.path)

            mountPoint.mkdirs()
            // Only the exit code is used; the fixed mount point is what lets detachImage find the
            // image again.
            val (attached, _) =
                runCommand(
                    "/usr/bin/hdiutil",
                    "attach",
                    "-nobrowse",
                    "-readonly",
                    "-noautoopen",
                    "-mountpoint",
                    mountPoint.path,
                    dmg.path,
                )
            if (attached != 0) {
                logger("update ${info.version}: hdiutil attach failed")
                return@withContext Localizer
                    .translate("update.installFailed")
            }

            try {
                val newApp = File(mountPoint, "Open-Box.app")
                // The app in the DMG must be this app, at the version being installed.
                val plist = File(newApp, "Contents/Info.plist").path
                // runCommand merges stderr into the output, so a missing key yields error text,
                // which then fails the comparison below.
                fun plistString(
                    key: String,
                ) = runCommand(
                    "/usr/bin/plutil",
                    "-extract",
                    key,
                    "raw",
                    "-o",
                    "-",
                    plist,
                ).second.trim()
                val bundleId = plistString("CFBundleIdentifier")
                val bundleVersion = plistString("CFBundleShortVersionString")
                // A plist version of 1.3.9 while installing 1.4.0 is rejected here, before
                // anything is copied.
                if (bundleId != "com.norletor.app" || bundleVersion != info.version) {
                    logger("update ${info.version}: dmg holds $bundleId $bundleVersion")
                    return@withContext Localizer
                        .translate("update.installFailed")
                }

                NoticeManager.showInfo(
                    Localizer
                        .translate("update.restarting"),
                )

                val script =
                    AppUpdater::class.java
                        .getResourceAsStream("/update-app.sh")!!
                        .use { it.readBytes().decodeToString() }
                // Run update-app.sh directly when the install folder is ours to write; otherwise ask for
                // administrator rights.
                val script2 = listOf("-c", script, "sh", newApp.path, installRoot.path, System.getProperty("user.name"))
                // This is false if the check throws, for example when the install folder has no
                // parent.
                val privileged = isOwnedAndWritable(installRoot)

                val scriptOut =
                    if (privileged) {
                        // The exit code is ignored on both paths; success is judged only by the
                        // script's last output line.
                        runCommand("/bin/sh", *script2.toTypedArray()).second
                    } else {
                        when (val rr = Privileged.run("/bin/sh", script2, Localizer.translate("update.prompt"))) {
                            Privileged.RunResult.Canceled -> return@withContext Localizer.translate("update.canceled")
                            is Privileged.RunResult.Failed -> {
                                logger("update ${info.version}: ${rr.reason}")
                                return@withContext Localizer.translate("update.installFailed")
                            }
                            is Privileged.RunResult.Ok -> rr.output
                        }
                    }
                // Only the final line after trimming counts, so output ending in openbox-update:
                // ok passes even with earlier lines; on failure, the last 500 characters are
                // logged.
                val last = scriptOut.trim().lineSequence().lastOrNull()
                if (last != "openbox-update: ok") {
                    logger("update ${info.version}: ${scriptOut.trim().takeLast(500)}")
                    return@withContext Localizer.translate("update.installFailed")
                }
            } finally {
                // The image is detached before the relaunch and on every early return above.
                detachImage(mountPoint)
            }

            logger("updated to ${info.version}, reopening")
            // Only the image is deleted; the empty mount folder is cleared at the start of the
            // next run.
            dmg.delete()
            // Reopen the installed app once this process has exited, then quit.
            ProcessBuilder(
                "/bin/sh",
                "-c",
                """while kill -0 "$1" 2>/dev/null; do sleep 0.2; done; sleep 0.5; exec /usr/bin/open "$2"""",
                "sh",
                ProcessHandle.current().pid().toString(),
                installRoot.path,
            ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // The helper polls with kill -0 every 0.2 s until this pid is gone, waits another 0.5
            // s, then opens the install location. Its output is discarded so it never writes to
            // pipes that nothing reads.
            kotlin.system.exitProcess(0)
        }

    /** The install dir is right (DesktopPaths vets that) but its owner or a permission bit may not be. */
    private fun isOwnedAndWritable(installDir: File): Boolean =
        runCatching {
            // The parent folder must be writable because replacing the bundle changes the parent's
            // entries. The owner is compared by name with the user.name property.
            Files.isWritable(installDir.parentFile.toPath()) &&
                Files
                    .getOwner(installDir.toPath())
                    .name == System.getProperty("user.name")
        }.getOrDefault(false)

    private fun detachImage(mountPoint: File) {
        // -force detaches even when files on the volume are still open; the result is ignored.
        if (mountPoint.isDirectory) runCommand("/usr/bin/hdiutil", "detach", mountPoint.path, "-force")
    }

    /**
     * stderr is merged into stdout and read to the end before waitFor, so the command cannot block
     * on a full pipe; the result is the exit code and the combined output.
     */
    private fun runCommand(vararg command: String): Pair<Int, String> {
        val process =
            ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private companion object
}
