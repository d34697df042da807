/*
 * Talks to the helper process by writing one newline-terminated JSON request and reading one JSON
 * reply line, which must carry "ok": true. On Linux the channel is a Unix domain socket, and on
 * Windows it is the same path opened with RandomAccessFile. Each command goes through send, which
 * opens a fresh channel, runs the blocking exchange on Dispatchers.IO under a timeout and closes
 * the channel afterwards. attach instead keeps its channel open as a lease, and a daemon thread
 * watches that channel until either side closes it.
 */
package com.norletor.app.desktop

import com.norletor.app.shared.model.JsonCodec
import java.io.BufferedReader
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 客户端: 只跟 openbox-helper 通信 */
class HelperClient(private val socketPath: String = DesktopPaths.helperSocket) {

    /**
     * A missing, non-numeric or non-positive property falls back to 90, so "120" gives 120000 ms
     * and "-5" gives 90000 ms.
     */
    private companion object {
        /** 可用系统属性 openbox.helperStartTimeout(秒) 覆盖,默认 90 秒 */
        @JvmField
        val startTimeoutMs: Long = (System.getProperty("openbox.helperStartTimeout")?.toLongOrNull()
            ?.takeIf { it > 0 } ?: 90) * 1000
    }

    /** 与 helper 通信失败; detail 为 helper 附带的日志 */
    class HelperException(
        message: String,
        val detail: String? = null,
        val isFatal: Boolean = false  // helper 没运行等,需要重装
    ) : Exception(message)

    /**
     * These return the whole reply object, including "ok", after a 10 s limit.
     */
    suspend fun hello(): JsonObject = send(buildCommand("hello"), 10_000)
    suspend fun status(): JsonObject = send(buildCommand("status"), 10_000)

    /**
     * The config is nested as a JSON object rather than a string, and the call uses the
     * configurable start timeout.
     */
    suspend fun start(config: JsonObject): JsonObject = send(buildJsonObject {
        put("cmd", "start")
        put("config", config)
    }, startTimeoutMs)

    suspend fun stop(): JsonObject = send(buildCommand("stop"), 30_000)

    suspend fun readLogs(): String {
        val resp = send(buildCommand("logs"), 10_000)
        // A missing or JSON-null "log" field yields an empty string.
        return resp["log"]?.jsonPrimitive?.contentOrNull ?: ""
    }

