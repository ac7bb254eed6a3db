package com.nordavex.rdpfido.stream

// Bounds-checked deserializer: every getter refuses to read past the message
// end and instead returns a zero/empty value with [ok] set false.
class Reader(val data: ByteArray, start: Int = 0, private val end: Int = data.size) {
    var pos = start
        private set
    var ok = true
        private set

    /**
     * Reports zero after any failure so callers sizing loops from it stop.
     */
    val remaining: Int get() = if (ok) end - pos else 0
    val atEnd: Boolean get() = pos == end

    fun u8(): Int {
        // Once ok is false every later read returns 0, so one check after a run of reads covers
        // them all.
        if (!ok || end - pos < 1) {
            ok = false
            return 0
        }
        return data[pos++].toInt() and 0xff
    }

    /**
     * Little-endian: first byte is the low byte.
     */
    fun u16(): Int = u8() or (u8() shl 8)

    fun u32(): Long {
        var v = 0L
        for (i in 0..3) v = v or (u8().toLong() shl (8 * i))
        return v
    }

    fun u64(): Long {
        var v = 0L
        for (i in 0..7) v = v or (u8().toLong() shl (8 * i))
        return v
    }

    fun i16(): Int = u16().toShort().toInt()
    fun i32(): Int = u32().toInt()

    // LEB128-style; more than ten bytes marks the reader failed.
    fun varint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = u8()
            if (!ok) return 0
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) break
            shift += 7
            // Ten 7-bit groups reach shift 70; the check fires after the tenth continuation byte.
            if (shift >= 64) { ok = false; return 0 }
        }
        return result
    }

    // Offset of the next [n] bytes within [data] (advancing past them), or -1
    // when the message can't supply them.
    fun view(n: Int): Int {
        // Negative n is refused, so a bad length can't move pos backwards.
        if (!ok || n < 0 || end - pos < n) {
            ok = false
            return -1
        }
        val offset = pos
        pos += n
        return offset
    }

    fun bytes(n: Int): ByteArray {
        val offset = view(n)
        if (offset < 0) return ByteArray(0)
        return data.copyOfRange(offset, offset + n)
    }

    // varint length followed by that many bytes, capped at [max] -- null when
    // it doesn't fit.
    fun blob(max: Int): ByteArray? {
        val n = varint()
        // n is checked against max and the remaining bytes before the Long is narrowed to Int.
        if (!ok || n < 0 || n > max || end - pos < n) {
            ok = false
            return null
        }
        return bytes(n.toInt())
    }

    fun str(max: Int): String? = blob(max)?.toString(Charsets.UTF_8)

    fun skip(n: Int) { view(n) }
}
