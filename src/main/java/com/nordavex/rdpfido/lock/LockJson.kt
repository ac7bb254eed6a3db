package com.nordavex.rdpfido.lock

/**
 * The small JSON reader and writer behind the lock file and the WebAuthn client data. It
 * knows objects, strings, integers (read as Long), booleans and null; anything else, a
 * repeated key or trailing text makes the whole input malformed.
 */
object LockJson {
    private const val MAX_DEPTH = 32

    /** The top-level object, or null when [text] is not one well-formed JSON object. */
    fun parseObject(text: String): Map<String, Any?>? = try {
        val p = Parser(text)
        p.skipSpace()
        val obj = p.obj(0)
        p.skipSpace()
        if (p.pos != text.length) null else obj
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Writes [map] compactly, keys in the map's order; values may be strings, numbers,
     *  booleans, null and nested maps. */
    fun write(map: Map<String, Any?>): String = StringBuilder().also { writeValue(it, map) }.toString()

    private fun writeValue(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> writeString(sb, v)
            is Boolean, is Int, is Long, is Short, is Byte -> sb.append(v.toString())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, value) in v) {
                    if (!first) sb.append(',')
                    first = false
                    writeString(sb, k.toString())
                    sb.append(':')
                    writeValue(sb, value)
                }
                sb.append('}')
            }
            else -> throw IllegalArgumentException("LockJson cannot write ${v::class.java.simpleName}")
        }
    }

    private fun writeString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }

    /** Reads one value at a time; every fault throws IllegalArgumentException. */
    private class Parser(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        private fun expect(c: Char) {
            require(pos < s.length && s[pos] == c)
            pos++
        }

        fun obj(depth: Int): Map<String, Any?> {
            require(depth < MAX_DEPTH)
            expect('{')
            val out = LinkedHashMap<String, Any?>()
            skipSpace()
            if (pos < s.length && s[pos] == '}') {
                pos++
                return out
            }
            while (true) {
                skipSpace()
                val key = string()
                require(!out.containsKey(key))
                skipSpace()
                expect(':')
                skipSpace()
                out[key] = value(depth)
                skipSpace()
                require(pos < s.length)
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return out
                    else -> throw IllegalArgumentException()
                }
            }
        }

        private fun value(depth: Int): Any? {
            require(pos < s.length)
            return when (s[pos]) {
                '{' -> obj(depth + 1)
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> integer()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, pos))
            pos += w.length
            return v
        }

        private fun integer(): Long {
            val start = pos
            if (pos < s.length && s[pos] == '-') pos++
            while (pos < s.length && s[pos] in '0'..'9') pos++
            val digits = s.substring(start, pos)
            // JSON allows no leading zeros; fractions and exponents are not read here.
            require(!digits.removePrefix("-").let { it.length > 1 && it[0] == '0' })
            return requireNotNull(digits.toLongOrNull())
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(pos < s.length)
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        require(pos < s.length)
                        when (val e = s[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                val hex = s.substring(pos, minOf(pos + 4, s.length))
                                require(hex.length == 4 && hex.all { it in "0123456789abcdefABCDEF" })
                                sb.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw IllegalArgumentException()
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException()
                    else -> sb.append(c)
                }
            }
        }
    }
}