    suspend fun networkDns(): List<String> {
        val resp = send(buildCommand("network-dns"), 10_000)
        // Null entries are dropped, and a missing "dns" field gives an empty list.
        return resp["dns"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    }

    suspend fun getWifiInfo(): Pair<String, String?> {
        val resp = send(buildCommand("wifi"), 10_000)
        // "none" is used when the field is absent, while ssid stays null in that case.
        val wifi = resp["wifi"]?.jsonPrimitive?.contentOrNull ?: "none"
        val ssid = resp["ssid"]?.jsonPrimitive?.contentOrNull
        return wifi to ssid
    }

    /** helper 端的文件清单(文件名 → helper 返回的字符串值) */
    suspend fun listFiles(): Map<String, String> {
        val resp = send(buildCommand("files"), 30_000)
        val obj = resp["files"]?.jsonObject ?: return emptyMap()
        // JsonNull values become the text "null" here, because content is used rather than
        // contentOrNull.
        return obj.mapValues { it.value.jsonPrimitive.content }
    }

    /** 让 helper 重测一次 handshake,返回耗时毫秒(缺失时为 0)。*/
    suspend fun handshake(link: String, dns: String): Int {
        val resp = send(buildJsonObject {
            put("cmd", "handshake")
            put("link", link)
            put("dns", dns)
        }, 20_000)
        // A missing or non-integer "ms" field gives 0.
        return resp["ms"]?.jsonPrimitive?.intOrNull ?: 0
    }

    /** 把文件交给 helper 写入(数据以 Base64 传输)。*/
    suspend fun writeFile(name: String, data: ByteArray) {
        send(buildJsonObject {
            put("cmd", "write-file")
            put("name", name)
            // The whole file travels inside one JSON line, and Base64 grows it by about 4/3.
            put("data", Base64.getEncoder().encodeToString(data))
        }, 60_000)
    }

    /** 把更新文件交给 helper 安装(数据以 Base64 传输)。*/
    suspend fun installUpdate(name: String, data: ByteArray) {
        send(buildJsonObject {
            put("cmd", "install-update")
            put("name", name)
            put("data", Base64.getEncoder().encodeToString(data))
        }, 180_000)
    }

    /** 让 helper 清理不在 keep 列表中的文件。*/
    suspend fun pruneFiles(keep: Collection<String>) {
        send(buildJsonObject {
            put("cmd", "prune-files")
            // An empty keep collection is sent as an empty array.
            put("keep", JsonArray(keep.map { JsonPrimitive(it) }))
        }, 30_000)
    }

    /** 打开流模式租约：发一次 attach 拿到 ok 后把 channel 留住不关。
     *  失败抛 HelperException（helper 没运行 / 忙）。 */
    @Throws(IOException::class)
    fun attach(): HelperLease {
        val channel = openChannel()
        // There is no timeout here, unlike send. If exchange fails for any reason, the channel is
        // closed before rethrowing so it is not leaked. On success, ownership of the channel
        // passes to the lease.
        try {
            exchange(channel, buildCommand("attach"))
        } catch (e: Exception) {
            channel.close()
            throw e
        }
        return HelperLease(channel)
    }

    class HelperLease internal constructor(private val channel: ByteChannel) : Closeable {
        @Volatile
        var isAlive: Boolean = true
            private set

        init {
            // The thread is a daemon so it does not keep the JVM alive. A read returns -1 when the
            // helper closes the connection, and it throws when close() is called from another
            // thread.
            thread(name = "openbox-helper-lease", isDaemon = true) {
                try {
                    val buf = ByteBuffer.allocate(64)
                    // read 阻塞直到 channel 关闭 → 返回 -1；读到的字节忽略
                    while (channel.read(buf) >= 0) buf.clear()
                } catch (e: Throwable) {
                    // channel 出错或被关闭
                } finally {
                    // This runs on both end-of-stream and error, so isAlive ends up false either
                    // way.
                    isAlive = false
                }
            }
        }

        override fun close() {
            // isAlive is cleared first, and closing the channel then unblocks the reader thread.
            // Errors from close are swallowed.
            isAlive = false
            runCatching { channel.close() }
        }
    }

    suspend fun send(request: JsonObject, timeoutMs: Long): JsonObject {
        return try {
            withTimeout(timeoutMs) {
                // On timeout, withTimeout cancels the block and runInterruptible interrupts the
                // blocked read. The caller sees the same message either way, for example "10 秒"
                // when timeoutMs is 10_000.
                runInterruptible(Dispatchers.IO) {
                    openChannel().use { channel -> exchange(channel, request) }
                }
            }
        } catch (e: TimeoutCancellationException) {
            throw HelperException("Open-Box 后台服务没有回应(等了 ${timeoutMs / 1000} 秒)")
        } catch (e: ClosedByInterruptException) {
            // A real cancellation of the caller is rethrown as CancellationException here. Only
            // interrupts caused by the timeout are mapped to HelperException.
            currentCoroutineContext().ensureActive()   // 真取消向上传播
            throw HelperException("Open-Box 后台服务没有回应(等了 ${timeoutMs / 1000} 秒)")
        }
    }

    /** 打开到 helper 的双工通道：Linux 走 Unix Socket，Windows 走文件句柄封装 */
    private fun openChannel(): ByteChannel {
        if (DesktopPaths.getIsWindows()) return openFileChannel()
        val channel = try {
            SocketChannel.open(StandardProtocolFamily.UNIX).also {
                it.connect(UnixDomainSocketAddress.of(socketPath))
            }
        } catch (e: IOException) {
            // socket 文件还在 ⇒ helper 可能尚未就绪 → 可重试
            if (Files.exists(Path.of(socketPath))) {
                throw HelperException("Open-Box 后台服务还没准备好,请稍后再试", isFatal = false)
            }
            throw HelperException("Open-Box 后台服务没有运行,请重新安装 Open-Box", isFatal = true)
        }
        return channel
    }

    /** Windows：用 RandomAccessFile 打开（busy 时每 100ms 退避重试，最多 50 次）*/
    private fun openFileChannel(): ByteChannel {
        // 50 tries with 100 ms sleeps come to about 5 s. Only a FileNotFoundException whose
        // message contains "busy" is retried, and any other one is fatal.
        repeat(50) { // ≤5s
            try {
                return RandomAccessFile(socketPath, "rw").channel
            } catch (e: FileNotFoundException) {
                if (e.message?.contains("busy", ignoreCase = true) == true) {
                    Thread.sleep(100)
                } else {
                    throw HelperException("Open-Box 后台服务没有运行,请重新安装 Open-Box", isFatal = true)
                }
            }
        }
        // Reached only after all 50 tries reported busy.
        throw HelperException("Open-Box 后台服务还没准备好,请稍后再试", isFatal = false)
    }

    private fun exchange(channel: ByteChannel, request: JsonObject): JsonObject {
        // The stream is not closed, because closing it would also close the channel that the lease
        // or send still owns.
        val out: OutputStream = Channels.newOutputStream(channel)
        // The newline is the message boundary that the single readLine below depends on.
        out.write((request.toString() + "\n").encodeToByteArray())
        out.flush()

        // Only the first line is read. null means the helper closed the connection before
        // replying.
        val line = BufferedReader(InputStreamReader(Channels.newInputStream(channel), Charsets.UTF_8))
            .readLine()
            ?: throw HelperException("Open-Box 后台服务断开了连接")

        val resp = JsonCodec.json().parseToJsonElement(line).jsonObject
        // "ok" must be the boolean true. If it is missing, false or not a boolean, the reply is
        // handled as an error, with "error" as the message and "log" as detail.
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = resp["error"]?.jsonPrimitive?.contentOrNull ?: "Open-Box 后台服务出错"
            val log = resp["log"]?.jsonPrimitive?.contentOrNull
            throw HelperException(err, log)
        }
        return resp
    }

    /**
     * Produces a request of the form {"cmd": cmd} with no other fields.
     */
    private fun buildCommand(cmd: String): JsonObject = buildJsonObject {
        put("cmd", cmd)
    }
}
