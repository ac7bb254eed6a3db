package com.nordavex.rdpfido.stream

/**
 * Growable buffer writing little-endian primitives and an unsigned LEB128-style varint: values
 * 0x00..0x7F encode as a single byte and larger ones use 0x80 continuation bits.
 */
class ByteWriter(initial: Int = 64) {
    private var buf = ByteArray(initial)
    var size: Int = 0
        private set

    private fun ensure(n: Int) {
        // Doubling keeps appends amortised constant; size + n covers one write larger than double
        // the buffer, and an initial size of zero.
        if (size + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + n))
    }

    fun u8(v: Int) { ensure(1); buf[size++] = v.toByte() }
    fun u16(v: Int) { u8(v); u8(v ushr 8) }
    fun u32(v: Long) { for (i in 0 until 4) u8((v ushr (i * 8)).toInt()) }
    fun u64(v: Long) { for (i in 0 until 8) u8((v ushr (i * 8)).toInt()) }
    fun i16(v: Int) = u16(v and 0xFFFF)
    fun i32(v: Int) = u32(v.toLong() and 0xFFFFFFFFL)

    /** `< 0x80` single byte, else 0x80|bits chunks; the terminating byte is always < 0x80. */
    fun varint(value: Long) {
        var v = value
        // A negative value is treated as unsigned 64-bit; ushr shifts in zeros, so it ends after
        // at most ten bytes. 300 encodes as AC 02.
        while (v >= 0x80 || v < 0) {
            u8(0x80 or (v and 0x7F).toInt())
            v = v ushr 7
        }
        u8(v.toInt())
    }

    fun bytes(src: ByteArray, from: Int = 0, n: Int = src.size - from) {
        ensure(n)
        System.arraycopy(src, from, buf, size, n)
        size += n
    }

    fun blob(src: ByteArray) { varint(src.size.toLong()); bytes(src) }
    fun str(s: String) = blob(s.toByteArray(Charsets.UTF_8))

    /**
     * Returns only the written bytes, never the spare capacity.
     */
    fun toByteArray(): ByteArray = buf.copyOf(size)
}
