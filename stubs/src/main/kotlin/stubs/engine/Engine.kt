/*
 * Stands in for the engine executable `openbox-core` (launcher stubs/bin/openbox-core), run as
 * `openbox-core openbox <sub> …`: engine, share-config, full-config, predict-route read JSON on
 * stdin and print JSON; decompile turns an `SRS`+JSON rule-set file into its JSON; probe-latency
 * and handshake print the milliseconds of a TCP connect to the link's server (-1 on failure).
 * Errors go to stderr as one line with exit code 1.
 */
package stubs.engine

import java.io.File
import kotlin.system.exitProcess
import stubs.parseJson
import stubs.toJson

fun main(args: Array<String>) {
    val sub = args.getOrNull(1)
    try {
        require(args.firstOrNull() == "openbox") { "usage: openbox-core openbox <subcommand> …" }
        val out = when (sub) {
            "engine" -> engine(System.`in`.readBytes().decodeToString())
            "share-config" -> toJson(shareConfig(stdinObject()))
            "full-config" -> toJson(fullConfig(stdinObject()))
            "predict-route" -> toJson(predictRoute(stdinObject()))
            "decompile" -> {
                val text = ruleSetText(File(args[2]))
                parseJson(text)
                File(args[3]).writeText(text)
                ""
            }
            "probe-latency" -> probe(args[2], args.getOrNull(5)?.toIntOrNull() ?: 5_000)
            "handshake" -> probe(args[2], 10_000)
            else -> throw IllegalArgumentException("unknown subcommand: $sub")
        }
        print(out)
        System.out.flush()
    } catch (e: Exception) {
        System.err.println("openbox $sub: ${e.message ?: e}")
        exitProcess(1)
    }
}

private fun stdinObject(): Map<String, Any?> =
    (parseJson(System.`in`.readBytes().decodeToString()) as? Map<*, *>)?.obj() ?: throw IllegalArgumentException("stdin is not a JSON object")

/** One envelope in, one reply out; bad input or an unknown method gives {"nativeError":…}. */
fun engine(envelope: String): String = try {
    val env = parseJson(envelope).obj()
    toJson(engineMethod(env["method"].str(), env["input"].obj()))
} catch (e: Exception) {
    toJson(mapOf("nativeError" to (e.message ?: e.toString())))
}

private fun probe(link: String, timeoutMs: Int): String {
    val server = parseLink(link) ?: return "-1"
    return (connectMs(server.host, server.port, timeoutMs) ?: -1L).toString()
}
