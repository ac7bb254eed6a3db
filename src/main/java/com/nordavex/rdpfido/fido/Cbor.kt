/*
 * Converts between Kotlin values and CBOR bytes. On encode, integers, byte and text strings,
 * lists, maps, booleans and null are written recursively, with map entries sorted by their encoded
 * keys so the same map always yields the same bytes. On decode, a Reader walks the bytes from an
 * offset and returns plain Kotlin values, in which every integer comes back as a Long. Because of
 * this, the top-level accessors take Long keys and use safe casts, returning null when a key is
 * absent or holds another type.
 */
package com.nordavex.rdpfido.fido

import java.io.ByteArrayOutputStream

/**
 * A minimal CBOR (RFC 8949) encoder/decoder — only what CTAP2 needs.
 *
 * Map keys are sorted by the length and then the bytes of their encoded form.
 * Values are limited to: unsigned/negative ints, byte strings, text strings,
 * arrays, maps, booleans, and null.
 */
object Cbor {

    // ---- encoding ----

    fun encode(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, value)
        return out.toByteArray()
    }

    /**
     * Writes the major type in the top three bits and the value in the low five bits, or in 1, 2,
     * 4 or 8 following big-endian bytes; e.g. major 0 with 500 goes past 0xFF, so it writes 0x19,
     * 0x01, 0xF4.
     */
    private fun head(out: ByteArrayOutputStream, major: Int, value: Long) {
        val base = major shl 5
        when {
            value < 24 -> out.write(base or value.toInt())
            value <= 0xFF -> {
                out.write(base or 24); out.write(value.toInt())
            }
            value <= 0xFFFF -> {
                out.write(base or 25); out.write((value ushr 8).toInt()); out.write(value.toInt())
            }
            value <= 0xFFFF_FFFFL -> {
                out.write(base or 26)
                for (s in 3 downTo 0) out.write((value ushr (8 * s)).toInt())
            }
            else -> {
                out.write(base or 27)
                for (s in 7 downTo 0) out.write((value ushr (8 * s)).toInt())
            }
        }
    }

    /**
     * Recurses through lists and map entries, so nested structures are written depth-first in one
     * pass.
     */
    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0xF6)
            is Boolean -> out.write(if (value) 0xF5 else 0xF4)
            is Int -> writeInt(out, value.toLong())
            is Long -> writeInt(out, value)
            is ByteArray -> {
                head(out, 2, value.size.toLong()); out.write(value)
            }
            is String -> {
                val b = value.toByteArray(Charsets.UTF_8)
                head(out, 3, b.size.toLong()); out.write(b)
            }
            is List<*> -> {
                head(out, 4, value.size.toLong())
                value.forEach { write(out, it) }
            }
            is Map<*, *> -> {
                // Sorting happens here so callers can pass any Map; a null key fails the non-null
                // assertion.
                val entries = value.entries.sortedWith { a, b -> compareKeys(a.key!!, b.key!!) }
                head(out, 5, entries.size.toLong())
                for (e in entries) {
                    write(out, e.key)
                    write(out, e.value)
                }
            }
            else -> throw IllegalArgumentException("cannot CBOR-encode ${value.javaClass}")
        }
    }

    private fun writeInt(out: ByteArrayOutputStream, v: Long) {
        // CBOR stores a negative n as -1 - n, so -10 is written as major 1 with value 9, giving
        // the single byte 0x29.
        if (v >= 0) head(out, 0, v) else head(out, 1, -1L - v)
    }

    /**
     * Shorter encodings sort first, so integer key 1 (0x01) precedes text key "a" (0x61 0x61), and
     * 10 (0x0A) precedes -1 (0x20).
     */
    private fun compareKeys(a: Any, b: Any): Int {
        val ea = encode(a); val eb = encode(b)
        if (ea.size != eb.size) return ea.size - eb.size
        for (i in ea.indices) {
            val c = (ea[i].toInt() and 0xFF) - (eb[i].toInt() and 0xFF)
            if (c != 0) return c
        }
        return 0
    }

    // ---- decoding ----

    /**
     * Decode one item starting at [offset]. Returns the value and the index just past it.
     */
    fun decode(data: ByteArray, offset: Int = 0): Pair<Any?, Int> {
        // The returned position lets a caller decode several items that follow one another in the
        // same array.
        val r = Reader(data, offset)
        return r.read() to r.pos
    }

    fun decodeOne(data: ByteArray): Any? = decode(data).first

    class DecodeException(message: String) : Exception(message)

    private class Reader(val data: ByteArray, var pos: Int) {
        private fun u8(): Int {
            if (pos >= data.size) throw DecodeException("truncated")
            return data[pos++].toInt() and 0xFF
        }

        /**
         * Info values 24 to 27 mean the length follows in 1, 2, 4 or 8 big-endian bytes; 28 to 31
         * are rejected.
         */
        private fun length(info: Int): Long {
            if (info < 24) return info.toLong()
            return when (info) {
                24 -> u8().toLong()
                25 -> ((u8() shl 8) or u8()).toLong()
                26 -> (0..3).fold(0L) { acc, _ -> (acc shl 8) or u8().toLong() }
                27 -> (0..7).fold(0L) { acc, _ -> (acc shl 8) or u8().toLong() }
                else -> throw DecodeException("indefinite lengths are not used by CTAP2")
            }
        }

        fun read(): Any? {
            val ib = u8()
            // For 0x19 0x01 0xF4, the major type is 0 and the info is 25, so two more bytes are
            // read and 500L results.
            val major = ib ushr 5
            val info = ib and 0x1F
            return when (major) {
                0 -> length(info)                       // unsigned
                1 -> -1L - length(info)                 // negative
                2 -> bytes(length(info).toInt())        // byte string
                3 -> String(bytes(length(info).toInt()), Charsets.UTF_8) // text
                4 -> {                                  // array
                    val n = length(info).toInt()
                    List(n) { read() }
                }
                5 -> {                                  // map
                    val n = length(info).toInt()
                    // LinkedHashMap keeps entries in their encoded order; a repeated key
                    // overwrites the earlier value.
                    val m = LinkedHashMap<Any?, Any?>(n)
                    repeat(n) {
                        val k = read() ?: throw DecodeException("null map key")
                        m[k] = read()
                    }
                    m
                }
                // Only false, true and null are accepted; floats and other simple values throw.
                7 -> when (info) {                      // simple values
                    20 -> false
                    21 -> true
                    22 -> null                          // null
                    else -> throw DecodeException("unsupported simple value $info")
                }
                else -> throw DecodeException("unsupported major type $major") // tag
            }
        }

        private fun bytes(n: Int): ByteArray {
            // Checks bounds before copying, so a declared length past the end of the data throws
            // instead of reading out of range.
            if (n < 0 || pos + n > data.size) throw DecodeException("truncated string")
            val out = data.copyOfRange(pos, pos + n)
            pos += n
            return out
        }
    }
}

// ---- typed accessors over a decoded map (integer keys) ----

@Suppress("UNCHECKED_CAST")
fun cborMap(m: Map<Any, Any?>, key: Long): Map<Any, Any?>? = m[key] as? Map<Any, Any?>
/**
 * Each accessor returns null when the key is missing or its value has a different type.
 */
fun cborBytes(m: Map<Any, Any?>, key: Long): ByteArray? = m[key] as? ByteArray
fun cborLong(m: Map<Any, Any?>, key: Long): Long? = m[key] as? Long
fun cborString(m: Map<Any, Any?>, key: Long): String? = m[key] as? String
@Suppress("UNCHECKED_CAST")
fun cborList(m: Map<Any, Any?>, key: Long): List<Any?>? = m[key] as? List<Any?>
