/*
 * Derives every on-disk location the desktop app uses from one root directory, and picks that
 * root, the install layout, the core binary and the helper socket from the running OS. The OS
 * flags are computed once when the companion object is initialized. Every per-platform choice
 * checks Windows, then Linux, and treats everything else as macOS. The install root is found by
 * walking up from the Compose resources directory. The helper directory and the Windows core
 * binary path build on that install root in turn. System properties, when set, override the core
 * binary and the socket.
 */
package com.norletor.app.desktop

import java.io.File

/**
 * On-disk locations of the desktop app, all beneath [root]. [getForCurrentUser] picks the per-platform root.
 */
class DesktopPaths(val root: File) {

    val appDir: File = File(root, "app")
    val tunnelDir: File = File(root, "tunnel")
    /**
     * work sits inside tunnel, so rulesetsDir and flipDir both live under root/tunnel/work; e.g.
     * root /x gives /x/tunnel/work/rulesets and /x/tunnel/work/flip.
     */
    val workDir: File = File(tunnelDir, "work")
    val rulesetsDir: File = File(workDir, "rulesets")
    val flipDir: File = File(workDir, "flip")
    @JvmField
    val requestFile: File = File(tunnelDir, "request.json")

    companion object {
        // The OS checks are evaluated once from the `os.name` system property.
        private val windows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")
        private val linux: Boolean = (System.getProperty("os.name") ?: "").startsWith("Linux")
        // Any os.name that starts with neither Windows nor Linux lands here, so every other
        // platform takes the macOS branches below.
        private val mac: Boolean = !windows && !linux

        // These getters return the cached flags, so os.name is never read again after
        // initialization.
        fun getIsWindows(): Boolean = windows
        fun getIsLinux(): Boolean = linux
        fun getIsMac(): Boolean = mac

        /**
         * The per-user data root: `%LOCALAPPDATA%\Open-Box` on Windows, `$XDG_DATA_HOME/open-box-desktop`
         * (falling back to `~/.local/share` when unset or not absolute) on Linux, and
         * `~/Library/Application Support/Open-Box` on macOS.
         */
        fun getForCurrentUser(): DesktopPaths {
            val root = when {
                getIsWindows() -> {
                    // Only a missing LOCALAPPDATA falls back to user.home\AppData\Local.
                    val lad = System.getenv("LOCALAPPDATA")
                        ?: File(System.getProperty("user.home"), "AppData\\Local").path
                    File(lad, "Open-Box")
                }
                getIsLinux() -> {
                    // takeIf drops a relative XDG_DATA_HOME: "data/x" yields null and so the
                    // ~/.local/share fallback, while "/srv/d" gives /srv/d/open-box-desktop.
                    val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.startsWith("/") }
                        ?: File(System.getProperty("user.home"), ".local/share").path
                    File(xdg, "open-box-desktop")
                }
                else -> File(System.getProperty("user.home"), "Library/Application Support/Open-Box")
            }
            return DesktopPaths(root)
        }

        /** The `compose.application.resources.dir` directory, or null when the property is unset or not a directory. */
        val resourcesDir: File? get() = System.getProperty("compose.application.resources.dir")?.let { File(it).takeIf(File::isDirectory) }

        /**
         * The installed-app root, derived from [resourcesDir]:
         *  - Windows: its 2nd parent, if it contains `Open-Box.exe`
         *  - Linux:   its 3rd parent, if it contains `bin/openbox-core`
         *  - macOS:   its 3rd parent, if it is a `.app` bundle
         * `null` when [resourcesDir] is null or the layout does not match.
         */
        val installRoot: File? get() = resourcesDir?.let {
            when {
                // Windows steps up two levels from the resources dir, e.g.
                // C:\P\Open-Box\app\resources becomes C:\P\Open-Box, accepted only when
                // Open-Box.exe is a file there.
                getIsWindows() -> it.parentFile?.parentFile
                    ?.takeIf { root -> File(root, "Open-Box.exe").isFile }
                // Linux steps up three levels, e.g. /opt/x/lib/app/resources becomes /opt/x,
                // accepted only when bin/openbox-core is a file under it.
                getIsLinux() -> it.parentFile?.parentFile?.parentFile
                    ?.takeIf { root -> File(root, "bin/openbox-core").isFile }
                else -> it.parentFile?.parentFile?.parentFile
                    ?.takeIf { bundle -> bundle.name.endsWith(".app") }
            }
        }

        /**
         * Every location is accepted on Windows and Linux; on macOS [file] must sit directly in
         * `/Applications` or `~/Applications`.
         */
        fun isValidInstallDir(file: File): Boolean {
            // Windows and Linux skip the check, so only macOS restricts where the app may live.
            if (getIsWindows() || getIsLinux()) return true
            val allowedParents = setOf("/Applications", File(System.getProperty("user.home"), "Applications").path)
            // The parent's path string must equal one entry exactly, so /Applications/Foo.app
            // passes but /Applications/Sub/Foo.app does not; a file with no parent gives null,
            // which is never in the set.
            return file.parentFile?.path in allowedParents
        }

        /** `Contents/Resources/helper` under [installRoot] when it contains `install-helper.sh`, else null. */
        val helperDir: File? get() = installRoot?.let { File(it, "Contents/Resources/helper").takeIf { d -> File(d, "install-helper.sh").isFile } }

        /** The `openbox-core` binary. `-Dopenbox.core=…` wins; else the per-platform default location. */
        val coreBinary: File get() = System.getProperty("openbox.core")?.let(::File)
            ?: when {
                // Without an install root, the Windows binary is looked up relative to the working
                // directory.
                getIsWindows() -> File(installRoot ?: File("."), "openbox-core.exe")
                getIsLinux() -> File("/opt/open-box-desktop/bin/openbox-core")
                else -> File("/Library/PrivilegedHelperTools/com.norletor.helper/openbox-core")
            }

        /** Helper socket path. `-Dopenbox.helper.socket=…` wins; else a named pipe on Windows and a Unix socket on Linux and macOS. */
        val helperSocket: String get() = System.getProperty("openbox.helper.socket")
            ?: when {
                // The escaped Kotlin literal yields the named-pipe path \\.\pipe\openbox-helper.
                getIsWindows() -> "\\\\.\\pipe\\openbox-helper"
                getIsLinux() -> "/run/open-box-desktop/helper.sock"
                else -> "/var/run/openbox-helper.sock"
            }
    }
}
