/*
 * Builds the desktop Platform by choosing per-OS services for autostart, Wi-Fi and updates, and
 * wiring the shared HelperClient, EngineRunner and RulesetCache into the tunnel manager and the
 * other services. Property initializers run top to bottom, so each object is built only from those
 * declared above it, and the init block runs last. Two inline services use the ruleset directory:
 * one turns a named ruleset into JSON text through the engine runner, the other builds and caches
 * a routing config and asks the engine to predict a route. Every component logs through appendLog
 * into one size-capped file.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.AutostartService
import com.norletor.app.shared.platform.ConfigRunner
import com.norletor.app.shared.platform.ConnectivityProvider
import com.norletor.app.shared.platform.HelperSource
import com.norletor.app.shared.platform.LogSink
import com.norletor.app.shared.platform.NetworkChecker
import com.norletor.app.shared.platform.PendingState
import com.norletor.app.shared.platform.Platform
import com.norletor.app.shared.platform.PlatformHook
import com.norletor.app.shared.platform.RulesetStore
import com.norletor.app.shared.platform.ScriptRunner
import com.norletor.app.shared.platform.Uninstaller
import com.norletor.app.shared.tunnel.TunnelApi
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * A non-null dir replaces the per-user app directories, and null uses the current user's
 * locations.
 */
