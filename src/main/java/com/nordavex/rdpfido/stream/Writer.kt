package com.nordavex.rdpfido.stream

/**
 * Little-endian writer over a fixed byte span. Every append checks space; on overflow it
 * latches a failure flag instead of throwing, so callers append optimistically and test [ok]
 * once.
 */
internal class Writer(
    val data: ByteArray,
    private val offset: Int = 0,
    private val capacity: Int = data.size - offset,
) {
    /** Bytes appended so far. */
    var size = 0
        private set
    var ok = true
        private set

    /** Bytes left before the configured capacity. */
    val remaining: Int
        get() = if (ok) capacity - size else 0

    /** Current write position in the backing array (offset + size). */
    val position: Int
        get() = offset + size

    fun u8(v: Int) {
        // Once ok is false, every later append is dropped, so nothing lands after the first
        // overflow.
        if (!ok || capacity - size < 1) { ok = false; return }
        data[offset + size] = v.toByte()
        size++
    }

    /**
     * Low byte first; bits above 16 are cut off by toByte.
     */
    fun u16(v: Int) { u8(v); u8(v ushr 8) }

    fun u32(v: Long) { repeat(4) { u8((v ushr (8 * it)).toInt()) } }

    fun u64(v: Long) { repeat(8) { u8((v ushr (8 * it)).toInt()) } }

    fun i16(v: Int) = u16(v and 0xFFFF)

    fun i32(v: Int) = u32(v.toLong() and 0xFFFFFFFFL)

    /** Varsize: 7 data bits per byte, high bit set means more bytes follow. */
    fun varint(value: Long) {
        var v = value
        // Negative values are treated as unsigned 64-bit, so ushr clears the sign and they take
        // ten bytes. Example: 300 writes 0xAC then 0x02.
        while (v >= 0x80 || v < 0) {
            u8((0x80 or (v and 0x7F).toInt()))
            v = v ushr 7
        }
        u8(v.toInt())
    }

    fun bytes(src: ByteArray, from: Int = 0, n: Int = src.size - from) {
        // Space for the whole run is checked first, so an overflowing copy writes nothing at all.
        if (!ok || capacity - size < n) { ok = false; return }
        System.arraycopy(src, from, data, offset + size, n)
        size += n
    }

    /** Length-prefixed blob (varsize length). */
    fun blob(src: ByteArray) { varint(src.size.toLong()); bytes(src) }

    /** Length-prefixed UTF-8 string (varsize length). */
    fun str(s: String) = blob(s.toByteArray(Charsets.UTF_8))

    /** Reserves [n] bytes and returns their offset, so a length can be patched in afterwards. */
    fun reserve(n: Int): Int {
        // Returns -1 on overflow, so check the result or ok before patching the reserved bytes.
        if (!ok || capacity - size < n) { ok = false; return -1 }
        val at = offset + size
        size += n
        return at
    }

    /** Shrinks the frame to [n] bytes, dropping anything appended since. Data already in the
     *  buffer is untouched — later appends just reuse the space. A no-op when [n] is larger
     *  than the current size. */
    fun truncate(n: Int) {
        if (n <= size) size = n
    }
}
