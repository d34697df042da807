/*
 * The test bed of the UI tests: the helper daemon stand-in on a Unix socket in a temporary folder,
 * and the importer over a DesktopPlatform in that folder, as the program's start builds them.
 */
package com.norletor.app.desktop.ui

import com.norletor.app.desktop.DesktopPlatform
import com.norletor.app.shared.platform.PlatformHost
import com.norletor.app.shared.sync.ConfigImporter
import com.norletor.app.shared.tunnel.TunnelStatus
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.norletor.app.shared.ui.components.LocalOverlayState
import com.norletor.app.shared.ui.components.OverlayHost
import com.norletor.app.shared.ui.components.StatusItemsState
import com.norletor.app.shared.ui.theme.WfTheme
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import stubs.helper.Helper
import stubs.servers.RouterPanel
import stubs.servers.serve

/** A helper stand-in serving on `dir/helper.sock`, and the importer the screens are given. */
class StandIns(
    val dir: File,
    private val routerData: File = File("../stubs/data/router"),
    host: (DesktopPlatform) -> PlatformHost = { it },
) : AutoCloseable {
    val helper = Helper(File(dir, "helper").apply { mkdirs() }, null)
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        .bind(UnixDomainSocketAddress.of(File(dir, "helper.sock").toPath()))
    init {
        System.setProperty("openbox.helper.socket", File(dir, "helper.sock").path)
        thread(isDaemon = true) {
            while (server.isOpen) {
                val channel = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { helper.serve(channel) }
            }
        }
    }
    val platform = DesktopPlatform(File(dir, "app"))
    val importer = ConfigImporter(host(platform))

    /** The router panel stand-in on a free loopback port, with the sample router and PIN AB12. */
    var panel = RouterPanel(routerData, "AB12", 3600)
    private var panelServer = serve(0, panel::handle).also { panel.port = it.address.port }

    /** Replaces the panel by a fresh one on the same port, which knows no pairing. */
    fun restartPanel() {
        val port = panel.port
        panelServer.stop(0)
        panel = RouterPanel(routerData, "AB12", 3600).also { it.port = port }
        panelServer = serve(port, panel::handle)
    }

    /** Imports the panel's router with its PIN, as the pasted import link and the pair sheet do. */
    suspend fun importRouter() = coroutineScope {
        val import = async { importer.importFromText(panel.importLink(panel.newNonce())) }
        waitFor { importer.importStatus.value }
        importer.completePairing("AB12")
        import.await()
    }

    /** Imports the router and starts the tunnel, waiting until it runs. */
    suspend fun startTunnel(): TunnelStatus.Running {
        importRouter()
        importer.toggleConnection()
        return waitFor { platform.tunnelConfig.state.value.status as? TunnelStatus.Running }
    }

    override fun close() {
        platform.tunnelConfig.stop()
        // The stop runs on the tunnel's own queue: it still needs the helper, and it logs into [dir].
        runBlocking { waitFor { platform.tunnelConfig.state.value.status.takeIf { it == TunnelStatus.Stopped } } }
        helper.stopKernel()
        server.close()
        panelServer.stop(0)
    }
}

/** Polls [get] every 50 ms until it gives a value, for at most [ms] milliseconds. */
suspend fun <T : Any> waitFor(ms: Long = 20_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (true) {
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        kotlinx.coroutines.delay(50)
    }
}

/** A loopback web server answering every request with 200, for the route probes. */
fun webServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".encodeToByteArray()) } }
    start()
}

/** The sample router's data in [dir], its bundle listing one test site at [url]. */
fun routerWithSite(dir: File, url: String): File = File(dir, "router").also { copy ->
    File("../stubs/data/router").copyRecursively(copy)
    val bundle = File(copy, "bundle.json")
    bundle.writeText(bundle.readText().replaceFirst("\"view\": {", "\"view\": {\"testSites\": [{\"id\": \"local\", \"name\": \"Local\", \"url\": \"$url\", \"iconSvg\": \"<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 1 1'><rect width='1' height='1'/></svg>\"}],"))
}

/** The sample router's data in [dir], its nodes moved from ports 20001… to [ports]. */
fun routerOnPorts(dir: File, ports: List<Int>): File = File(dir, "router").also { copy ->
    File("../stubs/data/router").copyRecursively(copy)
    for (name in listOf("bundle.json", "regions.json")) File(copy, name).apply {
        writeText(ports.indices.fold(readText()) { text, i -> text.replace(Regex("\\b${20001 + i}\\b"), "${ports[i]}") })
    }
}

/** Shows [content] as the app's shell holds a screen: with the overlay host the sheets and menus draw in. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showScreen(content: @Composable () -> Unit) {
    val overlays = StatusItemsState()
    setContent {
        WfTheme {
            CompositionLocalProvider(LocalOverlayState provides overlays) {
                Box { content(); OverlayHost(overlays) }
            }
        }
    }
}
