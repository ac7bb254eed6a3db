/*
 * Drives NfcCtapTransport over a SoftKey attached as an NFC tag. It checks that requests and
 * replies larger than one short APDU get through, with short and with extended-length framing, and
 * that refused commands and a removed tag end in FidoException. The connect helper attaches the
 * key before IsoDep.get, since the tag it wraps comes from that attachment, and it connects the
 * transport before returning it.
 */
package com.nordavex.rdpfido.fido.ctap

import android.app.Application
import android.nfc.tech.IsoDep
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.key.KeyIsoDepShadow
import stubs.key.KeyNfcAdapterShadow
import stubs.key.SecurityKeyStandIn
import stubs.key.SoftKey

/** CTAP over NFC APDUs: chained commands, answers collected after 61xx, refusals. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyNfcAdapterShadow::class, KeyIsoDepShadow::class])
class NfcCtapTransportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun connect(key: SoftKey, extendedLength: Boolean = false): NfcCtapTransport {
        SecurityKeyStandIn.attachNfc(app, key, extendedLength)
        return NfcCtapTransport(IsoDep.get(SecurityKeyStandIn.tag())).also { it.connect() }
    }

    /**
     * Returns the caught FidoException so the caller can check its message or status; assertThrows
     * fails the test when nothing is thrown.
     */
    private fun fail(block: () -> Unit) = assertThrows(FidoException::class.java) { block() }

    @Test
    fun longCommandsAreChainedAndLongAnswersCollected() {
        for (extendedLength in listOf(false, true)) {
            val key = SoftKey()
            val client = Ctap2Client(connect(key, extendedLength), null, null)
            // About 1.1 kB out (five blocks, or one extended APDU); the attestation comes back in
            // more than one 256-byte block.
            val others = List(5) { n -> ByteArray(200) { n.toByte() } }
            val reg = client.makeCredential(
                MakeCredentialRequest("gate.example", "Gate", byteArrayOf(7), "u", "U", ByteArray(32), false, others),
            )
            assertTrue(reg.credentialId.contentEquals(key.credentials.single().id) && reg.attestationObject.size > 256)
            // The allow list puts the five 200-byte ids before the real one, so this request is
            // long too and the key must find its credential at the end.
            val assertion = client.getAssertion(GetAssertionRequest("gate.example", ByteArray(32), others + reg.credentialId, false))
            assertTrue(assertion.credentialId.contentEquals(reg.credentialId))
        }
    }

    @Test
    fun refusedApdusAndALostTagEndTheExchange() {
        val u2fOnly = connect(SoftKey(versions = listOf("U2F_V2")))
        assertEquals("NFC CTAP: SW 6d00", fail { u2fOnly.transmit(byteArrayOf(4), 1000, null) }.message)
        // With extendedLength left false, 300 bytes do not fit one short APDU, so the refusal
        // comes while chaining and carries its own message.
        assertEquals("chaining refused: SW 6d00", fail { u2fOnly.transmit(ByteArray(300), 1000, null) }.message)
        val gone = connect(SoftKey())
        // Attaching null takes the tag away after connect, so the next transmit fails with
        // NoDevice.
        SecurityKeyStandIn.attachNfc(app, null)
        assertEquals(FidoStatus.NoDevice, fail { gone.transmit(byteArrayOf(4), 1000, null) }.status)
    }
}
