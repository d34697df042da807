/*
 * Stands in for a subscription provider's server: every file in a folder is a subscription body,
 * served at GET /<file name> with a `subscription-userinfo` header computed from the file (upload
 * = its size, download = 1000 × size, total = 1,000,000 × size, expire = its mtime + 30 days, in
 * epoch seconds).
 */
package stubs.servers

import java.io.File
import stubs.argValue

/** subscription-server --data <folder> [--port 18081] */
fun startSubscriptionServer(args: Array<String>) {
    val dir = File(argValue(args, "--data"))
    val server = serve(argValue(args, "--port", "18081").toInt()) { ex ->
        val name = ex.requestURI.path.removePrefix("/")
        val file = File(dir, name).takeIf { '/' !in name && name.isNotEmpty() && it.isFile }
            ?: return@serve ex.reply(404, "no such subscription\n".toByteArray(), "text/plain")
        val size = file.length()
        val expire = file.lastModified() / 1000 + 30 * 86_400
        val userinfo = "upload=$size; download=${size * 1000}; total=${size * 1_000_000}; expire=$expire"
        ex.reply(200, file.readBytes(), "text/plain; charset=utf-8", mapOf("subscription-userinfo" to userinfo))
    }
    val base = "http://127.0.0.1:${server.address.port}"
    dir.listFiles().orEmpty().filter { it.isFile }.forEach { println("subscription: $base/${it.name}") }
}

fun main(args: Array<String>) = startSubscriptionServer(args)
