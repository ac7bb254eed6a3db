/*
 * Checks WebAuthn data on the server side. It builds and checks clientDataJSON and parses
 * authenticatorData into flags, a sign count and an optional credential id with its COSE key. It
 * turns an ES256 P-256 COSE key into a stored JSON string and back into a PublicKey, and both
 * directions go through p256Key, which rejects points that are not on the curve. verify checks an
 * ECDSA signature over authenticatorData followed by the SHA-256 of clientDataJSON. The only state
 * is the curve parameters, loaded once, and failures come back as null, false or an error string
 * instead of exceptions.
 */
package com.nordavex.rdpfido.lock

import com.nordavex.rdpfido.core.Base64Url
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.fido.Cbor
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * Stateless WebAuthn server-side verification helpers (pure Kotlin/JVM, no
 * Android dependency).
 */
object KeyProof {
    // Authenticator data flag bits.
    const val FLAG_USER_PRESENT = 0x01
    const val FLAG_USER_VERIFIED = 0x04
    const val FLAG_ATTESTED_CREDENTIAL = 0x40
    const val FLAG_EXTENSION_DATA = 0x80

    private const val COSE_KTY_EC2 = 2L
    private const val COSE_ALG_ES256 = -7L
    private const val COSE_CRV_P256 = 1L

    /**
     * Loaded once on first use; if AlgorithmParameters cannot supply the spec, a throwaway key
     * pair is generated only to read its curve parameters.
     */
    private val p256: ECParameterSpec by lazy {
        try {
            val ap = AlgorithmParameters.getInstance("EC")
            ap.init(ECGenParameterSpec("secp256r1"))
            ap.getParameterSpec(ECParameterSpec::class.java)
        } catch (e: Exception) {
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            (kpg.generateKeyPair().public as ECPublicKey).params
        }
    }

    /** Build clientDataJSON bytes for a ceremony. */
    fun buildClientDataJson(type: String, challenge: ByteArray, origin: String): ByteArray {
        // LinkedHashMap keeps insertion order, so the JSON is always written as type, challenge,
        // origin, crossOrigin.
        val obj = LinkedHashMap<String, Any>()
        obj["type"] = type
        obj["challenge"] = Base64Url.encode(challenge)
        obj["origin"] = origin
        obj["crossOrigin"] = false
        return LockJson.write(obj).toByteArray(Charsets.UTF_8)
    }

    /** Returns null if valid, else an error string. */
    fun checkClientDataJson(clientDataJson: ByteArray, type: String, challenge: ByteArray, origin: String): String? {
        // Checks run in order and the first failure's message is returned; a null from parseObject
        // is reported as not JSON.
        val obj = LockJson.parseObject(String(clientDataJson, Charsets.UTF_8)) ?: return "clientData is not JSON"
        if (obj["type"] != type) return "clientData type mismatch"
        val c = obj["challenge"] as? String
        // A missing challenge, a non-string challenge and one that Base64Url.decode turns into
        // null all give this same error.
        val challengeBytes = c?.let { Base64Url.decode(it) } ?: return "clientData challenge is not base64url"
        if (!Crypto.constantTimeEquals(challengeBytes, challenge)) return "clientData challenge mismatch"
        if (obj["origin"] != origin) return "clientData origin mismatch"
        // Only an explicit true fails; an absent or false crossOrigin passes.
        if (obj["crossOrigin"] == true) return "crossOrigin not allowed"
        return null
    }

    /** Parsed authenticatorData. */
    class AuthenticatorData(
        val rpIdHash: ByteArray,
        val flags: Int,
        val signCount: Long,
        val credentialId: ByteArray?,
        val coseKey: Map<*, *>?,
    ) {
        /**
         * Named infix and binds tighter than !=, so this reads (flags and mask) != 0.
         */
        val userPresent get() = flags and FLAG_USER_PRESENT != 0
        val userVerified get() = flags and FLAG_USER_VERIFIED != 0
    }

