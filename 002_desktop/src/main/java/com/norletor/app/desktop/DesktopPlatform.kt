/*
 * Builds the desktop PlatformHost by choosing per-OS services for autostart, Wi-Fi and updates, and
 * wiring the shared HelperClient, EngineRunner and RulesetCache into the tunnel manager and the
 * other services. Property initializers run top to bottom, so each object is built only from those
 * declared above it, and the init block runs last. Two inline services use the ruleset directory:
 * one turns a named ruleset into JSON text through the engine runner, the other builds and caches
 * a routing config and asks the engine to predict a route. Every component logs through appendLog
 * into one size-capped file.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import com.norletor.app.shared.platform.DnsResolver
import com.norletor.app.shared.platform.ExemptionStore
import com.norletor.app.shared.platform.FilePicker
import com.norletor.app.shared.platform.ImageProvider
import com.norletor.app.shared.platform.KeyValueStore
import com.norletor.app.shared.platform.LogSource
import com.norletor.app.shared.platform.PermissionChecker
import com.norletor.app.shared.platform.PermissionChecker2
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.platform.PlatformRequests
import com.norletor.app.shared.platform.PreferenceStore
import com.norletor.app.shared.platform.RecordStore
import com.norletor.app.shared.platform.RouterCommandClient
import com.norletor.app.shared.platform.SettingsStore
import com.norletor.app.shared.platform.StatusProvider
import com.norletor.app.shared.platform.Translator
import com.norletor.app.shared.tunnel.TunnelController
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
class DesktopPlatform(dir: File? = null) : PlatformHost {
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
            dialog.dispose()
            using(if (file != null && file.isFile) file.readText() else null)
        }
    }private val appDirs: DesktopPaths = if (dir != null) {
        DesktopPaths(dir)
    } else {
        DesktopPaths.getForCurrentUser()
    }
    private val logFile = File(appDirs.tunnelDir, "app.log")
    internal val helperClient = HelperClient()
    internal val engineRunner = EngineRunner()
    private val rulesetStore: RulesetCache = RulesetCache(
        appDirs,
        DesktopPaths.resourcesDir?.let { File(it, "rulesets") },
    )
    private val directAnswerCache = DirectAnswerCache(appDirs.tunnelDir)
    val keyValueStore: KeyValueStore = FileStore(appDirs.appDir)
    override fun getRouter(): KeyValueStore = keyValueStore
    /**
     * Only Windows has a monitor object, and elsewhere Wi-Fi data comes from the WifiStatus or
     * MacWifi helpers, chosen again at each use below.
     */
    private val wifiMonitor: WifiStatusProvider? =
        if (DesktopPaths.getIsWindows()) WifiStatusProvider(helperClient) else null

    /**
     * Any OS that is neither Windows nor Linux is reported as macos.
     */
    override fun osName(): String = if (DesktopPaths.getIsWindows()) "windows"
    else if (DesktopPaths.getIsLinux()) "linux" else "macos"
    override fun getVersion(): String = System.getProperty("openbox.version") ?: "0.1.0"

    private val engineQuery: (String) -> String = { id -> engineRunner.queryEngine(id) }
    override fun getTextFormatter(): (String) -> String = engineQuery
    override fun getPreferences(): PreferenceStore = rulesetStore
    val helperInstaller: HelperInstaller = HelperInstaller(helperClient) { appendLog(it) }

    /**
     * The SSID source is the Windows monitor when present, otherwise WifiStatus on Linux and
     * MacWifi elsewhere.
     */
    private val tunnelManager = TunnelManager(
        appDirs, rulesetStore, helperClient,
        engineRunner, helperInstaller, engineQuery,
        { appendLog(it) },
        wifiMonitor?.let { it::connectedSsid }
            ?: if (DesktopPaths.getIsLinux()) WifiStatus::currentSsid else MacWifi::ssid,
    )

    override fun getTunnelConfig(): TunnelController = tunnelManager

    private val macService: LoginItemManager2? =
        if (DesktopPaths.getIsMac()) LoginItemManager2(keyValueStore) { appendLog(it) }
        else null
    internal val windowsService: WindowsLoginItem? =
        if (DesktopPaths.getIsWindows()) WindowsLoginItem(keyValueStore) { appendLog(it) }
        else null
    private val linuxService: LoginItemManager? =
        if (DesktopPaths.getIsLinux()) LoginItemManager(keyValueStore) { appendLog(it) }
        else null
    /**
     * Each OS creates only one of the three login-item services, and the first non-null one is
     * used.
     */
    override fun getStatusProvider(): StatusProvider = windowsService ?: linuxService ?: macService!!
    override fun getLogSource(): LogSource? = null

    /**
     * Each call opens the dialog from pickRulesetFile and passes its text, or null, to the given
     * callback.
     */
    override fun getFilePicker(): FilePicker = FilePicker { pickRulesetFile(it) }
    override fun getBackendHost(): PermissionChecker2 = wifiMonitor?.platform
        ?: if (DesktopPaths.getIsLinux()) WifiStatus.probe else MacWifi.support
    private val updater: PlatformRequests = if (DesktopPaths.getIsWindows()) {
        UpdateInstaller(appDirs) { appendLog(it) }
    } else if (DesktopPaths.getIsLinux()) {
        DesktopUpdater(appDirs, helperClient) { appendLog(it) }
    } else AppUpdater(appDirs) { appendLog(it) }
    override fun getRequests(): PlatformRequests = updater

    override fun getRecords(): RecordStore = NetworkCheckerImpl(this)
    override fun getUpdater(): Translator = object : Translator {
        override suspend fun localize(name: String): String = withContext(Dispatchers.IO) {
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
                engineRunner.decompile(source, output)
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
    override fun getDnsResolver(): DnsResolver = object : DnsResolver {
        override suspend fun resolve(request: String): String = withContext(Dispatchers.IO) {
            val root = JsonCodec.json().parseToJsonElement(request).jsonObject
            val lookup = root["request"]?.jsonObject ?: throw IllegalArgumentException("查询里没有 request")

            val servers = directAnswerCache.recentKeys()
            // Sorted so the builder gets rulesets in a stable order.
            val enabled = rulesetStore.getKeys().sorted()
            // The key joins the lookup JSON, the recent server keys and the enabled rulesets with
            // NULs, which JSON text never holds unescaped, so the parts cannot blur; any change to
            // any of them forces a rebuild.
            val key = lookup.toString() + "\u0000" + servers.joinToString(",") +
                "\u0000" + enabled.joinToString(",")
            val cached = ruleCache?.takeIf { it.name == key } ?: run {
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
                val installed = built.query(engineRunner)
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
            engineRunner.predictRoute(JsonObject(buildMap {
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
    override fun getPermissions(): PermissionChecker = UninstallerImpl(this)
    override fun getSettingsStore(): SettingsStore? = PlatformHost.Defaults.getSettingsStore(this)
    override fun getProxyRules(): ExemptionStore? = PlatformHost.Defaults.getProxyRules(this)
    override fun getImageProvider(): ImageProvider? = PlatformHost.Defaults.getImageProvider(this)
    override fun getRouterClient(): RouterCommandClient? = PlatformHost.Defaults.getRouterClient(this)

    /**
     * Runs after all property initializers, so every service exists; the thread is a daemon, so it
     * never keeps the JVM alive.
     */
    init {
        thread(name = "helper-setup", isDaemon = true) {
            // The steps run in order: refresh helper state, re-apply login items, query Wi-Fi,
            // then clear updates on Windows and Linux only.
            helperInstaller.refreshState()
            stopServices()
            wifiMonitor?.queryWifiState()
            if (DesktopPaths.getIsWindows() || DesktopPaths.getIsLinux()) {
                UpdateInstaller.clearUpdates(appDirs)
            }
        }
    }

    /**
     * Blocks the caller until helperClient.readLogs returns, and any exception yields null.
     */
    override fun logText(): String? = runCatching {
        runBlocking { helperClient.readLogs() }
    }.getOrNull()

    /**
     * Only the service for the current OS is non-null, so just that one re-applies its autostart
     * entry.
     */
    fun stopServices() {
        macService?.syncLoginItem()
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
