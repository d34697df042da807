/*
 * Starts the four host stand-ins of this package (router panel, subscription server, release
 * feed, IP lookup) in one process from a sample data folder, on their default ports.
 */
package stubs.servers

import stubs.argValue

/** hosts --data <stubs/data> [--pin 1234] [--ip 203.0.113.7] [--country NL] */
fun main(args: Array<String>) {
    val data = argValue(args, "--data")
    startRouterPanel(arrayOf("--data", "$data/router", "--pin", argValue(args, "--pin", "1234")))
    startSubscriptionServer(arrayOf("--data", "$data/subscriptions"))
    startReleaseFeed(arrayOf("--data", "$data/releases"))
    startIpLookup(arrayOf("--ip", argValue(args, "--ip", "203.0.113.7"), "--country", argValue(args, "--country", "NL")))
}
