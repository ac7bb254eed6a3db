package com.nordavex.rdpfido.fido

import com.nordavex.rdpfido.core.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The CTAP2 canonical CBOR the app sends its keys, and what it refuses to read. */
class CborTest {
    private fun hex(v: Any?) = Hex.encode(Cbor.encode(v))

    @Test
    fun mapKeysGoInCanonicalOrder() {
        // Shorter encodings first, then bytewise: 1, 10, -1 (0x20), 100 (0x18 0x64), "b", "aa".
        val m = linkedMapOf<Any, Any>("aa" to 1L, "b" to 2L, 100L to 3L, -1L to 4L, 10L to 5L, 1L to 6L)
        assertEquals("a6" + "0106" + "0a05" + "2004" + "186403" + "616202" + "62616101", hex(m))
        // The COSE key order a key expects: 1, 3, -1, -2, -3.
        assertEquals(listOf(1L, 3L, -1L, -2L, -3L), (Cbor.decodeOne(Cbor.encode(mapOf(-3L to 0L, -2L to 0L, -1L to 0L, 3L to 0L, 1L to 0L))) as Map<*, *>).keys.toList())
    }

    @Test
    fun integersAndLengthsTakeTheShortestForm() {
        val forms = mapOf(
            0L to "00", 23L to "17", 24L to "1818", 255L to "18ff", 256L to "190100", 65535L to "19ffff",
            65536L to "1a00010000", 0xFFFF_FFFFL to "1affffffff", 0x1_0000_0000L to "1b0000000100000000",
            -1L to "20", -24L to "37", -25L to "3818", -256L to "38ff", -257L to "390100", Long.MIN_VALUE to "3b7fffffffffffffff",
        )
        for ((v, form) in forms) {
            assertEquals(form, hex(v))
            assertEquals(v, Cbor.decodeOne(Hex.decode(form)!!))
        }
        assertEquals("57", hex(ByteArray(23)).take(2))
        assertEquals("5818", hex(ByteArray(24)).take(4))
        assertEquals("790100", hex("x".repeat(256)).take(6))
        assertEquals("9818", hex(List(24) { 0L }).take(4))
        val nested = mapOf(1L to ByteArray(300) { it.toByte() }, 2L to listOf("é", true, false, null))
        val back = Cbor.decodeOne(Cbor.encode(nested)) as Map<*, *>
        assertArrayEquals(nested[1L] as ByteArray, back[1L] as ByteArray)
        assertEquals(nested[2L], back[2L])
    }

    @Test
    fun truncatedAndUnsupportedInputIsRefused() {
        val whole = Cbor.encode(mapOf(1L to ByteArray(30), 2L to "text", 3L to listOf(1L, -300L, 70000L)))
        for (n in 0 until whole.size) {
            assertThrows(Cbor.DecodeException::class.java) { Cbor.decode(whole.copyOf(n)) }
        }
        // A tag, a half float, undefined, indefinite byte string / array / map, a length beyond the data.
        for (form in listOf("c0", "f93c00", "f7", "5f41ff", "9fff", "bfff", "5bffffffffffffffff")) {
            assertThrows(Cbor.DecodeException::class.java) { Cbor.decodeOne(Hex.decode(form)!!) }
        }
        assertThrows(IllegalArgumentException::class.java) { Cbor.encode(1.5) }
    }
}
