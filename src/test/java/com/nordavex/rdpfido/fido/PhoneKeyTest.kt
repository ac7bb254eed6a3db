package com.nordavex.rdpfido.fido

import android.app.Activity
import android.os.Looper
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.lock.KeyProof
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.BiometricStandIn
import stubs.device.DeviceStandIns

/** The phone key's rules, read back with the app's own WebAuthn and KeyProof parsers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricStandIn::class])
class PhoneKeyTest {
    private lateinit var activity: Activity
    private lateinit var key: KeystoreAuthenticator

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DeviceStandIns.install(activity)
        key = KeystoreAuthenticator(activity, { activity })
    }

    /** Runs [block] off the main thread, as the flows do, while the main looper turns. */
    private fun <T> offUi(block: () -> T): T {
        val f = Executors.newSingleThreadExecutor().submit<T> { block() }
        while (!f.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return try { f.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    private fun register(exclude: List<ByteArray> = emptyList()) = offUi {
        key.makeCredential(
            MakeCredentialRequest("rp.test", "RP", ByteArray(16) { 1 }, "pc1", "pc1", Crypto.sha256("cd"), true, exclude),
        )
    }

    @Test
    fun signsWithARisingCounterAndRefusesAnExcludedId() {
        val reg = register()
        val authData = KeyProof.authDataOfAttestation(reg.attestationObject)!!
        assertArrayEquals(reg.credentialId, WebAuthn.credentialIdFromAuthData(authData))
        val parsed = KeyProof.parseAuthenticatorData(authData)!!
        assertArrayEquals(reg.credentialId, parsed.credentialId)
        assertTrue(parsed.userPresent && parsed.userVerified)
        val public = KeyProof.deserializePublicKey(KeyProof.serializeCoseKey(parsed.coseKey!!)!!)!!

        var last = parsed.signCount
        for (n in 1..2) {
            val clientData = "client data $n".toByteArray()
            val a = offUi {
                val allow = listOf(ByteArray(32), reg.credentialId)
                key.getAssertion(GetAssertionRequest("rp.test", Crypto.sha256(clientData), allow, true))
            }
            assertArrayEquals(reg.credentialId, a.credentialId)
            assertTrue(KeyProof.verify(public, a.authenticatorData, clientData, a.signature))
            val count = KeyProof.parseAuthenticatorData(a.authenticatorData)!!.signCount
            assertTrue("counter $count after $last", count > last)
            last = count
        }
        assertEquals(3, BiometricStandIn.prompts)

        // An excluded id refuses before any prompt; an id the phone never made is no match.
        val excluded = assertThrows(FidoException::class.java) { register(listOf(ByteArray(32), reg.credentialId)) }
        assertEquals(FidoStatus.AlreadyRegistered, excluded.status)
        assertEquals(
            FidoStatus.NoMatchingKey,
            assertThrows(FidoException::class.java) {
                offUi { key.getAssertion(GetAssertionRequest("rp.test", ByteArray(32), listOf(ByteArray(32)), true)) }
            }.status,
        )
        assertEquals(3, BiometricStandIn.prompts)
        assertEquals(1, key.credentialCount())
    }

    @Test
    fun authDataParsersRefuseWhatIsMissingOrLeftOver() {
        val authData = KeyProof.authDataOfAttestation(register().attestationObject)!!
        val flags = 32
        val idLength = 53

        // No attested credential data (AT clear): no id; KeyProof reads the short form only when it ends there.
        val noAt = authData.copyOf().also { it[flags] = 0x05 }
        assertNull(WebAuthn.credentialIdFromAuthData(noAt))
        assertNull(KeyProof.parseAuthenticatorData(noAt))
        assertNull(KeyProof.parseAuthenticatorData(noAt.copyOf(37))!!.credentialId)

        // A zero or overlong id length, a trailing byte, extension data flagged but absent.
        val zero = authData.copyOf().also { it[idLength] = 0; it[idLength + 1] = 0 }
        assertNull(WebAuthn.credentialIdFromAuthData(zero))
        assertNull(KeyProof.parseAuthenticatorData(zero))
        val overlong = authData.copyOf(55 + 32 - 1)
        assertNull(WebAuthn.credentialIdFromAuthData(overlong))
        assertNull(KeyProof.parseAuthenticatorData(overlong))
        assertNull(KeyProof.parseAuthenticatorData(authData + 0))
        assertNull(KeyProof.parseAuthenticatorData(authData.copyOf().also { it[flags] = (0x45 or 0x80).toByte() }))
        assertNull(KeyProof.parseAuthenticatorData(authData.copyOf(36)))
    }
}
