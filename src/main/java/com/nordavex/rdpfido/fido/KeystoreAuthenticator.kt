/*
 * Keeps phone-held P-256 signing keys in the Android Keystore and uses them to answer WebAuthn
 * registration and assertion requests, with every use of a key gated by the system unlock prompt.
 * A JSON list in private SharedPreferences maps each random credential ID to its keystore alias,
 * relying party ID and signature counter. makeCredential appends to that list and getAssertion
 * bumps a counter in it, and both rewrite the whole list. Each operation generates or loads the
 * key, initialises a Signature, then blocks in unlock until the prompt on the activity's UI thread
 * succeeds, fails or times out. Only after that does it build authenticator data and sign, and
 * cancel() reaches the live prompt through the shared cancellation signal.
 */
package com.nordavex.rdpfido.fido

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.nordavex.rdpfido.core.Base64Url
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.core.beU32Bytes
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone as an authenticator: an ECDSA P-256 key in the Android Keystore,
 * unlocked by fingerprint or screen lock through `android.hardware.biometrics.
 * BiometricPrompt`.
 *
 * On API 30+ the prompt accepts a strong biometric or the device credential,
 * and the key needs a fresh authentication for every use.
 *
 * Hardware: StrongBox when present (API 28+), otherwise the TEE.
 */
