package com.nordavex.rdpfido.fido.ctap

import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import com.nordavex.rdpfido.fido.PinPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.key.SoftKey

/** Ctap2Client against the stand-in key, the key's answers carried as they are. */
@RunWith(RobolectricTestRunner::class)
class Ctap2ClientTest {
    private class Direct(val key: SoftKey, val touch: Int = 0) : CtapTransport {
        override val name = "direct"
        override fun transmit(message: ByteArray, timeoutMs: Int, keepalive: ((Int) -> Unit)?) = key.process(message) { touch }
        override fun cancel() {}
        override fun close() {}
    }

    private fun create(exclude: List<ByteArray> = emptyList(), uv: Boolean = false) =
        MakeCredentialRequest("gate.example", "Gate", byteArrayOf(7), "u", "U", ByteArray(32) { 1 }, uv, exclude)

    private fun get(allow: List<ByteArray>, uv: Boolean = false) = GetAssertionRequest("gate.example", ByteArray(32) { 2 }, allow, uv)

    private fun status(block: () -> Unit) = assertThrows(FidoException::class.java) { block() }.status

    /** A PIN prompt answering [answers] in turn and noting the attempts it was shown. */
    private class Answers(vararg val answers: String?) : PinPrompt {
        val shown = mutableListOf<Int?>()
        /**
         * The nth prompt gets the nth answer; a prompt past the last answer throws an index error
         * rather than a FidoException, so any extra prompt fails the test.
         */
        override fun ask(attemptsLeft: Int?): String? = answers[shown.size].also { shown += attemptsLeft }
    }

    @Test
    fun ctapErrorsBecomeStatuses() {
        val key = SoftKey()
        // The id from this first registration, put in the exclude list, must come back as
        // AlreadyRegistered.
        val id = Ctap2Client(Direct(key), null, null).makeCredential(create()).credentialId
        assertEquals(FidoStatus.AlreadyRegistered, status { Ctap2Client(Direct(key), null, null).makeCredential(create(listOf(id))) })
        assertEquals(FidoStatus.NoMatchingKey, status { Ctap2Client(Direct(key), null, null).getAssertion(get(listOf(ByteArray(48)))) })
        // The touch codes stand in for the user's answer; the client must map each to its own
        // status, not a generic failure.
        assertEquals(FidoStatus.Cancelled, status { Ctap2Client(Direct(key, 0x2D), null, null).getAssertion(get(listOf(id))) })
        assertEquals(FidoStatus.TimedOut, status { Ctap2Client(Direct(key, 0x2F), null, null).getAssertion(get(listOf(id))) })
        val pinned = SoftKey(pin = "1234")
        // A key with a PIN and no prompt to ask for it ends before any PIN is tried.
        assertEquals(FidoStatus.PinRequired, status { Ctap2Client(Direct(pinned), null, null).makeCredential(create()) })
        assertEquals(
            FidoStatus.PinBlocked,
            status { Ctap2Client(Direct(pinned), null, Answers("1111", "2222", "3333")).makeCredential(create()) },
        )
        // Three wrong PINs end in PinBlocked with 5 of 8 retries left: the client stops after the
        // third, since a fourth prompt would find no answer.
        assertEquals(5, pinned.pinRetries)
    }

    @Test
    fun pinIsAskedAgainWithTheAttemptsLeft() {
        val key = SoftKey(pin = "1234")
        val wrongThenRight = Answers("0000", "1234")
        val client = Ctap2Client(Direct(key), null, wrongThenRight)
        val id = client.makeCredential(create()).credentialId
        // The first prompt shows no count; after one wrong PIN it shows 7.
        assertEquals(listOf(null, 7), wrongThenRight.shown)
        // The right PIN restores the count to 8.
        assertEquals(8, key.pinRetries)

        // A verified assertion takes the PIN up front; the key's own verification is preferred.
        val upFront = Answers("1234")
        // Byte 32 of the authenticator data is the flags byte, after the 32-byte RP id hash.
        val flags = Ctap2Client(Direct(key), null, upFront).getAssertion(get(listOf(id), uv = true)).authenticatorData[32].toInt()
        assertEquals(listOf<Int?>(null), upFront.shown)
        // 0x04 is the user-verified flag.
        assertTrue(flags and 0x04 != 0)
        val fingerprint = SoftKey(pin = "1234", builtInUv = true)
        val none = Answers()
        Ctap2Client(Direct(fingerprint), null, none).makeCredential(create(uv = true))
        assertTrue(none.shown.isEmpty())

        // Cancel, and a PIN too short to send, leave the key's retries alone.
        assertEquals(FidoStatus.Cancelled, status { Ctap2Client(Direct(key), null, Answers(null)).makeCredential(create()) })
        assertEquals(FidoStatus.PinInvalid, status { Ctap2Client(Direct(key), null, Answers("12")).makeCredential(create()) })
        assertEquals(8, key.pinRetries)

        // A CTAP 2.0 key with PIN protocol 1 only: getPinToken, a zero IV and a 16-byte MAC.
        val old = SoftKey(pin = "1234", versions = listOf("FIDO_2_0"), pinProtocols = listOf(1L))
        Ctap2Client(Direct(old), null, Answers("1234")).makeCredential(create())
        // A stored credential shows protocol 1 was accepted.
        assertEquals(1, old.credentials.size)
    }

    @Test
    fun u2fOnlyKeyIsRefused() {
        val key = SoftKey(versions = listOf("U2F_V2"))
        assertEquals(FidoStatus.Unavailable, status { Ctap2Client(Direct(key), null, null).makeCredential(create()) })
        // The refusal comes before any credential id is looked at.
        assertEquals(FidoStatus.Unavailable, status { Ctap2Client(Direct(key), null, null).getAssertion(get(listOf(ByteArray(16)))) })
    }
}
