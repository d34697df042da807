/*
 * Downloads a checksum-verified update installer into an "updates" folder under the app root, runs
 * it elevated through a generated PowerShell script, and exits the app once the script reports
 * that the installer started. While the download runs, the coroutine's Job and the folder are kept
 * in volatile fields, so reset from another thread can cancel it and delete leftovers. A
 * failure or refusal returns a localized message instead of throwing. Cancellation is rethrown
 * after cleanup.
 */
package com.norletor.app.desktop

import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.update.AppRelease
import com.norletor.app.shared.update.UpdateDownloadProgress
import com.norletor.app.shared.update.normalizeSha256
import com.norletor.app.shared.update.downloadWithMirrors
import com.norletor.app.shared.sync.NoticeManager
import com.norletor.app.shared.strings.Localizer

/**
 * [PlatformRequests] 的桌面实现:协程取消即中断下载。
 */
class UpdateInstaller(
    private val appPaths: DesktopPaths,
    private val logger: (String) -> Unit,
) : PlatformRequests {
    /**
     * This is non-null only between the start of the download and the finally block, so
     * reset cannot reach a finished download.
     */
    @Volatile private var installJob: Job? = null

    @Volatile private var downloadDir: File? = null

    override suspend fun request(
        update: AppRelease,
        onProgress: (UpdateDownloadProgress) -> Unit,
    ): String =
        withContext(Dispatchers.IO) {
            // A null from normalization stops the update before any folder is created or wiped.
            val sha = normalizeSha256(update.sha256) ?: run {
                logger("update ${update.version}: missing or malformed sha256")
                return@withContext Localizer.translate("update.downloadFailed")
            }
            val dir = File(appPaths.root, "updates").apply {
                mkdirs()
                // 清掉 updates/ 里的旧文件
                listFiles()?.forEach { it.deleteRecursively() }
            }
            // The version is part of the name, and the partial download is this name plus ".part",
            // which both catch blocks delete.
            val installer = File(dir, "open-box-windows-${update.version}-x64-setup.exe")
            installJob = coroutineContext[Job]
            downloadDir = dir
            try {
                downloadWithMirrors(update.downloadUrl, installer, sha, onProgress = onProgress)
            } catch (e: CancellationException) {
                installer.delete()
                File(dir, installer.name + ".part").delete()
                // The error is rethrown after cleanup so that cancellation still reaches the
                // caller's coroutine.
                throw e
            } catch (e: Exception) {
                logger("update ${update.version}: download / check failed: ${e.message}")
                installer.delete()
                File(dir, installer.name + ".part").delete()
                return@withContext Localizer.translate("update.downloadFailed")
            } finally {
                // This runs on success, failure and cancel alike, so the handles never outlive the
                // download.
                installJob = null
                downloadDir = null
            }
            // 提示即将重启安装
            NoticeManager.showInfo(Localizer.translate("update.restarting"))
            // Without an install root the relaunch line is empty. The installer still runs, but
            // nothing is restarted.
            val target = DesktopPaths.installRoot?.let { File(it, "Open-Box.exe") }
            val script = buildInstallerScript(installer, target)
            // -EncodedCommand takes Base64 of UTF-16LE text, so the whole script passes as one
            // argument with no command-line quoting.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            val ps = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded,
            ).directory(dir).redirectErrorStream(true).start()
            // 等脚本发"started"握手(=用户已按 UAC,只剩 /S 自己跑),其余输出留作诊断
            val result = ps.inputStream.bufferedReader().let { r ->
                var line: String? = null
                val preamble = StringBuilder()
                // Lines are read until one carries the prefix or the stream ends. For example,
                // "openbox-update: canceled User refused" yields "canceled User refused".
                while (line == null) {
                    val cur = r.readLine() ?: break
                    if (cur.startsWith("openbox-update:")) line = cur.removePrefix("openbox-update:").trim()
                    else preamble.append(cur).append('\n')
                }
                // If no prefixed line arrives, only the last 300 characters of other output are
                // kept for the log.
                line ?: "no answer: ${preamble.toString().trim().takeLast(300)}"
            }
            // Anything but exactly "started", such as a refused UAC prompt, ends with the canceled
            // message.
            if (result != "started") {
                logger("update ${update.version}: $result")
                return@withContext Localizer.translate("update.canceled")
            }
            // 脚本已确认安装器启动:清掉托盘图标后直接退出进程。
            logger("update ${update.version}: installer started, quitting")
            TrayCleanup.removeAllTrayIcons()
            // exitProcess never returns, so this function yields a string only on failure paths.
            exitProcess(0)
        }

    /**
     * The Job is cancelled before files are deleted, so the downloader's own catch block also
     * removes its files.
     */
    override fun reset() {
        // 取消下载,并删掉残留的安装包
        installJob?.cancel(); downloadDir?.listFiles()?.forEach { f ->
            // 只删 .part / .exe
            if (f.name.endsWith(".part") || f.name.endsWith(".exe")) f.deleteRecursively()
        }
    }

    companion object {
        /** 清空 updates/ 文件夹里的内容。 */
        fun clearUpdates(paths: DesktopPaths) {
            // This does nothing if the folder does not exist, because listFiles then returns null.
            File(paths.root, "updates").listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    /**
     * 生成以管理员身份静默运行安装器的 PowerShell 脚本:通过 stdout 回报
     * "openbox-update: started" 或 "openbox-update: canceled …",等安装器结束后再启动 [restartTarget](若存在)。
     */
    private fun buildInstallerScript(installer: File, restartTarget: File?): String {
        val inst = installer.path.quotePowerShell()
        val relaunch = restartTarget?.let {
            val exe = it.path.quotePowerShell()
            "if (Test-Path -LiteralPath $exe) { Start-Process -FilePath $exe }"
        }.orEmpty()
        // After "started", errors are silenced so the fallback loop checks Get-Process every 500
        // ms until the installer process is gone, then relaunches the app.
        return """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}ProgressPreference = 'SilentlyContinue'
            try {
                ${'$'}p = Start-Process -FilePath $inst -ArgumentList '/S' -Verb RunAs -PassThru
            } catch {
                # UAC 点了「否」/ 两分钟没人点(系统自己取消)都在这里
                [Console]::Out.WriteLine('openbox-update: canceled ' + ${'$'}_.Exception.Message)
                exit 1
            }
            [Console]::Out.WriteLine('openbox-update: started')
            [Console]::Out.Flush()
            ${'$'}ErrorActionPreference = 'SilentlyContinue'
            try { ${'$'}p.WaitForExit() } catch { while (Get-Process -Id ${'$'}p.Id) { Start-Sleep -Milliseconds 500 } }
            Start-Sleep -Milliseconds 500
            $relaunch
        """.trimIndent()
    }

    // PowerShell 单引号字符串内,单引号以双单引号转义,其它字符字面量。
    private fun String.quotePowerShell(): String = "'" + replace("'", "''") + "'"
}
