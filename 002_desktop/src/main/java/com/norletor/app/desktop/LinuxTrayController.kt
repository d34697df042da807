/*
 * Runs the tray helper as a child process and bridges it to TrayCallbacks over newline-delimited
 * JSON. start checks the helper path and launches it. launchProcess sends the icon and tooltip,
 * replays lastMenu, and starts a daemon thread that reads event lines and hands them to the Swing
 * thread. When the helper's output ends without stop having been called, that thread relaunches
 * the helper after two seconds, replacing process and stdinWriter. stop must set stopping before
 * the process ends so the reader does not restart it.
 */
package com.norletor.app.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Writer
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * Drives the native tray helper (`open-box-tray`) and speaks its line protocol: one JSON object
 * per line on stdout from the helper (`{"event":"open"|"toggle"|"quit"}`), one per line on stdin
 * to it (`{"open":…,"toggle":…,"toggleEnabled":…,"quit":…}` for the menu,
 * `{"icon"?:base64,"tooltip":…}` for the icon).
 */
class LinuxTrayController(private val callbacks: TrayCallbacks) {

    /**
     * These fields are volatile because the reader thread replaces them on relaunch while other
     * threads read them.
     */
    @Volatile private var process: Process? = null
    @Volatile private var stdinWriter: Writer? = null
    @Volatile private var stopping: Boolean = false
    @Volatile private var lastMenu: JsonObject? = null

    fun start(): Boolean {
        // The system property "openbox.tray" overrides the default helper path.
        val helper = File(System.getProperty("openbox.tray") ?: "/opt/open-box-desktop/bin/open-box-tray")
        if (!helper.canExecute()) return false
        // Returns false when the helper is not executable or the first launch throws. Failures of
        // later relaunches are not reported.
        return runCatching { launchProcess(helper) }.isSuccess
    }

    private fun launchProcess(helper: File) {
        // stdout is the event stream; the helper's stderr is discarded.
        val p = ProcessBuilder(helper.path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process = p
        stdinWriter = p.outputStream.bufferedWriter()
        val icon = loadIconBase64()
        sendMessage(buildJsonObject {
            if (icon != null) put("icon", icon)
            put("tooltip", "Open-Box")
        })
        // Resend the last menu so a (re)started helper gets it too.
        lastMenu?.let { sendMessage(it) }
        thread(name = "linux-tray", isDaemon = true) {
            runCatching {
                // forEachLine ends when the helper closes stdout or exits. Read errors are
                // swallowed by the surrounding runCatching, and the restart check then runs.
                p.inputStream.bufferedReader().forEachLine { line ->
                    val event = runCatching {
                        // A line that is not a JSON object, or has no "event", yields null. It is
                        // still posted, and handleEvent ignores it.
                        json.parseToJsonElement(line).jsonObject["event"]?.jsonPrimitive?.content
                    }.getOrNull()
                    // Callbacks run on the Swing event dispatch thread.
                    SwingUtilities.invokeLater { handleEvent(event) }
                }
            }
            if (!stopping) {
                // The helper exited without stop(): wait briefly, then start it again.
                Thread.sleep(2_000)
                // A relaunch that throws ends this thread silently, and no further restart
                // happens.
                if (!stopping) runCatching { launchProcess(helper) }
            }
        }
    }

    /** Sends the full menu state and remembers it for a restarted helper. */
    fun updateMenu(open: String, toggle: String, toggleEnabled: Boolean, quit: String) {
        val menu = buildJsonObject {
            put("open", open)
            put("toggle", toggle)
            put("toggleEnabled", toggleEnabled)
            put("quit", quit)
        }
        // Cached before sending, so a relaunch replays this menu even if the write to the current
        // helper fails.
        lastMenu = menu
        sendMessage(menu)
    }

    fun stop() {
        // Set first so the reader thread, whose stream ends once the process is destroyed, skips
        // the restart.
        stopping = true
        runCatching { stdinWriter?.close() }
        process?.destroy()
    }

    @Synchronized
    private fun sendMessage(message: JsonObject) {
        runCatching {
            stdinWriter?.let {
                it.write(message.toString())
                it.write("\n")
                it.flush()
            }
        }
    }

    private fun loadIconBase64(): String? = runCatching {
        // A missing resource makes the !! throw. That is caught, giving null, so the helper then
        // gets only the tooltip.
        val original = StatusItem::class.java.getResourceAsStream("/windows-icon.png")!!
            .use { ImageIO.read(it) }
        // Scaled down to 64x64 before encoding.
        val small = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val g = small.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // The source is drawn to fill all 64x64 pixels, so a non-square image is stretched.
        g.drawImage(original, 0, 0, 64, 64, null)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(small, "png", out)
        Base64.getEncoder().encodeToString(out.toByteArray())
    }.getOrNull()

    private fun handleEvent(event: String?) {
        // Null or unrecognised event names fall through without any callback.
        when (event) {
            "toggle" -> callbacks.onToggle()
            "open" -> callbacks.onOpen()
            "quit" -> callbacks.onQuit()
        }
    }

    interface TrayCallbacks {
        fun onOpen()
        fun onToggle()
        fun onQuit()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
