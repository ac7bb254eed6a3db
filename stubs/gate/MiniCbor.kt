// Stand-in for the machine's FIDO gate (the real one cannot be had here): the gate's own minimal
// CBOR decoder for attestation objects and COSE keys, apart from the app's fido/Cbor.
package stubs.gate

/**
 * Decodes one definite-length CBOR item: unsigned and negative integers (Long), byte strings,
 * text strings, arrays (List), maps (LinkedHashMap), false/true/null. Anything else throws
 * IllegalArgumentException.
 */
object MiniCbor {

    /** The item at [start] and the offset just after it. */
    fun decode(b: ByteArray, start: Int = 0): Pair<Any?, Int> = Reader(b, start).let { it.item(0) to it.i }

    /** The single item filling all of [b]. */
    fun decodeAll(b: ByteArray): Any? {
        val (v, end) = decode(b)
        require(end == b.size) { "cbor: ${b.size - end} trailing byte(s)" }
        return v
    }

    private class Reader(val b: ByteArray, var i: Int) {

        private fun byte(): Int {
            require(i < b.size) { "cbor: truncated" }
            return b[i++].toInt() and 0xFF
        }

        private fun arg(info: Int): Long = when {
            info < 24 -> info.toLong()
            info in 24..27 -> {
                var v = 0L
                repeat(1 shl (info - 24)) { v = (v shl 8) or byte().toLong() }
                require(v >= 0) { "cbor: argument out of range" }
                v
            }
            else -> throw IllegalArgumentException("cbor: unsupported additional info $info")
        }

        private fun take(n: Long): ByteArray {
            require(n <= b.size - i) { "cbor: truncated string" }
            return b.copyOfRange(i, i + n.toInt()).also { i += n.toInt() }
        }

        fun item(depth: Int): Any? {
            require(depth <= 16) { "cbor: nested too deep" }
            val head = byte()
            val major = head ushr 5
            val info = head and 0x1F
            if (major == 7) return when (info) {
                20 -> false
                21 -> true
                22 -> null
                else -> throw IllegalArgumentException("cbor: unsupported simple value $info")
            }
            val n = arg(info)
            return when (major) {
                0 -> n
                1 -> -1L - n
                2 -> take(n)
                3 -> String(take(n), Charsets.UTF_8)
                4 -> {
                    require(n <= b.size - i) { "cbor: array too long" }
                    List(n.toInt()) { item(depth + 1) }
                }
                5 -> {
                    require(n <= b.size - i) { "cbor: map too long" }
                    val m = LinkedHashMap<Any?, Any?>()
                    repeat(n.toInt()) {
                        val k = item(depth + 1)
                        require(k is Long || k is String) { "cbor: unsupported map key" }
                        require(k !in m) { "cbor: duplicate map key $k" }
                        m[k] = item(depth + 1)
                    }
                    m
                }
                else -> throw IllegalArgumentException("cbor: unsupported major type $major")
            }
        }
    }
}
