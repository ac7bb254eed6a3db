package com.nordavex.rdpfido.stream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The datagram and message layer: header, AEAD, replay filter, byte codecs, messages, key derivation. */
class StreamWireTest {
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun bytes(build: ByteWriter.() -> Unit) = ByteWriter().apply(build).toByteArray()

    @Test
    fun sealedDatagramsOpenOnlyUnchangedAndUnderTheirOwnKey() {
        val keys = StreamCrypto.deriveSessionKeys(ByteArray(32) { 7 }, ByteArray(32) { 1 }, ByteArray(65) { 2 }, ByteArray(65) { 3 })
        val text = "hello, host".toByteArray()
        fun sealed(pn: Long): ByteArray {
            // Room for header, body and tag; seal returns the whole length.
            val d = ByteArray(Protocol.HEADER_SIZE + text.size + Protocol.TAG_SIZE)
            PacketHeader.write(d, PacketHeader(Protocol.PT_DATA, 0x1A1B2C3D4L, pn))
            text.copyInto(d, Protocol.HEADER_SIZE)
            assertEquals(d.size, PacketCipher(keys.viewerToHost).seal(d, text.size, d.size))
            return d
        }
        val d = sealed(5)
        // Type, the low 32 bits of the connection id and the packet number, little-endian.
        assertEquals("02d4c3b2a1" + "0500000000000000", d.copyOf(Protocol.HEADER_SIZE).hex())
        val h = PacketHeader()
        assertTrue(PacketHeader.read(d, d.size, h))
        // The id 0x1A1B2C3D4 is wider than 32 bits; only its low 32 bits travel, so 0xA1B2C3D4
        // comes back.
        assertEquals(Triple(2, 0xA1B2C3D4L, 5L), Triple(h.type, h.connId, h.packetNumber))
        val open = PacketCipher(keys.viewerToHost)
        // Opened on a copy, so d stays intact for the changed-byte loop.
        val plain = d.copyOf()
        assertEquals(text.size, open.open(plain, plain.size))
        assertArrayEquals(text, plain.copyOfRange(Protocol.HEADER_SIZE, Protocol.HEADER_SIZE + text.size))
        // A changed byte anywhere (header, body or tag), the other direction's key or a cut
        // datagram is refused.
        for (i in d.indices) assertEquals(-1, open.open(d.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }, d.size))
        assertEquals(-1, PacketCipher(keys.hostToViewer).open(d.copyOf(), d.size))
        assertEquals(-1, open.open(d.copyOf(), Protocol.HEADER_SIZE + Protocol.TAG_SIZE - 1))
        // Another packet number is another nonce; a body without room for its tag isn't sealed.
        assertFalse(sealed(6).copyOfRange(Protocol.HEADER_SIZE, d.size).contentEquals(d.copyOfRange(Protocol.HEADER_SIZE, d.size)))
        assertEquals(0, PacketCipher(keys.viewerToHost).seal(ByteArray(40), 12, 40))
        // Headers of an unknown type or without room for a tag don't parse.
        assertFalse(PacketHeader.read(d.copyOf().also { it[0] = 3 }, d.size, h))
        assertFalse(PacketHeader.read(d, Protocol.HEADER_SIZE + Protocol.TAG_SIZE - 1, h))
    }

    @Test
    fun replayWindowTakesEachPacketNumberOnceWithinItsReach() {
        val w = ReplayWindow()
        assertTrue(w.fresh(7))
        // Marks move with the highest, across word boundaries (1 goes from bit 63 of the first word
        // to bit 1 of the second, then on by two words and six bits).
        for (pn in longArrayOf(1, 64, 66, 200)) w.record(pn)
        assertEquals(listOf(false, true, false, true, false, false, true, true), longArrayOf(1, 2, 64, 65, 66, 200, 199, 201).map { w.fresh(it) })
        w.record(199)
        // Recording below the highest marks it without moving the window.
        assertFalse(w.fresh(199))
        // 1024 behind the highest is out of reach even unseen; a jump of the whole window leaves
        // no old mark behind (199's would otherwise read as 1223).
        w.record(1224)
        assertEquals(listOf(false, true, false), longArrayOf(200, 1223, 1224).map { w.fresh(it) })
    }

    @Test
    fun readersAndWritersAgreeOnLittleEndianFieldsAndVarints() {
        val b = ByteWriter(0).apply { u16(0x1234); u32(0x89ABCDEFL); i16(-2); varint(300); varint(-1); str("é"); u64(1L shl 40) }.toByteArray()
        // 300 is ac 02, seven bits at a time, lowest first; -1 counts as its unsigned 64 bits and
        // takes ten bytes; a string is its UTF-8 byte count, then the bytes.
        assertEquals("3412" + "efcdab89" + "feff" + "ac02" + "ff".repeat(9) + "01" + "02c3a9" + "0000000000010000", b.hex())
        val r = Reader(b)
        assertEquals(listOf(0x1234L, 0x89ABCDEFL, -2L, 300L, -1L), listOf(r.u16().toLong(), r.u32(), r.i16().toLong(), r.varint(), r.varint()))
        assertEquals("é", r.str(2))
        assertEquals(1L shl 40, r.u64())
        assertTrue(r.ok && r.atEnd)
        // Reading past the end fails, latches and reports nothing left.
        assertEquals(0, r.u8())
        assertFalse(r.ok)
        assertEquals(0, r.remaining)
        // More than ten varint bytes, a blob above its cap or beyond the data, a negative view.
        assertFalse(Reader(ByteArray(11) { 0x80.toByte() } + 1).run { varint(); ok })
        // A length of 3 against a cap of 2.
        assertNull(Reader(byteArrayOf(3, 1, 2, 3)).blob(2))
        // A length of 3 with only 2 bytes behind it.
        assertNull(Reader(byteArrayOf(3, 1, 2)).blob(8))
        assertEquals(-1, Reader(byteArrayOf(1, 2)).view(-1))
        // Writer: the same encoding at an offset within its capacity; an overflow latches.
        val buf = ByteArray(8)
        // Offset 2, capacity 4: the u16 and the two-byte varint 300 fill it exactly.
        val w = Writer(buf, 2, 4).apply { u16(0x1234); varint(300) }
        assertTrue(w.ok && w.remaining == 0)
        w.u8(1)
        assertFalse(w.ok)
        // The overflowing u8 wrote nothing, and bytes outside the window stay zero.
        assertEquals("00003412ac020000", buf.hex())
        // The boundaries where a varint grows by a byte: 127/128 and 16383/16384.
        for (v in intArrayOf(0, 127, 128, 16383, 16384, Int.MAX_VALUE)) assertEquals(bytes { varint(v.toLong()) }.size, varintSize(v))
    }

    @Test
    fun messageDecodersTakeExactlyTheirTypeAndFields() {
        // Type 1, codec, size, fps, host size, bias, the automatic and hardware flags, then the
        // encoder name.
        val config = bytes { u8(1); u8(2); u16(1280); u16(720); u16(60); u16(1920); u16(1080); u8(70); u8(0); u8(1); str("nvenc") }
        val c = Msg.decodeStreamConfig(config, config.size)!!
        assertEquals(listOf(2, 1280, 720, 60, 1920, 1080, 70), listOf(c.codec, c.width, c.height, c.fps, c.hostWidth, c.hostHeight, c.bias))
        assertTrue(!c.automatic && c.hardwareEncoder && c.encoderName == "nvenc")
        // Wrong type, short, trailing byte, unknown codec, zero width.
        for (bad in listOf(byteArrayOf(6) + config.copyOfRange(1, config.size), config.copyOf(config.size - 1), config + 0,
                config.copyOf().also { it[1] = 3 }, config.copyOf().also { it[2] = 0; it[3] = 0 }))
            assertNull(Msg.decodeStreamConfig(bad, bad.size))
        val ex = bytes { u8(6); u8(3); u8(5); u32(59940); u8(3); u8(3); u16(1400); u16(1000) }
        val e = Msg.decodeStreamConfigEx(ex, ex.size)!!
        assertEquals(listOf(3L, 5L, 59940L, 3L, 1400L, 1000L), listOf(e.codec, e.format, e.fpsMillihz, e.audioCodec, e.datagramBytes, e.maxLuminanceNits).map { it.toLong() })
        assertTrue(e.acceptsOpus && e.relayed)
        // Byte 7 is the audio codec; 4 is refused.
        for (bad in listOf(ex.copyOf().also { it[7] = 4 }, ex + 0, ex.copyOf(ex.size - 1))) assertNull(Msg.decodeStreamConfigEx(bad, bad.size))
        // Clipboard text, rumble, cursor shape and position.
        val clip = Msg.clipboardText("hi")
        assertEquals("3c026869", clip.hex())
        assertEquals("hi", Msg.decodeClipboardText(clip, clip.size))
        assertNull(Msg.decodeClipboardText(clip + 0, clip.size + 1))
        assertEquals(Triple(1, 200, 100), Msg.decodeGamepadRumble(byteArrayOf(5, 1, 200.toByte(), 100), 4)!!.run { Triple(index, largeMotor, smallMotor) })
        assertNull(Msg.decodeGamepadRumble(byteArrayOf(5, 4, 0, 0), 4))
        assertNull(Msg.decodeGamepadRumble(byteArrayOf(5, 1, 0), 3))
        val shape = bytes { u8(2); u32(9); i16(-1); i16(0); u16(2); u16(1); blob(ByteArray(8)) }
        assertEquals(-1, Msg.decodeCursorShape(shape, shape.size)!!.hotspotX)
        assertNull(Msg.decodeCursorShape(shape, shape.size - 1))
        val pos = bytes { u8(3); i32(-5); i32(7); u8(0); u32(9) }
        assertEquals(listOf(-5, 7), Msg.decodeCursorPosition(pos, pos.size)!!.run { listOf(x, y) })
        // A cursor-position message is refused by the stats decoder on its type.
        assertNull(Msg.decodeHostStats(pos, pos.size))
        // The viewer's messages as the host reads them.
        assertEquals("284b0003", Msg.key(0x4B, true, true).hex())
        // -1 and 2 as 16-bit little-endian: ffff and 0200.
        assertEquals("29ffff0200", Msg.mouseMove(-1, 2).hex())
        // 60 is a 16-bit 3c00; 3_000_000_000 exceeds Int.MAX_VALUE but fits the unsigned 32-bit
        // field as 0xB2D05E00, written 005ed0b2.
        assertEquals("1532013c00005ed0b2", Msg.setQuality(50, true, 60, 3_000_000_000L).hex())
    }

    @Test
    fun bothEndsDeriveTheSameKeysAndEachDirectionItsOwn() {
        val viewer = EcdhKeyPair()
        val host = EcdhKeyPair()
        val ticket = ByteArray(32) { it.toByte() }
        fun keys(shared: ByteArray, t: ByteArray = ticket) = StreamCrypto.deriveSessionKeys(shared, t, host.publicKey, viewer.publicKey)
        val v = keys(viewer.agree(host.publicKey))
        val h = keys(host.agree(viewer.publicKey))
        // Each side agrees on the other's public key, and both reach the same keys per direction.
        for ((a, b) in listOf(v.hostToViewer to h.hostToViewer, v.viewerToHost to h.viewerToHost)) {
            assertArrayEquals(a.key, b.key)
            assertArrayEquals(a.salt, b.salt)
            // A 32-byte key and a 4-byte salt per direction.
            assertEquals(32 to 4, a.key.size to a.salt.size)
        }
        assertFalse(v.hostToViewer.key.contentEquals(v.viewerToHost.key) || v.hostToViewer.salt.contentEquals(v.viewerToHost.salt))
        // Another ticket, or the keys swapped, gives other keys.
        assertFalse(keys(viewer.agree(host.publicKey), ByteArray(32)).hostToViewer.key.contentEquals(v.hostToViewer.key))
        val swapped = StreamCrypto.deriveSessionKeys(viewer.agree(host.publicKey), ticket, viewer.publicKey, host.publicKey)
        assertFalse(swapped.hostToViewer.key.contentEquals(v.hostToViewer.key))
    }
}