    /**
     * Needs at least 37 bytes: a 32-byte RP ID hash, 1 flag byte and a 4-byte counter; any layout
     * mismatch gives null.
     */
    fun parseAuthenticatorData(data: ByteArray): AuthenticatorData? {
        if (data.size < 37) return null
        val flags = data[32].toInt() and 0xff
        var signCount = 0L
        // Big-endian: counter bytes 00 00 01 02 give 258.
        for (i in 33..36) signCount = (signCount shl 8) or (data[i].toLong() and 0xffL)
        var offset = 37
        var credentialId: ByteArray? = null
        var coseKey: Map<*, *>? = null

        return try {
            if (flags and FLAG_ATTESTED_CREDENTIAL != 0) {
                // The 16-byte AAGUID and the 2-byte length must fit; the AAGUID is skipped and not
                // kept.
                if (data.size < offset + 18) return null
                offset += 16
                // Big-endian 16-bit length, so bytes 01 00 give 256; only 1 to 1023 is accepted.
                val credLen = ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
                offset += 2
                if (credLen == 0 || credLen > 1023) return null
                if (data.size < offset + credLen) return null
                credentialId = data.copyOfRange(offset, offset + credLen)
                offset += credLen
                // Cbor.decode returns the value and the offset just past it, where extensions or
                // the end of the data must begin.
                val (key, newOffset) = Cbor.decode(data, offset)
                offset = newOffset
                coseKey = key as? Map<*, *> ?: return null
            }
            if (flags and FLAG_EXTENSION_DATA != 0) {
                if (offset >= data.size) return null
                // Extension contents are decoded only to step past them.
                val (_, newOffset) = Cbor.decode(data, offset)
                offset = newOffset
            }
            // Trailing bytes after the last expected field make the whole structure invalid.
            if (offset != data.size) return null
            AuthenticatorData(data.copyOf(32), flags, signCount, credentialId, coseKey)
        } catch (e: Exception) {
            null
        }
    }

    /** Extract authData bytes from an attestation object (CBOR map field). */
    fun authDataOfAttestation(attestationObject: ByteArray): ByteArray? {
        return try {
            val att = Cbor.decodeOne(attestationObject) as? Map<*, *> ?: return null
            att["authData"] as? ByteArray
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the key only if y² = x³ + ax + b mod p holds, so off-curve coordinates never reach
     * KeyFactory.
     */
    private fun p256Key(x: ByteArray, y: ByteArray): PublicKey? {
        if (x.size != 32 || y.size != 32) return null
        val curve = p256.curve
        val field = curve.field as? ECFieldFp ?: return null
        val p = field.p
        val xBig = BigInteger(1, x)
        val yBig = BigInteger(1, y)
        // Coordinates must already be reduced below the field prime.
        if (xBig >= p || yBig >= p) return null
        val lhs = yBig.multiply(yBig).mod(p)
        val rhs = xBig.pow(3).add(curve.a.multiply(xBig)).add(curve.b).mod(p)
        if (lhs != rhs) return null
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(xBig, yBig), p256))
        } catch (e: Exception) {
            null
        }
    }

    /** Serialize a COSE P-256 key to a JSON string.
     *  Returns null if not an ES256 P-256 key. */
    fun serializeCoseKey(cose: Map<*, *>): String? {
        // COSE integer labels: 1 is kty, 3 is alg, -1 is crv, -2 is x and -3 is y.
        if (cose[1L] != COSE_KTY_EC2 || cose[3L] != COSE_ALG_ES256 || cose[-1L] != COSE_CRV_P256) return null
        val x = cose[-2L] as? ByteArray ?: return null
        val y = cose[-3L] as? ByteArray ?: return null
        // The key is discarded; the call only rejects invalid points.
        p256Key(x, y) ?: return null // curve-valid
        val obj = LinkedHashMap<String, Any>()
        obj["alg"] = COSE_ALG_ES256
        obj["kty"] = "EC2"
        obj["crv"] = COSE_CRV_P256
        obj["x"] = Base64Url.encode(x)
        obj["y"] = Base64Url.encode(y)
        return LockJson.write(obj)
    }

    /** Deserialize a stored JSON key string back to a PublicKey. */
    fun deserializePublicKey(text: String): PublicKey? {
        val obj = LockJson.parseObject(text) ?: return null
        // Accepts only the form serializeCoseKey writes, and p256Key checks the point on the curve
        // again.
        if (obj["alg"] != COSE_ALG_ES256 || obj["kty"] != "EC2" || obj["crv"] != COSE_CRV_P256) return null
        val x = (obj["x"] as? String)?.let { Base64Url.decode(it) } ?: return null
        val y = (obj["y"] as? String)?.let { Base64Url.decode(it) } ?: return null
        return p256Key(x, y)
    }

    fun verify(key: PublicKey, authenticatorData: ByteArray, clientDataJson: ByteArray, signature: ByteArray): Boolean {
        // An empty signature is rejected up front; provider exceptions such as a malformed
        // encoding also give false.
        if (signature.isEmpty()) return false
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(key)
            sig.update(authenticatorData)
            // The signed message is authenticatorData followed by SHA-256(clientDataJSON), fed in
            // as two updates.
            sig.update(Crypto.sha256(clientDataJson))
            sig.verify(signature)
        } catch (e: Exception) {
            false
        }
    }
}