class DesktopPlatform(dir: File? = null) : Platform {
    private companion object {
        @JvmField
        val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /**
         * Allows 1 to 120 letters, digits and . _ ! @ -, so a name can never contain a path
         * separator before it is joined into a file path.
         */
        val NAME_PATTERN = Regex("^[A-Za-z0-9._!@-]{1,120}$")
        /**
         * A modal FileDialog blocks until it closes, and the callback gets the file's text, or
         * null when the dialog is cancelled or the pick is not a regular file.
         */
        private fun pickRulesetFile(using: (String?) -> Unit) {
            val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD)
            dialog.isVisible = true
            val file = dialog.file?.let { File(dialog.directory, it) }
            using(if (file != null && file.isFile) file.readText() else null)
        }
    }private val appDirs: DesktopPaths = if (dir != null) {
        DesktopPaths(dir)
    } else {
        DesktopPaths.forCurrentUser()
    }
    private val logFile = File(appDirs.tunnelDir, "app.log")
    internal val stateStore = HelperClient()
    internal val pathMapper = EngineRunner()
    private val rulesetStore: RulesetCache = RulesetCache(
        appDirs,
        DesktopPaths.getResourcesDir()?.let { File(it, "rulesets") },
    )
    private val helperInstaller = DirectAnswerCache(appDirs.tunnelDir)
    override val helperProvider: HelperSource = FileStore(appDirs.appDir)
    /**
     * Only Windows has a monitor object, and elsewhere Wi-Fi data comes from the WifiStatus or
     * MacWifi helpers, chosen again at each use below.
     */
    private val wifiMonitor: WifiStatusProvider? =
        if (DesktopPaths.isWindows()) WifiStatusProvider(stateStore) else null

    /**
     * Any OS that is neither Windows nor Linux is reported as macos.
     */
    override val osName: String = if (DesktopPaths.isWindows()) "windows"
    else if (DesktopPaths.isLinux()) "linux" else "macos"
    override val version: String = System.getProperty("openbox.version") ?: "0.1.0"

    override val pathResolver: (String) -> String = { id -> pathMapper.queryEngine(id) }
    override val shareHandler: RulesetStore = rulesetStore
    val notifier: HelperInstaller = HelperInstaller(stateStore) { appendLog(it) }

    /**
     * The SSID source is the Windows monitor when present, otherwise WifiStatus on Linux and
     * MacWifi elsewhere.
     */
    private val tunnelManager = TunnelManager(
        appDirs, rulesetStore, stateStore,
        pathMapper, notifier, pathResolver,
        { appendLog(it) },
        wifiMonitor?.let { it::connectedSsid }
            ?: if (DesktopPaths.isLinux()) WifiStatus::currentSsid else MacWifi::ssid,
    )

    override val tunnelController: TunnelApi = tunnelManager

    private val dnsService: LoginItemManager2? =
        if (DesktopPaths.isMac()) LoginItemManager2(helperProvider) { appendLog(it) }
        else null
    internal val windowsService: WindowsLoginItem? =
        if (DesktopPaths.isWindows()) WindowsLoginItem(helperProvider) { appendLog(it) }
        else null
    private val linuxService: LoginItemManager? =
        if (DesktopPaths.isLinux()) LoginItemManager(helperProvider) { appendLog(it) }
        else null
    /**
     * Each OS creates only one of the three login-item services, and the first non-null one is
     * used.
     */
    override val activeService: AutostartService = windowsService ?: linuxService ?: dnsService!!
    override val currentState: PendingState? = null

    /**
     * Each call opens the dialog from pickRulesetFile and passes its text, or null, to the given
     * callback.
     */
    override val logger: LogSink = LogSink { pickRulesetFile(it) }
    override val wifiSupport: ConnectivityProvider = wifiMonitor?.platform
        ?: if (DesktopPaths.isLinux()) WifiStatus.probe else MacWifi.support
    override val updater: PlatformHook = if (DesktopPaths.isWindows()) {
        UpdateInstaller(appDirs) { appendLog(it) }
    } else if (DesktopPaths.isLinux()) {
        DesktopUpdater(appDirs, stateStore) { appendLog(it) }
    } else AppUpdater(appDirs) { appendLog(it) }

    override val networkChecker: NetworkChecker = NetworkCheckerImpl(this)
    override val scriptRunner: ScriptRunner = object : ScriptRunner {
        override suspend fun decompile(name: String): String = withContext(Dispatchers.IO) {
            require(name.matches(NAME_PATTERN)) { "规则集名不对:$name" }
            // A bundled ruleset comes first, and a downloaded name.srs in rulesetsDir is used only
            // when listUnknown reports that name; any other name fails.
            val source = rulesetStore.bundledFile(name)?.takeIf { it.isFile }
                ?: File(appDirs.rulesetsDir, "$name.srs")
                    .takeIf { it.isFile && name in rulesetStore.listUnknown() }
                ?: error("没有规则集 $name")
            // The engine writes into a temp file, and the finally block deletes it whether or not
            // the call succeeds.
            val output = File.createTempFile("decompile-", ".json")
            try {
                pathMapper.decompile(source, output)
                output.readText()
            } finally {
                output.delete()
            }
        }
    }

    private class CachedRuleset(
        val name: String,
        val content: String,
        val flags: Map<String, Boolean>,
        val ruleFiles: Map<String, String>,
    )
    @Volatile private var ruleCache: CachedRuleset? = null
    override val configRunner: ConfigRunner = object : ConfigRunner {
        override suspend fun buildConfig(request: String): String = withContext(Dispatchers.IO) {
            val root = JsonCodec.json().parseToJsonElement(request).jsonObject
            val lookup = root["request"]?.jsonObject ?: throw IllegalArgumentException("查询里没有 request")

            val servers = helperInstaller.recentKeys()
            // The key joins the lookup JSON and the recent server keys with a NUL, which JSON text
            // never holds unescaped, so the two parts cannot blur; any change to either forces a
            // rebuild.
            val key = lookup.toString() + "\u0000" + servers.joinToString(",")
            val cached = ruleCache?.takeIf { it.name == key } ?: run {
                // Sorted so the builder gets rulesets in a stable order.
                val enabled = rulesetStore.listAll().sorted()
                val built = RoutingConfigBuilder.buildConfig(
                    lookup,
                    enabled,
                    appDirs.rulesetsDir.absolutePath,
                    9,
                    10,
                    "predict",
                    servers,
                )
                // Installs happen in two rounds: first the geoip sets the builder names, then,
                // after the engine resolves the config, every rule set named in the resolved JSON.
                rulesetStore.installRulesets(built.geoipSets)
                val installed = built.resolve(pathMapper)
                rulesetStore.installRulesets(
                    RoutingConfigBuilder.ruleSetNames(
                        JsonCodec.json().parseToJsonElement(installed).jsonObject
                    )
                )
                CachedRuleset(
                    key,
                    installed,
                    built.flags,
                    built.ruleFiles,
                ).also { ruleCache = it }
            }

            // Each ruleFiles value is kept as JSON text and must parse here, or the call throws.
            pathMapper.predictRoute(JsonObject(buildMap {
                put("config", JsonCodec.json().parseToJsonElement(cached.content))
                put("baseDir", JsonPrimitive(appDirs.workDir.absolutePath))
                put(
                    "flags",
                    JsonObject(cached.flags.mapValues { entry -> JsonPrimitive(entry.value) }),
                )
                put(
                    "ruleFiles",
                    JsonObject(cached.ruleFiles.mapValues { entry ->
                        JsonCodec.json().parseToJsonElement(entry.value)
                    }),
                )
                // A missing target becomes "" and a missing port becomes 0, while addresses is
                // sent only when the caller gave it.
                put("target", root["target"] ?: JsonPrimitive(""))
                put("port", root["port"] ?: JsonPrimitive(0))
                root["addresses"]?.let { put("addresses", it) }
            }).toString())
        }
    }
    override val uninstaller: Uninstaller = UninstallerImpl(this)

    /**
     * Runs after all property initializers, so every service exists; the thread is a daemon, so it
     * never keeps the JVM alive.
     */
    init {
        thread(name = "helper-setup", isDaemon = true) {
            // The steps run in order: refresh helper state, re-apply login items, query Wi-Fi,
            // then clear updates on Windows and Linux only.
            notifier.refreshState()
            stopServices()
            wifiMonitor?.queryWifiState()
            if (DesktopPaths.isWindows() || DesktopPaths.isLinux()) {
                UpdateInstaller.clearUpdates(appDirs)
            }
        }
    }

    /**
     * Blocks the caller until stateStore.readLogs returns, and any exception yields null.
     */
    override fun currentWifiName(): String? = runCatching {
        runBlocking { stateStore.readLogs() }
    }.getOrNull()

    /**
     * Only the service for the current OS is non-null, so just that one re-applies its autostart
     * entry.
     */
    fun stopServices() {
        dnsService?.syncLoginItem()
        windowsService?.applyLoginItem()
        linuxService?.applyDesktopEntry()
    }

    fun release() {
        tunnelManager.shutdown()
    }

    /**
     * Synchronized so lines from concurrent callers neither interleave nor race the size check.
     */
    @Synchronized
    internal fun appendLog(line: String) {
        try {
            logFile.parentFile?.mkdirs()
            // After the file passes 1,000,000 bytes it is emptied first; a 1,000,050-byte file is
            // reset and then holds only the new line.
            if (logFile.length() > 1_000_000) logFile.writeText("")
            logFile.appendText(
                "${LocalDateTime.now().format(TIMESTAMP_FORMAT)} $line\n"
            )
        } catch (_: Throwable) {
            // 写日志失败时忽略
        }
    }

}
