package com.nordavex.rdpfido.stream

/** Stream record header: a small kind and a varsize body length. */
internal fun Writer.beginRecord(kind: Int, bodySize: Int) {
    u8(kind)
    varint(bodySize.toLong())
}
/**
 * Byte count Writer.varint emits for v >= 0; 127 takes 1, 300 takes 2.
 */
internal fun varintSize(v: Int): Int {
    var n = 1
    var x = v
    while (x >= 0x80) { x = x ushr 7; n++ }
    return n
}
