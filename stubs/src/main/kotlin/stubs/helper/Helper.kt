/*
 * Stands in for the privileged helper daemon `openbox-helper` (launcher stubs/bin/openbox-helper
 * --socket <path> --dir <workdir> [--ssid-file <file>]), run as a normal user: a Unix domain socket
 * server taking one JSON request line and giving one JSON reply line per connection. It keeps the
 * kernel's files in the work folder, runs the kernel stand-in for `start`, and holds `attach`
 * connections open as leases whose close stops the kernel.
 */
package stubs.helper

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.concurrent.thread
import stubs.argValue
import stubs.engine.connectMs
import stubs.engine.obj
import stubs.engine.parseLink
import stubs.engine.str
import stubs.engine.strings
import stubs.parseJson
import stubs.toJson

fun main(args: Array<String>) {
    val socket = Path.of(argValue(args, "--socket"))
    val dir = File(argValue(args, "--dir")).absoluteFile.apply { mkdirs() }
    val helper = Helper(dir, argValue(args, "--ssid-file", "").takeIf(String::isNotEmpty)?.let(::File))
    Files.deleteIfExists(socket)
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
    Runtime.getRuntime().addShutdownHook(Thread { helper.stopKernel(); Files.deleteIfExists(socket) })
    helper.log("helper listening on $socket, work dir $dir")
    while (true) {
        val channel = server.accept()
        thread(isDaemon = true) { helper.serve(channel) }
    }
}

class Helper(private val dir: File, private val ssidFile: File?) {
    private val logText = StringBuffer()
    @Volatile private var kernel: Kernel? = null
    private val stamp = DateTimeFormatter.ofPattern("xx yyyy-MM-dd HH:mm:ss")

    /** Appends one kernel-style log line ("+0000 2024-01-01 12:00:00 INFO helper: …") and echoes it. */
    fun log(message: String) {
        val line = "${OffsetDateTime.now().format(stamp)} INFO helper: $message"
        logText.append(line).append('\n')
        println(line)
    }

    @Synchronized fun stopKernel() { kernel?.stop(); kernel = null }

    fun serve(channel: SocketChannel): Unit = channel.use {
        val reader = BufferedReader(InputStreamReader(Channels.newInputStream(channel), Charsets.UTF_8))
        val line = reader.readLine() ?: return
        val req = runCatching { parseJson(line).obj() }.getOrDefault(emptyMap())
        val reply = try {
            mapOf("ok" to true) + handle(req["cmd"].str(), req)
        } catch (e: Exception) {
            log("${req["cmd"].str()} failed: ${e.message ?: e}")
            mapOf("ok" to false, "error" to (e.message ?: e.toString()), "log" to logText.toString().takeLast(4_000))
        }
        val out = Channels.newOutputStream(channel)
        out.write((toJson(reply) + "\n").encodeToByteArray()); out.flush()
        if (req["cmd"] == "attach" && reply["ok"] == true) {
            // The lease lasts until the client closes its end.
            runCatching { while (reader.read() >= 0) continue }
            log("lease closed")
            stopKernel()
        }
    }

    private fun handle(cmd: String, req: Map<String, Any?>): Map<String, Any?> = when (cmd) {
        "hello" -> mapOf("kernel" to "stub", "version" to "1", "dir" to dir.path)
        "status" -> if (kernel?.alive == true) mapOf("status" to "running") else mapOf("status" to "stopped")
        "start" -> synchronized(this) {
            stopKernel()
            val k = Kernel(req["config"].obj(), dir, ::log)
            kernel = k
            mapOf("kernel" to "stub", "skipped" to k.skipped(), "pid" to ProcessHandle.current().pid())
        }
        "stop" -> { stopKernel(); emptyMap() }
        "logs" -> mapOf("log" to logText.toString())
        "network-dns" -> mapOf("dns" to File("/etc/resolv.conf").takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 2 && it[0] == "nameserver" }.map { it[1] })
        "wifi" -> ssidFile?.takeIf { it.isFile }?.readText()?.trim()?.takeIf(String::isNotEmpty)
            ?.let { mapOf("wifi" to "connected", "ssid" to it) } ?: mapOf("wifi" to "none")
        "files" -> mapOf("files" to workFiles().associate { rel(it) to sha256(it.readBytes()) })
        "handshake" -> {
            val server = parseLink(req["link"].str()) ?: throw IllegalArgumentException("no host:port in the link")
            mapOf("ms" to (connectMs(server.host, server.port, 10_000) ?: -1L))
        }
        "write-file" -> {
            val bytes = Base64.getDecoder().decode(req["data"].str())
            inside(req["name"].str()).apply { parentFile.mkdirs() }.writeBytes(bytes)
            log("wrote ${req["name"].str()} (${bytes.size} bytes)"); emptyMap()
        }
        "install-update" -> {
            val bytes = Base64.getDecoder().decode(req["data"].str())
            val file = inside("updates/" + File(req["name"].str()).name).apply { parentFile.mkdirs() }
            file.writeBytes(bytes)
            log("install-update ${file.name}: ${bytes.size} bytes, sha256 ${sha256(bytes)} stored in ${file.parent}"); emptyMap()
        }
        "prune-files" -> {
            val keep = req["keep"].strings().toSet()
            val gone = workFiles().filter { rel(it) !in keep }.onEach { it.delete() }
            log("pruned ${gone.size} files"); emptyMap()
        }
        "attach" -> { log("lease attached"); emptyMap() }
        "uninstall" -> { stopKernel(); log("uninstall requested"); emptyMap() }
        else -> throw IllegalArgumentException("unknown command: $cmd")
    }

    /** Files of the work folder, updates excluded. */
    private fun workFiles() = dir.walkTopDown().filter { it.isFile && !rel(it).startsWith("updates/") }.toList()

    private fun rel(f: File) = f.relativeTo(dir).invariantSeparatorsPath

    private fun inside(name: String): File {
        val f = File(dir, name).normalize()
        require(name.isNotEmpty() && f.startsWith(dir) && f != dir) { "bad file name: $name" }
        return f
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
