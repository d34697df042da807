/*
 * Shared bits of the stand-ins in this module (each stand-in has its own `main` and a launcher
 * script in stubs/bin): reading a required argument, and following what is appended to a control file.
 */
package stubs

import java.io.File
import kotlin.concurrent.thread

/** The value after [flag] in [args], or [default] when the flag is absent. */
fun argValue(args: Array<String>, flag: String, default: String? = null): String =
    args.indexOf(flag).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
        ?: default ?: error("missing $flag")

/** Calls [onText] on a daemon thread with each piece of text appended to [file] after this call (checked every 200 ms). */
fun followAppended(file: File, onText: (String) -> Unit) = thread(isDaemon = true) {
    var offset = file.length()
    while (true) {
        Thread.sleep(200)
        val length = file.length()
        if (length < offset) offset = 0
        if (length == offset) continue
        val added = file.readBytes().copyOfRange(offset.toInt(), length.toInt()).decodeToString()
        offset = length
        onText(added)
    }
}
