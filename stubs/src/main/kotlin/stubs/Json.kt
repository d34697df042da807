/*
 * Stands in for a JSON library in the stand-ins (JDK and Kotlin stdlib only): a small
 * recursive-descent parser to Map/List/String/Number/Boolean/null and a compact printer.
 */
package stubs

/**
 * Parses [text] into LinkedHashMap (objects), ArrayList (arrays), String, Long (integers) or Double
 * (other numbers), Boolean and null; throws IllegalArgumentException on malformed input.
 */
fun parseJson(text: String): Any? {
    val p = JsonReader(text)
    val value = p.value()
    p.skipSpace()
    require(p.pos == text.length) { "json: trailing text at ${p.pos}" }
    return value
}

/** Compact JSON text of [value]: maps, iterables, arrays, strings, numbers, booleans and null. */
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
                writeString(out, k.toString()); out.append(':'); writeJson(out, v)
            }
            out.append('}')
        }
        is Iterable<*> -> {
            out.append('[')
            value.forEachIndexed { i, v -> if (i > 0) out.append(','); writeJson(out, v) }
            out.append(']')
        }
        is Array<*> -> writeJson(out, value.asList())
        else -> writeString(out, value.toString())
    }
}

private fun writeString(out: StringBuilder, s: String) {
    out.append('"')
    for (c in s) when {
        c == '"' -> out.append("\\\"")
        c == '\\' -> out.append("\\\\")
        c == '\n' -> out.append("\\n")
        c == '\r' -> out.append("\\r")
        c == '\t' -> out.append("\\t")
        c < ' ' -> out.append("\\u%04x".format(c.code))
        else -> out.append(c)
    }
    out.append('"')
}

private class JsonReader(val s: String) {
    var pos = 0

    /**
     * Accepts any character Kotlin counts as whitespace, Unicode spaces included, where the JSON
     * standard allows only space, tab, line feed and carriage return.
     */
    fun skipSpace() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

    fun fail(what: String): Nothing = throw IllegalArgumentException("json: $what at $pos")

    fun value(): Any? {
        skipSpace()
        if (pos >= s.length) fail("unexpected end")
        return when (val c = s[pos]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c.isDigit()) num() else fail("unexpected '$c'")
        }
    }

    fun word(w: String, v: Any?): Any? {
        if (!s.startsWith(w, pos)) fail("bad literal")
        pos += w.length
        return v
    }

    fun obj(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        pos++
        skipSpace()
        if (pos < s.length && s[pos] == '}') { pos++; return out }
        while (true) {
            skipSpace()
            if (pos >= s.length || s[pos] != '"') fail("expected key")
            val key = str()
            skipSpace()
            if (pos >= s.length || s[pos] != ':') fail("expected ':'")
            pos++
            out[key] = value()
            skipSpace()
            when (s.getOrNull(pos++)) { ',' -> continue; '}' -> return out; else -> fail("expected ',' or '}'") }
        }
    }

    fun arr(): List<Any?> {
        val out = ArrayList<Any?>()
        pos++
        skipSpace()
        if (pos < s.length && s[pos] == ']') { pos++; return out }
        while (true) {
            out.add(value())
            skipSpace()
            when (s.getOrNull(pos++)) { ',' -> continue; ']' -> return out; else -> fail("expected ',' or ']'") }
        }
    }

    fun str(): String {
        val out = StringBuilder()
        pos++
        while (true) {
            if (pos >= s.length) fail("unterminated string")
            val c = s[pos++]
            when {
                c == '"' -> return out.toString()
                // Raw control characters such as a tab are kept as they are, while the JSON
                // standard requires them escaped inside strings.
                c != '\\' -> out.append(c)
                else -> when (val e = s.getOrNull(pos++)) {
                    '"', '\\', '/' -> out.append(e)
                    'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                    'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                    'u' -> {
                        val hex = s.substring(pos, minOf(pos + 4, s.length)).toIntOrNull(16) ?: fail("bad \\u escape")
                        out.append(hex.toChar()); pos += 4
                    }
                    else -> fail("bad escape")
                }
            }
        }
    }

    fun num(): Number {
        val start = pos
        if (s[pos] == '-') pos++
        while (pos < s.length && (s[pos].isDigit() || s[pos] in ".eE+-")) pos++
        val t = s.substring(start, pos)
        return t.toLongOrNull() ?: t.toDoubleOrNull() ?: fail("bad number '$t'")
    }
}
