/*
 * Stands in for the Linux tray helper `open-box-tray` (launcher stubs/bin/open-box-tray): reads the
 * icon/tooltip and menu JSON lines on stdin and writes the last menu line to $OPENBOX_TRAY_MENU
 * (default /tmp/open-box-tray.menu); each word `open`, `toggle` or `quit` appended to
 * $OPENBOX_TRAY_CONTROL (default /tmp/open-box-tray.control) is emitted as {"event":"<word>"} on
 * stdout, so a run can click the tray. Exits when stdin closes.
 */
package stubs.tray

import java.io.File
import stubs.engine.obj
import stubs.followAppended
import stubs.parseJson
import stubs.toJson

fun main() {
    val menu = File(System.getenv("OPENBOX_TRAY_MENU") ?: "/tmp/open-box-tray.menu")
    val control = File(System.getenv("OPENBOX_TRAY_CONTROL") ?: "/tmp/open-box-tray.control")
    // Only words appended after start count.
    followAppended(control) { added ->
        added.split(Regex("\\s+")).filter { it in setOf("open", "toggle", "quit") }.forEach {
            println(toJson(mapOf("event" to it)))
            System.out.flush()
        }
    }
    System.`in`.bufferedReader().forEachLine { line ->
        if ("open" in runCatching { parseJson(line) }.getOrNull().obj()) menu.writeText(line + "\n")
    }
}
