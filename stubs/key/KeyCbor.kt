// Stand-in for a FIDO security key (a device, not rebuilt here): the key's own CBOR codec, apart
// from the app's fido/Cbor, so that a slip in the app's encoding shows as the key's refusal.
package stubs.key

import java.io.ByteArrayOutputStream

/**
 * CTAP2 canonical CBOR as a key speaks it. [encode] writes integers (Long), byte and text strings,
 * arrays, maps (keys sorted by the length, then the bytes of their encoding), booleans and null.
 * [decode] takes exactly one item and refuses ([Invalid]) what a strict key refuses: a longer
 * integer or length form than needed, indefinite lengths, tags, floats and other simple values,
 * map keys out of canonical order or repeated, a cut-off item and trailing bytes.
 */
object KeyCbor {
    class Invalid(message: String) : Exception(message)

    fun encode(value: Any?): ByteArray = ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun head(out: ByteArrayOutputStream, major: Int, n: Long) {
        val (info, size) = when {
            n < 24 -> n.toInt() to 0
            n < 0x100 -> 24 to 1
            n < 0x10000 -> 25 to 2
            n < 0x1_0000_0000L -> 26 to 4
            else -> 27 to 8
        }
        out.write((major shl 5) or info)
        for (i in size - 1 downTo 0) out.write((n ushr (8 * i)).toInt() and 0xFF)
    }

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when (v) {
            null -> out.write(0xF6)
            is Boolean -> out.write(if (v) 0xF5 else 0xF4)
            is Int -> write(out, v.toLong())
            is Long -> if (v >= 0) head(out, 0, v) else head(out, 1, -1 - v)
            is ByteArray -> { head(out, 2, v.size.toLong()); out.write(v) }
            is String -> v.toByteArray(Charsets.UTF_8).let { head(out, 3, it.size.toLong()); out.write(it) }
            is List<*> -> { head(out, 4, v.size.toLong()); v.forEach { write(out, it) } }
            is Map<*, *> -> {
                head(out, 5, v.size.toLong())
                v.entries.map { encode(it.key) to encode(it.value) }.sortedWith { a, b -> order(a.first, b.first) }
                    .forEach { out.write(it.first); out.write(it.second) }
            }
            else -> throw IllegalArgumentException("no CBOR form for ${v.javaClass}")
        }
    }

    /** Canonical key order: shorter encodings first, then bytewise. */
    private fun order(a: ByteArray, b: ByteArray): Int {
        if (a.size != b.size) return a.size - b.size
        for (i in a.indices) ((a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)).let { if (it != 0) return it }
        return 0
    }

    fun decode(data: ByteArray): Any? {
        val r = Reader(data)
        val v = r.item()
        if (r.pos != data.size) throw Invalid("${data.size - r.pos} trailing byte(s)")
        return v
    }

    private class Reader(val b: ByteArray) {
        var pos = 0

        private fun u8(): Int = if (pos < b.size) b[pos++].toInt() and 0xFF else throw Invalid("truncated")

        private fun arg(info: Int): Long {
            if (info < 24) return info.toLong()
            if (info > 27) throw Invalid("indefinite or reserved length ($info)")
            var n = 0L
            repeat(1 shl (info - 24)) { n = (n shl 8) or u8().toLong() }
            val least = longArrayOf(24, 0x100, 0x10000, 0x1_0000_0000L)[info - 24]
            if (n < least) throw Invalid("not the shortest form")
            return n
        }

        private fun take(n: Long): ByteArray {
            if (n > b.size - pos) throw Invalid("truncated")
            return b.copyOfRange(pos, pos + n.toInt()).also { pos += n.toInt() }
        }

        fun item(): Any? {
            val ib = u8()
            val major = ib ushr 5
            val info = ib and 0x1F
            if (major == 7) return when (info) {
                20 -> false
                21 -> true
                22 -> null
                else -> throw Invalid("unsupported simple value or float ($info)")
            }
            if (major == 6) throw Invalid("tags are not used by CTAP2")
            val n = arg(info)
            return when (major) {
                0 -> n
                1 -> -1 - n
                2 -> take(n)
                3 -> String(take(n), Charsets.UTF_8)
                4 -> { if (n > b.size - pos) throw Invalid("truncated"); List(n.toInt()) { item() } }
                else -> {
                    if (n > b.size - pos) throw Invalid("truncated")
                    val m = LinkedHashMap<Any?, Any?>()
                    var last: ByteArray? = null
                    repeat(n.toInt()) {
                        val start = pos
                        val k = item()
                        val enc = b.copyOfRange(start, pos)
                        if (last != null && order(last!!, enc) >= 0) throw Invalid("map keys out of canonical order")
                        last = enc
                        m[k] = item()
                    }
                    m
                }
            }
        }
    }
}
