// Stand-in for a FIDO security key (a device, not rebuilt here): a plain software CTAP2
// authenticator. It answers raw CTAP2 requests (command byte + CBOR) with raw responses (status
// byte + CBOR); the NFC and USB stand-ins (KeyNfc.kt, KeyUsb.kt) carry them to the app.
package stubs.key

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A security key: authenticatorGetInfo, authenticatorMakeCredential (a fresh ES256 key per
 * credential, "packed" self attestation, the excludeList honoured), authenticatorGetAssertion
 * (allowList, one signature counter for the key, ES256 over authData || clientDataHash) and
 * authenticatorClientPIN (protocols 2 and 1: getPINRetries, getKeyAgreement, getPinToken and
 * getPinUvAuthTokenUsingPinWithPermissions) when [pin] is set, with 8 retries and a block after
 * three wrong PINs in one power-up. Credentials are not discoverable and live in memory.
 *
 * [versions] without a "FIDO_2_x" entry makes a U2F-only key: it still names its versions, but
 * the transports refuse CTAP2 framing and the commands other than getInfo are not known.
 * [builtInUv] is a key that verifies its user itself (a fingerprint) when touched.
 */
class SoftKey(
    val pin: String? = null,
    val builtInUv: Boolean = false,
    val versions: List<String> = listOf("FIDO_2_0", "FIDO_2_1"),
    val pinProtocols: List<Long> = listOf(2L, 1L),
) {
    class Credential(val id: ByteArray, val rpId: String, val userId: ByteArray, val keys: KeyPair)

    private class Token(val value: ByteArray, val permissions: Long, val rpId: String?)
    private class Refused(val code: Int) : Exception()

    val ctap2: Boolean get() = versions.any { it.startsWith("FIDO_2") }
    val credentials = mutableListOf<Credential>()
    var counter = 0L
        private set
    var pinRetries = 8
        private set

    /** True while the phone holds the key open (NFC connected, USB interface claimed). */
    @Volatile var inUse = false

    private val random = SecureRandom()
    private var wrongSincePowerUp = 0
    private var agreement = p256()
    private var token: Token? = null

    /** The key is powered (tapped, plugged in): the PIN block of this power-up and the token go. */
    @Synchronized
    fun powerUp() {
        wrongSincePowerUp = 0
        agreement = p256()
        token = null
    }

    /**
     * One CTAP2 request. [presence] waits for the user's touch and answers 0, or the CTAP error
     * that ends the wait (0x2D cancelled, 0x2F not touched in time).
     */
    @Synchronized
    fun process(request: ByteArray, presence: () -> Int): ByteArray {
        if (request.isEmpty()) return byteArrayOf(ERR_INVALID_LENGTH.toByte())
        return try {
            val p = if (request.size == 1) emptyMap<Any?, Any?>()
            else KeyCbor.decode(request.copyOfRange(1, request.size)) as? Map<*, *> ?: throw Refused(ERR_CBOR_TYPE)
            // Only getInfo, makeCredential, getAssertion and clientPIN are known.
            // authenticatorReset and the other CTAP2 commands give ERR_INVALID_COMMAND, unlike a
            // real CTAP2 key, which implements reset.
            val out: Map<Any, Any?> = when (request[0].toInt()) {
                0x04 -> getInfo()
                0x01 -> if (ctap2) makeCredential(p, presence) else throw Refused(ERR_INVALID_COMMAND)
                0x02 -> if (ctap2) getAssertion(p, presence) else throw Refused(ERR_INVALID_COMMAND)
                0x06 -> if (ctap2) clientPin(p) else throw Refused(ERR_INVALID_COMMAND)
                else -> throw Refused(ERR_INVALID_COMMAND)
            }
            byteArrayOf(0) + KeyCbor.encode(out)
        } catch (e: Refused) {
            byteArrayOf(e.code.toByte())
        } catch (e: KeyCbor.Invalid) {
            byteArrayOf(ERR_INVALID_CBOR.toByte())
        }
    }

    private fun getInfo(): Map<Any, Any?> {
        val options = linkedMapOf<Any, Any?>("rk" to false, "up" to true, "plat" to false, "clientPin" to (pin != null))
        if (builtInUv) options["uv"] = true
        if ("FIDO_2_1" in versions) options["pinUvAuthToken"] = true
        return mapOf(1L to versions, 3L to AAGUID, 4L to options, 5L to 1200L, 6L to pinProtocols)
    }

    private fun makeCredential(p: Map<*, *>, presence: () -> Int): Map<Any, Any?> {
        val hash = p.need<ByteArray>(1L)
        val rpId = p.need<Map<*, *>>(2L).need<String>("id")
        val userId = p.need<Map<*, *>>(3L).need<ByteArray>("id")
        if (p.need<List<*>>(4L).none { it is Map<*, *> && it["alg"] == -7L && it["type"] == "public-key" }) {
            throw Refused(ERR_UNSUPPORTED_ALGORITHM)
        }
        val options = p.opt<Map<*, *>>(7L)
        if (options?.get("rk") == true) throw Refused(ERR_UNSUPPORTED_OPTION)
        val uv = verified(p, 8L, 9L, hash, PERM_MC, rpId, options)
        // A key with a PIN makes credentials only for a verified user (makeCredUvNotRqd is not set).
        if (!uv && pin != null) throw Refused(ERR_PUAT_REQUIRED)
        val excluded = p.opt<List<*>>(5L).orEmpty().any { e ->
            val id = (e as? Map<*, *>)?.get("id") as? ByteArray
            credentials.any { it.rpId == rpId && it.id.contentEquals(id) }
        }
        touch(presence)
        if (excluded) throw Refused(ERR_CREDENTIAL_EXCLUDED)
        val cred = Credential(ByteArray(48).also(random::nextBytes), rpId, userId, p256())
        credentials += cred
        val pub = cred.keys.public as ECPublicKey
        val cose = KeyCbor.encode(mapOf(1L to 2L, 3L to -7L, -1L to 1L, -2L to fixed32(pub.w.affineX), -3L to fixed32(pub.w.affineY)))
        val authData = authData(rpId, FLAG_UP or FLAG_AT or (if (uv) FLAG_UV else 0)) + AAGUID +
            byteArrayOf((cred.id.size ushr 8).toByte(), cred.id.size.toByte()) + cred.id + cose
        return mapOf(1L to "packed", 2L to authData, 3L to mapOf("alg" to -7L, "sig" to sign(cred, authData + hash)))
    }

    private fun getAssertion(p: Map<*, *>, presence: () -> Int): Map<Any, Any?> {
        val rpId = p.need<String>(1L)
        val hash = p.need<ByteArray>(2L)
        val options = p.opt<Map<*, *>>(5L)
        val uv = verified(p, 6L, 7L, hash, PERM_GA, rpId, options)
        val allow = p.opt<List<*>>(3L).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("id") as? ByteArray }
        val cred = credentials.firstOrNull { c -> c.rpId == rpId && allow.any { it.contentEquals(c.id) } }
            ?: throw Refused(ERR_NO_CREDENTIALS)
        val up = options?.get("up") != false
        if (up) touch(presence)
        val authData = authData(rpId, (if (up) FLAG_UP else 0) or (if (uv) FLAG_UV else 0))
        return mapOf(1L to mapOf("id" to cred.id, "type" to "public-key"), 2L to authData, 3L to sign(cred, authData + hash))
    }

    private fun clientPin(p: Map<*, *>): Map<Any, Any?> {
        val protocol = p.need<Long>(1L)
        if (protocol !in pinProtocols) throw Refused(ERR_INVALID_PARAMETER)
        // Only getPINRetries, getKeyAgreement and the two token subcommands are served. setPIN and
        // changePIN give ERR_INVALID_SUBCOMMAND, so the PIN stays the one given at construction,
        // where a real key lets the platform set and change it.
        return when (val sub = p.need<Long>(2L)) {
            1L -> mapOf(3L to pinRetries.toLong())
            2L -> mapOf(1L to coseAgreement())
            5L, 9L -> {
                if (sub == 9L && "FIDO_2_1" !in versions) throw Refused(ERR_INVALID_SUBCOMMAND)
                val platformKey = p.need<Map<*, *>>(3L)
                val pinHashEnc = p.need<ByteArray>(6L)
                val permissions = if (sub == 9L) p.need<Long>(9L) else PERM_MC or PERM_GA
                if (permissions == 0L) throw Refused(ERR_INVALID_PARAMETER)
                if (pin == null) throw Refused(ERR_PIN_NOT_SET)
                if (pinRetries == 0) throw Refused(ERR_PIN_BLOCKED)
                if (wrongSincePowerUp >= 3) throw Refused(ERR_PIN_AUTH_BLOCKED)
                val secret = sharedSecret(protocol, platformKey)
                pinRetries--
                val pinHash = cipher(protocol, secret, pinHashEnc, Cipher.DECRYPT_MODE)
                if (!MessageDigest.isEqual(pinHash, sha256(pin.toByteArray(Charsets.UTF_8)).copyOf(16))) {
                    agreement = p256()
                    wrongSincePowerUp++
                    throw Refused(
                        when {
                            pinRetries == 0 -> ERR_PIN_BLOCKED
                            wrongSincePowerUp >= 3 -> ERR_PIN_AUTH_BLOCKED
                            else -> ERR_PIN_INVALID
                        },
                    )
                }
                pinRetries = 8
                wrongSincePowerUp = 0
                val t = Token(ByteArray(32).also(random::nextBytes), permissions, p[0x0AL] as? String)
                token = t
                mapOf(2L to cipher(protocol, secret, t.value, Cipher.ENCRYPT_MODE))
            }
            else -> throw Refused(ERR_INVALID_SUBCOMMAND)
        }
    }

    /**
     * Whether the request proves a verified user: a pinUvAuthParam that is the MAC of the client
     * data hash under the current token (with the permission and, when bound, the rpId), or "uv"
     * asked of a key with built-in verification.
     */
    private fun verified(p: Map<*, *>, paramKey: Long, protocolKey: Long, hash: ByteArray, permission: Long, rpId: String, options: Map<*, *>?): Boolean {
        val param = p.opt<ByteArray>(paramKey)
        if (param != null) {
            val protocol = p.need<Long>(protocolKey)
            if (protocol !in pinProtocols) throw Refused(ERR_INVALID_PARAMETER)
            val t = token ?: throw Refused(ERR_PIN_AUTH_INVALID)
            val mac = hmac(t.value, hash).let { if (protocol == 1L) it.copyOf(16) else it }
            if (!MessageDigest.isEqual(mac, param) || t.permissions and permission == 0L || (t.rpId != null && t.rpId != rpId)) {
                throw Refused(ERR_PIN_AUTH_INVALID)
            }
            return true
        }
        // A key with built-in verification counts "uv" as met here with no check of its own, where
        // a real key first matches the user's fingerprint.
        if (options?.get("uv") == true) {
            if (!builtInUv) throw Refused(ERR_INVALID_OPTION)
            return true
        }
        return false
    }

    private fun touch(presence: () -> Int) {
        val status = presence()
        if (status != 0) throw Refused(status)
    }

    private fun authData(rpId: String, flags: Int): ByteArray {
        val n = ++counter
        return sha256(rpId.toByteArray(Charsets.UTF_8)) + byteArrayOf(flags.toByte()) +
            ByteArray(4) { (n ushr (8 * (3 - it))).toByte() }
    }

    private fun sign(cred: Credential, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(cred.keys.private); update(data); sign() }

    // --- ClientPIN protocols ----------------------------------------------------------------

    private fun coseAgreement(): Map<Any, Any?> {
        val w = (agreement.public as ECPublicKey).w
        return mapOf(1L to 2L, 3L to -25L, -1L to 1L, -2L to fixed32(w.affineX), -3L to fixed32(w.affineY))
    }

    /** ECDH with the platform's COSE key; protocol 2: HKDF into HMAC key || AES key, 1: SHA-256. */
    private fun sharedSecret(protocol: Long, cose: Map<*, *>): ByteArray {
        val x = cose.need<ByteArray>(-2L)
        val y = cose.need<ByteArray>(-3L)
        if (cose[1L] != 2L || cose[-1L] != 1L || x.size != 32 || y.size != 32) throw Refused(ERR_INVALID_PARAMETER)
        val z = try {
            val params = (agreement.public as ECPublicKey).params
            val peer = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), params))
            KeyAgreement.getInstance("ECDH").run { init(agreement.private); doPhase(peer, true); generateSecret() }
        } catch (e: Exception) {
            throw Refused(ERR_INVALID_PARAMETER)
        }
        if (protocol == 1L) return sha256(z)
        val prk = hmac(ByteArray(32), z)
        return hmac(prk, "CTAP2 HMAC key".toByteArray() + byteArrayOf(1)) + hmac(prk, "CTAP2 AES key".toByteArray() + byteArrayOf(1))
    }

    /** AES-256-CBC without padding; protocol 2 carries a random IV in front, protocol 1 a zero IV. */
    private fun cipher(protocol: Long, secret: ByteArray, data: ByteArray, mode: Int): ByteArray {
        val key = SecretKeySpec(if (protocol == 2L) secret.copyOfRange(32, 64) else secret, "AES")
        val c = Cipher.getInstance("AES/CBC/NoPadding")
        if (protocol == 1L) {
            if (data.size % 16 != 0) throw Refused(ERR_INVALID_PARAMETER)
            c.init(mode, key, IvParameterSpec(ByteArray(16)))
            return c.doFinal(data)
        }
        if (mode == Cipher.ENCRYPT_MODE) {
            val iv = ByteArray(16).also(random::nextBytes)
            c.init(mode, key, IvParameterSpec(iv))
            return iv + c.doFinal(data)
        }
        if (data.size < 32 || data.size % 16 != 0) throw Refused(ERR_INVALID_PARAMETER)
        c.init(mode, key, IvParameterSpec(data.copyOf(16)))
        return c.doFinal(data, 16, data.size - 16)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    private fun p256(): KeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }

    private fun fixed32(v: BigInteger): ByteArray = v.toByteArray().let {
        if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
    }

    private inline fun <reified T> Map<*, *>.opt(key: Any): T? = this[key]?.let { it as? T ?: throw Refused(ERR_CBOR_TYPE) }
    private inline fun <reified T> Map<*, *>.need(key: Any): T = opt<T>(key) ?: throw Refused(ERR_MISSING_PARAMETER)

    companion object {
        /** The model's AAGUID. */
        val AAGUID = "stand-in-key-v1!".toByteArray(Charsets.US_ASCII)

        const val PERM_MC = 0x01L
        const val PERM_GA = 0x02L
        const val FLAG_UP = 0x01
        const val FLAG_UV = 0x04
        const val FLAG_AT = 0x40

        const val ERR_INVALID_COMMAND = 0x01
        const val ERR_INVALID_PARAMETER = 0x02
        const val ERR_INVALID_LENGTH = 0x03
        const val ERR_CBOR_TYPE = 0x11
        const val ERR_INVALID_CBOR = 0x12
        const val ERR_MISSING_PARAMETER = 0x14
        const val ERR_CREDENTIAL_EXCLUDED = 0x19
        const val ERR_UNSUPPORTED_ALGORITHM = 0x26
        const val ERR_UNSUPPORTED_OPTION = 0x2B
        const val ERR_INVALID_OPTION = 0x2C
        const val ERR_KEEPALIVE_CANCEL = 0x2D
        const val ERR_NO_CREDENTIALS = 0x2E
        const val ERR_USER_ACTION_TIMEOUT = 0x2F
        const val ERR_PIN_INVALID = 0x31
        const val ERR_PIN_BLOCKED = 0x32
        const val ERR_PIN_AUTH_INVALID = 0x33
        const val ERR_PIN_AUTH_BLOCKED = 0x34
        const val ERR_PIN_NOT_SET = 0x35
        const val ERR_PUAT_REQUIRED = 0x36
        const val ERR_INVALID_SUBCOMMAND = 0x3E
    }
}
