/*
 * Plain JSON reading and writing for the stand-ins, which stand in for outside programs and hosts
 * and use the JDK and the Kotlin standard library alone: objects become Map<String, Any?> (in
 * document order), arrays List<Any?>, numbers Long (whole) or Double, and true/false/null stay
 * what they are.
 */
package stubs

/** Parses [text] as one JSON value; throws IllegalArgumentException on malformed input. */
fun parseJson(text: String): Any? {
    val reader = JsonReader(text)
    val value = reader.value()
    reader.skipSpace()
    require(reader.pos == text.length) { "trailing text at ${reader.pos}" }
    return value
}

/** Writes [value] (maps, lists, arrays, strings, numbers, booleans, null) as compact JSON. */
fun toJson(value: Any?): String = StringBuilder().also { writeJson(it, value) }.toString()

private fun writeJson(out: StringBuilder, value: Any?) {
    when (value) {
        null -> out.append("null")
        is String -> writeString(out, value)
        is Boolean -> out.append(value)
        is Double -> out.append(if (value.isFinite()) value.toString() else "null")
        is Float -> writeJson(out, value.toDouble())
        is Number -> out.append(value.toLong())
        is Map<*, *> -> {
            out.append('{')
            value.entries.forEachIndexed { i, (k, v) ->
                if (i > 0) out.append(',')
                writeString(out, k.toString())
                out.append(':')
                writeJson(out, v)
            }
            out.append('}')
        }
        is Iterable<*> -> {
            out.append('[')
            value.forEachIndexed { i, v ->
                if (i > 0) out.append(',')
                writeJson(out, v)
            }
            out.append(']')
        }
        is Array<*> -> writeJson(out, value.asList())
        else -> writeString(out, value.toString())
    }
}

private fun writeString(out: StringBuilder, s: String) {
    out.append('"')
    for (c in s) {
        when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
    }
    out.append('"')
}

private class JsonReader(private val s: String) {
    var pos = 0

    fun skipSpace() {
        while (pos < s.length && s[pos].isWhitespace()) pos++
    }

    fun value(): Any? {
        skipSpace()
        require(pos < s.length) { "unexpected end" }
        return when (val c = s[pos]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c.isDigit()) num() else throw IllegalArgumentException("unexpected '$c' at $pos")
        }
    }

    private fun word(w: String, v: Any?): Any? {
        require(s.startsWith(w, pos)) { "bad literal at $pos" }
        pos += w.length
        return v
    }

    private fun expect(c: Char) {
        skipSpace()
        require(pos < s.length && s[pos] == c) { "expected '$c' at $pos" }
        pos++
    }

    private fun obj(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        expect('{')
        skipSpace()
        if (s.getOrNull(pos) == '}') { pos++; return map }
        while (true) {
            skipSpace()
            val key = str()
            expect(':')
            map[key] = value()
            skipSpace()
            if (s.getOrNull(pos) == ',') { pos++; continue }
            expect('}')
            return map
        }
    }

    private fun arr(): List<Any?> {
        val list = ArrayList<Any?>()
        expect('[')
        skipSpace()
        if (s.getOrNull(pos) == ']') { pos++; return list }
        while (true) {
            list += value()
            skipSpace()
            if (s.getOrNull(pos) == ',') { pos++; continue }
            expect(']')
            return list
        }
    }

    private fun str(): String {
        require(s.getOrNull(pos) == '"') { "expected string at $pos" }
        pos++
        val out = StringBuilder()
        while (true) {
            require(pos < s.length) { "unterminated string" }
            val c = s[pos++]
            when (c) {
                '"' -> return out.toString()
                '\\' -> {
                    val e = s[pos++]
                    when (e) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'u' -> { out.append(s.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                        else -> out.append(e)
                    }
                }
                else -> out.append(c)
            }
        }
    }

    private fun num(): Number {
        val start = pos
        while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
        val text = s.substring(start, pos)
        return text.toLongOrNull() ?: text.toDoubleOrNull() ?: throw IllegalArgumentException("bad number '$text'")
    }
}
