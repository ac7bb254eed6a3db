/*
 * Encodes and decodes the 13-byte plaintext prefix of every outer datagram, little-endian, into a
 * reused PacketHeader. read validates the datagram before changing out.
 */
package com.nordavex.rdpfido.stream

// [0] type (1=handshake, 2=data), [1..5) connection id LE, [5..13) packet
// number LE -- doubles as the AEAD nonce suffix.
class PacketHeader(
    var type: Int = Protocol.PT_DATA,
    var connId: Long = 0,
    var packetNumber: Long = 0,
) {
    companion object {
        fun write(out: ByteArray, h: PacketHeader) {
            out[0] = h.type.toByte()
            // Only the low 32 bits of connId reach the wire, e.g. 0x1_0000_0002 is written as 02
            // 00 00 00.
            for (i in 0 until 4) out[1 + i] = (h.connId ushr (8 * i)).toByte()
            for (i in 0 until 8) out[5 + i] = (h.packetNumber ushr (8 * i)).toByte()
        }

        /**
         * Returns false, leaving out untouched, below 29 bytes (header plus tag) or for any type
         * but handshake or data.
         */
        fun read(data: ByteArray, size: Int, out: PacketHeader): Boolean {
            if (size < Protocol.HEADER_SIZE + Protocol.TAG_SIZE) return false
            val type = data[0].toInt() and 0xff
            if (type != Protocol.PT_HANDSHAKE && type != Protocol.PT_DATA) return false
            out.type = type
            var connId = 0L
            for (i in 0 until 4) connId = connId or ((data[1 + i].toLong() and 0xff) shl (8 * i))
            out.connId = connId
            var pn = 0L
            for (i in 0 until 8) pn = pn or ((data[5 + i].toLong() and 0xff) shl (8 * i))
            out.packetNumber = pn
            return true
        }
    }
}
