/*
 * Shared bits of the HTTP stand-ins in this package (router panel, subscription server, release
 * feed, IP lookup), which stand in for outside hosts on loopback: starting a JDK HttpServer on
 * 127.0.0.1, answering an exchange, and reading the JSON data files.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors
import stubs.toJson

/** Starts a server on 127.0.0.1:[port] (0 picks a free port) whose [handler] answers every path. */
fun serve(port: Int, handler: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            try {
                handler(it)
            } catch (e: Exception) {
                // An answer may already be under way; then the connection is just closed.
                runCatching { it.reply(500, "${e.message}\n".toByteArray(), "text/plain") }
            }
        }
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    return server
}

/** Sends [status] with [body] of [type] and the extra [headers]. */
fun HttpExchange.reply(status: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.set("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.set(k, v) }
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

fun HttpExchange.replyJson(status: Int, value: Any?) =
    reply(status, toJson(value).toByteArray(), "application/json")

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The value as a JSON object, or an empty one. */
@Suppress("UNCHECKED_CAST")
fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

/** The value as a JSON array, or an empty one. */
fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()
