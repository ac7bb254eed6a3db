// Stand-in for the machine's FIDO gate (the real one cannot be had here): the gate's own tiny JSON
// reader and writer, written apart from the app's org.json so that a client slip shows.
package stubs.gate

/** Objects become LinkedHashMap<String, Any?>, arrays List<Any?>, numbers Long or Double. */
object MiniJson {

    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        require(p.i == text.length) { "json: trailing text at ${p.i}" }
        return v
    }

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean, is Int, is Long -> sb.append(v.toString())
            is Number -> sb.append(v.toDouble().toString())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) sb.append(',')
                    quote(sb, k.toString()); sb.append(':'); put(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); put(sb, x) }
                sb.append(']')
            }
            else -> throw IllegalArgumentException("json: cannot write ${v.javaClass}")
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> sb.append('\\').append(c)
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Parser(val s: String) {
        var i = 0
        private var depth = 0

        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        private fun expect(c: Char) {
            require(i < s.length && s[i] == c) { "json: '$c' expected at $i" }
            i++
        }

        fun value(): Any? {
            ws()
            require(i < s.length) { "json: unexpected end" }
            return when (s[i]) {
                '{' -> nested { obj() }
                '[' -> nested { arr() }
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> num()
            }
        }

        private fun <T> nested(f: () -> T): T {
            require(++depth <= 32) { "json: nested too deep" }
            return f().also { depth-- }
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            expect('{'); ws()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                val k = str()
                require(k !in m) { "json: duplicate key $k" }
                ws(); expect(':')
                m[k] = value()
                ws()
                if (i < s.length && s[i] == ',') { i++; continue }
                expect('}'); return m
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            expect('['); ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value()); ws()
                if (i < s.length && s[i] == ',') { i++; continue }
                expect(']'); return l
            }
        }

        private fun str(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "json: unterminated string" }
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c < ' ' -> throw IllegalArgumentException("json: control character in string")
                    c != '\\' -> sb.append(c)
                    else -> {
                        require(i < s.length) { "json: bad escape" }
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                require(i + 4 <= s.length) { "json: bad \\u escape" }
                                sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                            }
                            else -> throw IllegalArgumentException("json: bad escape \\$e")
                        }
                    }
                }
            }
        }

        private fun lit(word: String, v: Any?): Any? {
            require(s.startsWith(word, i)) { "json: bad literal at $i" }
            i += word.length
            return v
        }

        private fun num(): Any {
            val start = i
            while (i < s.length && s[i] in "+-0123456789.eE") i++
            val t = s.substring(start, i)
            require(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(t)) { "json: bad number '$t' at $start" }
            return t.toLongOrNull() ?: t.toDouble()
        }
    }
}
