/*
 * Stands in for the IP lookup host that router/IpLookup.kt asks (pointed here with
 * -Dopenbox.ipLookup=<base URL>): GET /cdn-cgi/trace answers the trace lines with the address
 * given on the command line, and GET /api/ipv2/lookup/<ip> answers that address's country (given
 * on the command line) or an error for any other address. GET /generate_204 answers 204, for the
 * test URLs of the sample data (a connectivity check on this machine).
 */
package stubs.servers

import stubs.argValue

/** The host the trace names in its h= line, the one this stands in for (IpLookup looks for it). */
private const val TRACE_HOST = "ip.net.coffee"

/** ip-lookup --ip <public address> --country <two letters> [--port 18083] */
fun startIpLookup(args: Array<String>) {
    val ip = argValue(args, "--ip")
    val country = argValue(args, "--country").uppercase()
    val server = serve(argValue(args, "--port", "18083").toInt()) { ex ->
        val path = ex.requestURI.path
        when {
            path == "/cdn-cgi/trace" -> {
                val trace = "fl=stub\nh=$TRACE_HOST\nip=$ip\nts=${System.currentTimeMillis() / 1000}\nloc=$country\n"
                ex.reply(200, trace.toByteArray(), "text/plain")
            }
            path.startsWith("/api/ipv2/lookup/") -> {
                val asked = path.removePrefix("/api/ipv2/lookup/")
                ex.replyJson(200, if (asked == ip) mapOf("ip" to ip, "countryCode" to country, "is_bogon" to false)
                    else mapOf("ip" to asked, "error" to "unknown address"))
            }
            path == "/generate_204" -> ex.reply(204, ByteArray(0), "text/plain")
            else -> ex.reply(404, "not found\n".toByteArray(), "text/plain")
        }
    }
    println("ip lookup: -Dopenbox.ipLookup=http://127.0.0.1:${server.address.port} ($ip → $country)")
}

fun main(args: Array<String>) = startIpLookup(args)
