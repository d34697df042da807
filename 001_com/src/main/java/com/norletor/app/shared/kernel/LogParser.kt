/*
 * Parses the tail of a log text into LogEntry values, newest first. parseTail keeps at most the
 * last maxLines lines and matches each against linePattern. It splits a source tag off the message
 * only when tagPattern accepts the text before the first ": ". Lines that fail the pattern are
 * appended to the previous entry's message.
 */
package com.norletor.app.shared.kernel

object LogParser {
    // Optional zone offset, date and time, a level, an optional bracketed id and tag, then the rest of the line.
    private val linePattern = Regex(
        "^(?:[+-]\\d{4} )?(?:\\d{4}-\\d{2}-\\d{2} )?(?:(\\d{2}:\\d{2}:\\d{2}) )?" +
            "(TRACE|DEBUG|INFO|WARN|ERROR|FATAL|PANIC) (?:\\[(\\d+) ([^\\]]*)] )?(.*)$",
    )
    // Slash-separated source prefix with an optional bracketed suffix.
    private val tagPattern = Regex("^[A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)*(?:\\[.*])?$")

    fun parseTail(text: String, maxLines: Int = 300): List<LogEntry> {
        val lines = text.lines()
        val entries = mutableListOf<LogEntry>()
        // With 1000 lines and maxLines 300, the loop starts at index 700; shorter text starts at
        // 0.
        for (index in (lines.size - maxLines).coerceAtLeast(0) until lines.size) {
            val line = lines[index].trimEnd()
            if (line.isBlank()) continue
            val match = linePattern.matchEntire(line)
            if (match == null) {
                // Lines that don't match continue the previous entry's message.
                val previous = entries.lastOrNull()
                if (previous != null) {
                    entries[entries.lastIndex] = previous.copy(message = "${previous.message}\n$line")
                } else {
                    entries += LogEntry(index, "", "", "", "", "", line)
                }
                continue
            }
            val (time, level, connId, connElapsed, rest) = match.destructured
            val colon = rest.indexOf(": ")
            // The colon > 0 test and the tag check keep ordinary phrases out: "dns: ok" gives
            // source dns, but "open conn: ok" keeps the whole rest as the message.
            val source = if (colon > 0 && tagPattern.matches(rest.substring(0, colon))) rest.substring(0, colon) else ""
            val message = if (source.isEmpty()) rest else rest.substring(colon + 2)
            entries += LogEntry(index, time, level, connId, connElapsed, source, message)
        }
        // Newest entries first.
        return entries.reversed()
    }
}
