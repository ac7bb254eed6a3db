/*
 * Tests AppLock, which guards SecretStore with either a password or a bound FIDO2 key, along with
 * MasterKey sealing, Pbkdf2 and LockJson. All tests share one lock file, one secrets file and a
 * clock that returns the mutable now, so backoff is stepped by raising now instead of sleeping.
 * The nested SoftKey builds registrations and assertions byte by byte. Each test can then spoil a
 * single field, such as the relying party hash, flags, credential id, signer or client data, and
 * check that AppLock refuses it.
 */
package com.nordavex.rdpfido.lock

import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.fido.Cbor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val dir = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
    private val lockFile = File(dir, "lock.json")
    private val secretsFile = File(dir, "secrets.json")
    private val secrets = SecretStore(secretsFile)
    /**
     * The clock counts seconds: the backoff test adds wait values straight to now.
     */
    private var now = 1_000_000L
    private val lock = AppLock(lockFile, secrets, clock = { now }, iterations = 1000)

    /** A software P-256 key answering as a FIDO2 key would, so each field can be made wrong. */
    private class SoftKey {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val id = Crypto.randomBytes(16)

        // Gives each coordinate exactly 32 bytes: takeLast drops a sign byte that toByteArray may
        // add, and a shorter value is padded with leading zeros.
        private fun fixed(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        fun register(c: LockChallenge, rpId: String = AppLock.RP_ID, flags: Int = 0x45, clientData: ByteArray = c.clientDataJson): KeyRegistration {
            val w = (pair.public as ECPublicKey).w
            val cose = Cbor.encode(mapOf(1L to 2L, 3L to -7L, -1L to 1L, -2L to fixed(w.affineX), -3L to fixed(w.affineY)))
            // Lays out authData as the relying party hash (32 bytes), flags, a zero counter (4),
            // 16 zero bytes, a 2-byte id length, the id and the COSE key; with a 16-byte id the
            // key starts at byte 71.
            val authData = Crypto.sha256(rpId) + byteArrayOf(flags.toByte(), 0, 0, 0, 0) + ByteArray(16) +
                byteArrayOf(0, id.size.toByte()) + id + cose
            val att = Cbor.encode(mapOf("fmt" to "none", "attStmt" to emptyMap<String, Any>(), "authData" to authData))
            return KeyRegistration(id, att, clientData)
        }

        fun assert(c: LockChallenge, rpId: String = AppLock.RP_ID, flags: Int = 0x05, by: SoftKey = this, clientData: ByteArray = c.clientDataJson): KeyAssertion {
            val authData = Crypto.sha256(rpId) + byteArrayOf(flags.toByte(), 0, 0, 0, 1)
            // Signs authData followed by the hash of clientData; passing another key as by keeps
            // this id but signs with the wrong private key.
            val sig = Signature.getInstance("SHA256withECDSA").run {
                initSign(by.pair.private); update(authData); update(Crypto.sha256(clientData)); sign()
            }
            return KeyAssertion(id, authData, sig, clientData)
        }
    }

    /**
     * Edits the stored lock file directly through LockJson, so a test can plant values AppLock
     * would never write.
     */
    private fun editLockFile(edit: (MutableMap<String, Any?>) -> Unit) =
        lockFile.writeText(LockJson.write(LockJson.parseObject(lockFile.readText())!!.toMutableMap().also(edit)))

    @Test
    fun backoffDoublesFromThirtySecondsToTheCapAndWaitingForgivesNothing() {
        lock.setPassword("right", null)!!
        repeat(AppLock.FREE_ATTEMPTS - 1) {
            assertEquals(PasswordResult.Wrong to 0, lock.checkPassword("wrong").let { it.result to it.waitSeconds })
        }
        // Each later wrong try doubles the wait from 30 seconds until it is held at 900; waiting
        // it out does not clear the count.
        for (wait in listOf(30, 60, 120, 240, 480, 900, 900)) {
            assertEquals(PasswordResult.Wrong to wait, lock.checkPassword("wrong").let { it.result to it.waitSeconds })
            // While waiting even the right password is not tried.
            now += wait - 1
            // One second early, even the right password is answered Wait with 1 second left and is
            // not checked.
            assertEquals(PasswordResult.Wait to 1, lock.checkPassword("right").let { it.result to it.waitSeconds })
            assertEquals(1, lock.waitSeconds())
            now += 1
        }
        assertEquals(PasswordResult.Ok, lock.checkPassword("right").result)
        assertEquals(0, lock.checkPassword("wrong").waitSeconds)
        // A retry time stored far ahead is held to the longest wait.
        editLockFile { it["retryAt"] = now + 1_000_000 }
        // A retry time 1_000_000 seconds ahead, about 11.6 days, is cut down to MAX_WAIT_SECONDS.
        assertEquals(AppLock.MAX_WAIT_SECONDS, lock.checkPassword("right").waitSeconds)
        assertEquals(AppLock.MAX_WAIT_SECONDS, lock.waitSeconds())
    }

    @Test
    fun aDamagedLockFileCountsAsLockedUntilReset() {
        secrets.put("s1", "pw")
        lock.setPassword("right", null)!!
        val good = lockFile.readText()
        // Each edit spoils one thing the lock needs: the method missing or unknown, an unknown
        // kdf, one iteration, a bad salt or a bad wrap.
        val damages = listOf<(MutableMap<String, Any?>) -> Unit>(
            { it.remove("method") }, { it["method"] = "none" }, { it["kdf"] = "md5" }, { it["iterations"] = 1L },
            { it["salt"] = "zz" }, { it["wrap"] = "AAAA" },
        )
        for (damage in damages) {
            lockFile.writeText(good)
            editLockFile(damage)
            assertTrue(lock.info().locked && lock.info().damaged)
        }
        lockFile.writeText("{\"method\":\"password\"")
        assertTrue(lock.info().locked && lock.info().damaged)
        // While the file is damaged, everything but resetAndWipe refuses: the password check, a
        // new password, removal and the unlock challenge.
        assertEquals(PasswordResult.NotSet, lock.checkPassword("right").result)
        assertNull(lock.setPassword("other", null))
        assertFalse(lock.remove(null))
        assertNull(lock.beginUnlock())
        assertTrue(lock.resetAndWipe())
        assertFalse(lock.info().locked)
        assertFalse(secrets.has("s1"))
    }

    @Test
    fun replacingThePasswordKeepsTheMasterKey() {
        secrets.put("s1", "pw")
        assertNull(lock.setPassword("abc", null))
        val key = lock.setPassword("first", null)!!
        // Once a password is set, replacing it needs the current master key, and both no key and a
        // random one are refused.
        assertNull(lock.setPassword("second", null))
        assertNull(lock.setPassword("second", Crypto.randomBytes(16)))
        assertArrayEquals(key, lock.setPassword("second", key))
        assertEquals(PasswordResult.Wrong, lock.checkPassword("first").result)
        assertArrayEquals(key, lock.checkPassword("second").masterKey)
        // A new SecretStore on the same file opens with the first key, so the secrets were not
        // resealed under another.
        val reopened = SecretStore(secretsFile)
        reopened.open(key)
        assertEquals("pw", reopened.reveal("s1"))
    }

    @Test
    fun aFailedResealRollsTheLockBack() {
        // First setup over unreadable saved passwords: no lock file is left behind.
        secretsFile.writeText("not json")
        assertNull(lock.setPassword("right", null))
        assertFalse(lockFile.exists())
        // Over a key lock: the key lock is written back.
        secretsFile.delete()
        val key = SoftKey()
        val c = lock.beginBind()
        assertTrue(lock.finishBind(c, key.register(c), "k", "usb", null))
        secretsFile.writeText("not json")
        assertNull(lock.setPassword("right", null))
        assertEquals(LockMethod.Key, lock.info().method)
        // Removing a password lock with a key that does not open the passwords leaves both as they were.
        secretsFile.delete()
        secrets.put("s1", "pw")
        assertTrue(lock.remove(null))
        val master = lock.setPassword("right", null)!!
        // A random 32-byte key does not open the secrets, so remove refuses and keeps the password
        // lock.
        assertFalse(lock.remove(Crypto.randomBytes(32)))
        assertEquals(LockMethod.Password, lock.info().method)
        val reopened = SecretStore(secretsFile)
        reopened.open(master)
        assertEquals("pw", reopened.reveal("s1"))
        assertTrue(lock.remove(master))
        // After removal the secrets read without open, so they were stored back unsealed.
        assertEquals("pw", SecretStore(secretsFile).reveal("s1"))
    }

    @Test
    fun finishBindAndFinishUnlockRefuseWhatIsNotTheBoundKey() {
        val key = SoftKey()
        val c = lock.beginBind()
        val other = lock.beginBind()
        assertFalse(lock.finishBind(c, key.register(other), "k", "phone", null))
        assertFalse(lock.finishBind(c, key.register(c, rpId = "applock.rdp-fido.local"), "k", "phone", null))
        // 0x41 lacks the 0x04 bit that the default 0x45 has, and that alone makes finishBind
        // refuse.
        assertFalse(lock.finishBind(c, key.register(c, flags = 0x41), "k", "phone", null))
        // A random credential id no longer matches the id inside authData.
        assertFalse(lock.finishBind(c, KeyRegistration(Crypto.randomBytes(16), key.register(c).attestationObject, c.clientDataJson), "k", "phone", null))
        // No key is bound yet, so no assertion unlocks.
        assertFalse(lock.finishUnlock(c, key.assert(c)))
        // Leaving a password lock needs its master key; the lock stays as it was.
        val master = lock.setPassword("right", null)!!
        val why = StringBuilder()
        assertFalse(lock.finishBind(c, key.register(c), "k", "phone", null, why))
        assertEquals(LockMethod.Password, lock.info().method)
        assertTrue(why.isNotEmpty())
        assertTrue(lock.finishBind(c, key.register(c), "k", "phone", master))
        assertEquals("k", lock.info().keyLabel)

        val u = lock.beginUnlock()!!
        assertArrayEquals(key.id, u.credentialId)
        val stranger = SoftKey()
        // stranger gives a foreign id, while by = stranger gives the bound id with a foreign
        // signature.
        assertFalse(lock.finishUnlock(u, stranger.assert(u)))
        assertFalse(lock.finishUnlock(u, key.assert(u, by = stranger)))
        assertFalse(lock.finishUnlock(u, key.assert(u, rpId = "applock.rdp-fido.local")))
        // 0x01 lacks the 0x04 bit of the default 0x05.
        assertFalse(lock.finishUnlock(u, key.assert(u, flags = 0x01)))
        // Client data from a newer challenge does not fit u, so each assertion is tied to the
        // challenge it answers.
        assertFalse(lock.finishUnlock(u, key.assert(u, clientData = lock.beginUnlock()!!.clientDataJson)))
        assertTrue(lock.finishUnlock(u, key.assert(u)))
        // With the lock file emptied after beginUnlock, a valid assertion still fails, so the lock
        // as stored at finish time decides.
        lockFile.writeText("{}")
        assertFalse(lock.finishUnlock(u, key.assert(u)))
    }

    @Test
    fun masterKeyOpensOnlyWithItsKeyAndPurpose() {
        val key = Crypto.randomBytes(32)
        val sealed = MasterKey.aeadSeal(key, Crypto.randomBytes(32), "p1")
        // Sealing 32 bytes gives 60, so each seal adds 28 bytes.
        assertEquals(60, sealed.size)
        val plain = "secret".toByteArray()
        val box = MasterKey.aeadSeal(key, plain, "p1")
        assertArrayEquals(plain, MasterKey.aeadOpen(key, box, "p1"))
        // A wrong key, a wrong purpose, one changed byte at offset 14 or a box cut to 20 bytes all
        // give null rather than an exception.
        assertNull(MasterKey.aeadOpen(Crypto.randomBytes(32), box, "p1"))
        assertNull(MasterKey.aeadOpen(key, box, "p2"))
        assertNull(MasterKey.aeadOpen(key, box.copyOf().also { it[14] = (it[14] + 1).toByte() }, "p1"))
        assertNull(MasterKey.aeadOpen(key, box.copyOf(20), "p1"))
    }

    @Test
    fun pbkdf2MatchesThePublishedSha256Vectors() {
        val p = "password".toByteArray()
        val s = "salt".toByteArray()
        // Iterations 1 and 4096 over password and salt must give these exact outputs.
        assertEquals("120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b", Hex.encode(Pbkdf2.deriveKey(p, s, 1)))
        assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a", Hex.encode(Pbkdf2.deriveKey(p, s, 4096)))
    }

    @Test
    fun lockJsonRoundTripsAndRefusesMalformedInput() {
        val map = linkedMapOf<String, Any?>(
            "s" to "q\"b\\s/\n\t\u0001é", "n" to -42L, "big" to Long.MAX_VALUE, "t" to true, "f" to false, "z" to null,
            "o" to linkedMapOf<String, Any?>("e" to linkedMapOf<String, Any?>(), "x" to 0L),
        )
        assertEquals(map, LockJson.parseObject(LockJson.write(map)))
        assertEquals(mapOf("a" to "é/"), LockJson.parseObject(" {\"a\" : \"\\u00e9\\/\"}\n"))
        // Refused inputs are empty text, a top-level array, truncation, trailing commas or text,
        // duplicate keys, fractions, leading zeros, unknown or short escapes, unterminated
        // strings, raw control characters, misspelled literals, arrays as values, numbers beyond
        // Long and 40 levels of nesting.
        val bad = listOf(
            "", "[]", "{", "{\"a\"}", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":1,\"a\":2}", "{\"a\":1.5}",
            "{\"a\":01}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":\"open}", "{\"a\":\"\u0001\"}",
            "{\"a\":tru}", "{\"a\":[1]}", "{\"a\":99999999999999999999}", "{\"a\":".repeat(40) + "1" + "}".repeat(40),
        )
        // Each text is also the assertion message, so a failure names the input that was accepted.
        for (text in bad) assertNull(text, LockJson.parseObject(text))
    }
}
