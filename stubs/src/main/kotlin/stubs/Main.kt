/*
 * Launcher of the stand-ins that replace the outside programs and servers this project talks to
 * (engine executable, helper daemon, tray helper, router panel, subscription server, release feed,
 * IP lookup). The first argument names the stand-in; the rest go to it.
 */
package stubs

fun main(args: Array<String>) {
    val name = args.firstOrNull() ?: error("usage: stubs <stand-in> [args…]")
    error("unknown stand-in: $name")
}