class KeystoreAuthenticator(
    context: Context,
    private val activity: () -> Activity?,
    private val prompt: FidoPrompt? = null,
    private val promptTitle: String? = null,
    private val promptSubtitle: String? = null,
) : Authenticator {

    /**
     * The single entry under PREF_KEY holds the whole inventory as one JSON array string.
     */
    private val prefs = context.getSharedPreferences("phone-keys", Context.MODE_PRIVATE)
    override val kind = "phone"

    /**
     * Set by unlock for the prompt in flight and cleared when it ends; volatile because cancel()
     * runs on a different thread from the one waiting in unlock.
     */
    @Volatile private var cancel: CancellationSignal? = null

    // ---- inventory ---------------------------------------------------------

    private class Record(val id: ByteArray, val alias: String, val rpId: String, var counter: Long, val createdAt: Long) {
        /**
         * The id is stored as base64url text because JSON has no byte type; fromJson reverses
         * this.
         */
        fun toJson() = JSONObject()
            .put("id", Base64Url.encode(id))
            .put("alias", alias)
            .put("rpId", rpId)
            .put("counter", counter)
            .put("createdAt", createdAt)
        companion object {
            // Returns null when the id does not decode, so records() drops that entry; a missing
            // counter or createdAt reads as 0.
            fun fromJson(o: JSONObject): Record? {
                val id = Base64Url.decode(o.optString("id")) ?: return null
                return Record(id, o.optString("alias"), o.optString("rpId"), o.optLong("counter", 0), o.optLong("createdAt", 0))
            }
        }
    }

    /**
     * Parses a fresh copy on every call, so callers change their own list and must pass it to save
     * for the change to persist. An absent value yields an empty list, and a parse failure is only
     * logged, keeping the entries read before it.
     */
    private fun records(): MutableList<Record> {
        val raw = prefs.getString(PREF_KEY, "[]") ?: "[]"
        val out = mutableListOf<Record>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) Record.fromJson(a.getJSONObject(i))?.let(out::add)
        } catch (e: Exception) {
            Log.w("phone key records unreadable: ${e.message}")
        }
        return out
    }

    /**
     * Overwrites the whole inventory; commit writes synchronously, so for example a bumped counter
     * is stored before the method that bumped it goes on.
     */
    private fun save(list: List<Record>) {
        val a = JSONArray()
        list.forEach { a.put(it.toJson()) }
        prefs.edit().putString(PREF_KEY, a.toString()).commit()
    }

    fun credentialCount(): Int = records().size

    /**
     * Returns matching IDs in stored order; an unknown rpId gives an empty list.
     */
    fun credentialsFor(rpId: String): List<ByteArray> = records().filter { it.rpId == rpId }.map { it.id }

    /** Forget every phone key - both the inventory and the keys themselves. */
    fun deleteAll() {
        // An AndroidKeyStore instance must be loaded with null before use. Each deletion is
        // wrapped so one missing alias does not stop the rest, and the inventory is emptied either
        // way.
        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        records().forEach { runCatching { ks.deleteEntry(it.alias) } }
        save(emptyList())
    }

    // ---- availability ------------------------------------------------------

    companion object {
        private const val STORE = "AndroidKeyStore"
        private const val PREF_KEY = "credentials"

        // all-zero AAGUID
        private val AAGUID = ByteArray(16)

        /** True if Android will show a usable unlock prompt on this phone. */
        fun available(context: Context): Boolean {
            // Returns false when the service is absent. On API 30+ it asks about strong biometrics
            // or the device credential, the same set the prompt and key spec allow; older releases
            // only have the parameterless check.
            val bm = context.getSystemService(BiometricManager::class.java) ?: return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
                val cred = BiometricManager.Authenticators.DEVICE_CREDENTIAL
                bm.canAuthenticate(strong or cred) == BiometricManager.BIOMETRIC_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            }
        }
    }

    // ---- internals ---------------------------------------------------------

    private fun coseKey(pub: ECPublicKey): ByteArray {
        // BigInteger.toByteArray is signed big-endian, so a coordinate with its top bit set gains
        // a leading zero byte and a small one comes out shorter; fixed32 brings both to exactly 32
        // bytes.
        val x = fixed32(pub.w.affineX.toByteArray())
        val y = fixed32(pub.w.affineY.toByteArray())
        // Integer keys are kept in insertion order; -2 and -3 carry the x and y coordinates as
        // byte strings.
        return Cbor.encode(linkedMapOf<Long, Any?>(
            1L to 2L,      // kty: EC2
            3L to -7L,     // alg: ES256
            -1L to 1L,     // crv: P-256
            -2L to x,
            -3L to y,
        ))
    }

    /**
     * Example: a 33-byte value keeps its last 32 bytes, dropping the sign byte, and a 31-byte
     * value gets one zero byte prepended.
     */
    private fun fixed32(v: ByteArray): ByteArray = when {
        v.size == 32 -> v
        v.size > 32 -> v.copyOfRange(v.size - 32, v.size)
        else -> ByteArray(32 - v.size) + v
    }

    /**
     * Nothing is returned; the keystore holds the pair and callers fetch it by alias. Any
     * exception from the StrongBox attempt leads to the TEE attempt, and a failure there
     * propagates.
     */
    private fun generate(alias: String) {
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
        try {
            gen.initialize(spec(alias, strongBox = true))
            gen.generateKeyPair()
            Log.i("phone key $alias generated in StrongBox")
        } catch (e: Exception) {
            // StrongBox missing or refused: fall back to the TEE
            gen.initialize(spec(alias, strongBox = false))
            gen.generateKeyPair()
            Log.i("phone key $alias generated in the TEE (${e.javaClass.simpleName})")
        }
    }

    /**
     * The key can only sign, only with SHA-256, and only after user authentication; strongBox
     * takes effect only on API 28+.
     */
    private fun spec(alias: String, strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(false)   // a new finger must not brick the key
        // Below API 30 this call does not exist, so there the key carries only
        // setUserAuthenticationRequired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // timeout 0: every use of the key needs a fresh authentication
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        }
        @Suppress("DEPRECATION")
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(true)
        }
        return b.build()
    }

    /** Run the framework prompt over an initialised Signature and hand back
     *  the unlocked Signature.  Blocking - call off the UI thread. */
    private fun unlock(signature: Signature, title: String, subtitle: String): Signature {
        // A live activity is needed to host the prompt; without one the operation fails as
        // Unavailable before anything is shown.
        val act = activity() ?: throw FidoException(FidoStatus.Unavailable, "no activity for the biometric prompt")
        val latch = CountDownLatch(1)
        // These are written by the callbacks on the UI thread and read here only after the latch
        // opens.
        var result: BiometricPrompt.AuthenticationResult? = null
        var failure: FidoException? = null
        val signal = CancellationSignal().also { cancel = it }
        // The callbacks and the negative button also run on the UI thread.
        val runUi = Executor { r -> act.runOnUiThread(r) }

        // The prompt is built and shown on the UI thread, while the calling thread waits on the
        // latch.
        act.runOnUiThread {
            try {
                val b = BiometricPrompt.Builder(act)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                // On API 30+ the device credential is accepted, so no negative button is set;
                // earlier releases get a Cancel button that only fires the cancellation signal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    b.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                } else {
                    b.setNegativeButton("Cancel", runUi) { _, _ -> signal.cancel() }
                }
                // The CryptoObject binds the unlock to this Signature, so a successful result
                // carries it back authorised for signing.
                b.build().authenticate(
                    BiometricPrompt.CryptoObject(signature),
                    signal,
                    runUi,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                            result = r
                            latch.countDown()
                        }
                        // User cancel, system cancel and the negative button map to Cancelled; any
                        // other error code maps to Failed with the system's message.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            val cancelled = errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                                errorCode == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
                            failure = FidoException(
                                if (cancelled) FidoStatus.Cancelled else FidoStatus.Failed,
                                errString.toString(),
                            )
                            latch.countDown()
                        }
                        // onAuthenticationFailed is an ordinary bad finger -
                        // the prompt stays up, so it is not terminal
                    },
                )
            } catch (e: Exception) {
                // Any exception while building or showing the prompt still opens the latch, so the
                // caller fails at once instead of waiting out the timeout.
                failure = FidoException(FidoStatus.Failed, "biometric prompt: ${e.message}")
                latch.countDown()
            }
        }

        // Waits at most 180 seconds; on expiry the prompt is cancelled and TimedOut is thrown.
        if (!latch.await(180, TimeUnit.SECONDS)) {
            signal.cancel()
            throw FidoException(FidoStatus.TimedOut, "no answer to the biometric prompt")
        }
        cancel = null
        // A reported error takes precedence over any result.
        failure?.let { throw it }
        return result?.cryptoObject?.signature
            ?: throw FidoException(FidoStatus.Failed, "no unlocked signature")
    }

    // ---- Authenticator -----------------------------------------------------

    override fun makeCredential(req: MakeCredentialRequest): Registration {
        // Credential IDs are compared by content, because ByteArray equality is by identity.
        val existing = records()
        for (id in req.excludeCredentialIds) if (existing.any { it.id.contentEquals(id) })
            throw FidoException(FidoStatus.AlreadyRegistered, "this phone is already registered")

        // 32 random bytes; the alias adds the hex of the first 8 bytes, which is 16 characters,
        // after the fixed prefix.
        val credId = Crypto.randomBytes(32)
        val alias = "rdpfido-cred-${Hex.encode(credId.copyOf(8))}"
        generate(alias)

        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        // The public key is read from the alias's certificate before the prompt, since public-key
        // use is not bound to authentication.
        val pub = ks.getCertificate(alias).publicKey as ECPublicKey

        prompt?.show("Confirm with your fingerprint or screen lock")
        val key = ks.getKey(alias, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
        // unlock blocks, so makeCredential must run off the UI thread; the default subtitle shows
        // the request's user name.
        val s = unlock(sig, promptTitle ?: "Register this phone", promptSubtitle ?: "Machine: ${req.userName}")

        // "none" attestation carries no signature; this one is discarded
        try {
            // A failure here does not stop registration, since nothing below depends on it.
            s.update(byteArrayOf(0))
            s.sign()
        } catch (e: Exception) {
            // ignored: the result is not used
        }

        val cose = coseKey(pub)
        // no extensions -> ED clear, UP UV AT set
        val authData = ByteArrayOutputStream().apply {
            // Layout: 32-byte rpId hash, flags, 4-byte big-endian counter 0, 16-byte AAGUID,
            // 2-byte big-endian ID length, the ID, then the COSE key; 0x45 is AT 0x40, UV 0x04 and
            // UP 0x01.
            write(Crypto.sha256(req.rpId))
            write(0x45)
            write(beU32Bytes(0))
            write(AAGUID)
            // For the 32-byte ID this writes 0x00 0x20.
            write(byteArrayOf(((credId.size ushr 8) and 0xFF).toByte(), (credId.size and 0xFF).toByte()))
            write(credId)
            write(cose)
        }.toByteArray()

        // The credential is recorded only after key generation and the prompt have succeeded, and
        // its counter starts at 0.
        existing.add(Record(credId, alias, req.rpId, counter = 0, createdAt = System.currentTimeMillis() / 1000))
        save(existing)

        return Registration(
            credentialId = credId,
            attestationObject = WebAuthn.buildNoneAttestationObject(authData),
            "none",
        )
    }

    override fun getAssertion(req: GetAssertionRequest): Assertion {
        val existing = records()
        // allowCredentialIds is searched in the caller's order and the first ID stored here wins;
        // an empty list or no match gives NoMatchingKey.
        val record = req.allowCredentialIds.firstNotNullOfOrNull { id -> existing.firstOrNull { it.id.contentEquals(id) } }
            ?: throw FidoException(FidoStatus.NoMatchingKey, "this phone is not registered on that machine")

        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        // as? turns a missing alias, where getKey yields null, into a Failed error instead of a
        // cast exception.
        val key = ks.getKey(record.alias, null) as? PrivateKey
            ?: throw FidoException(FidoStatus.Failed, "the phone key is gone from the keystore")
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }

        prompt?.show("Confirm with your fingerprint or screen lock")
        val s = unlock(sig, promptTitle ?: "Unlock remote access", promptSubtitle ?: "Confirm it is you")

        // The counter is bumped and saved before signing, so a new credential's first assertion
        // reports 1 and a later signing failure still uses up that value.
        record.counter += 1
        save(existing)

        // 37 bytes with no AT flag, since no credential data follows; a counter of 1 is written as
        // 00 00 00 01.
        val authData = ByteArrayOutputStream().apply {
            write(Crypto.sha256(req.rpId))
            write(0x05)   // UP UV: this phone *did* verify the user
            write(beU32Bytes(record.counter))
        }.toByteArray()
        // The signature covers authenticatorData followed by the client data hash, the order a
        // WebAuthn verifier rebuilds.
        s.update(authData)
        s.update(req.clientDataHash)

        return Assertion(credentialId = record.id, authenticatorData = authData, signature = s.sign())
    }

    override fun cancel() {
        // Has no effect when no prompt is in flight.
        cancel?.cancel()
    }
}
