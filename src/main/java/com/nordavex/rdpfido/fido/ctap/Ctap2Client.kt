/*
 * Speaks CTAP2 to a security key through a transport. Each command is one byte followed by a CBOR
 * map, and the reply's first byte is a status that becomes a CtapError when nonzero. GetInfo is
 * fetched once and cached; makeCredential and getAssertion use it to decide whether to ask the key
 * for its own verification or to get a PIN token first. obtainPinToken runs the ClientPIN exchange
 * through a fresh PinProtocol: key agreement, an encrypted PIN hash, then decrypting the returned
 * token, which later MACs the clientDataHash. Both operations loop and retry with a token on
 * PIN-related errors, and translate maps other errors to FidoException.
 */
package com.nordavex.rdpfido.fido.ctap

import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.Assertion
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.fido.Cbor
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoPrompt
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import com.nordavex.rdpfido.fido.PinPrompt
import com.nordavex.rdpfido.fido.Registration
import com.nordavex.rdpfido.fido.WebAuthn
import com.nordavex.rdpfido.fido.cborBytes
import com.nordavex.rdpfido.fido.cborList
import com.nordavex.rdpfido.fido.cborLong
import com.nordavex.rdpfido.fido.cborMap
import com.nordavex.rdpfido.fido.cborString

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * CTAP2 client over a [CtapTransport]. Implements GetInfo, MakeCredential, GetAssertion, and
 * ClientPIN (protocols 1 & 2) to obtain a pinUvAuthToken when the key needs a PIN.
 */
class Ctap2Client(
    private val transport: CtapTransport,
    private val prompt: FidoPrompt?,
    private val pinPrompt: PinPrompt?,
) : Authenticator {

    /**
     * Reports the transport's name. The same name, compared with "NFC", chooses the wording of the
     * touch prompt.
     */
    override val kind get() = transport.name

    /**
     * Holds the raw status byte from a nonzero reply, and the message prints it as two uppercase
     * hex digits: code 0x31 gives "CTAP2 error 0x31". translate turns it into a user-facing
     * FidoException.
     */
    class CtapError(val code: Int) : Exception("CTAP2 error 0x${"%02X".format(code)}")

    /**
     * A parsed subset of the GetInfo reply. options keeps only String-to-Boolean entries, so an
     * option that is absent reads as false in the accessors below.
     */
    class Info(
        val versions: List<String>,
        val options: Map<String, Boolean>,
        val pinProtocols: List<Long>,
        val maxMsgSize: Long,
    ) {
        val hasPin get() = options["clientPin"] == true
        val supportsPinToken get() = options["pinUvAuthToken"] == true
        val builtInUv get() = options["uv"] == true
        val alwaysUv get() = options["alwaysUv"] == true
        /**
         * True when any version string starts with FIDO_2, as "FIDO_2_0" or "FIDO_2_1" do. A key
         * listing only "U2F_V2" is refused by both operations.
         */
        val ctap2 get() = versions.any { it.startsWith("FIDO_2") }
    }

    /**
     * Filled by the first getInfo call and reused for the life of this client. Nothing here clears
     * it.
     */
    private var info: Info? = null

    // --- framing: [cmd] + cbor(payload) -> status + cbor(response) ---------------------------

    private fun call(cmd: Int, request: Map<Any, Any>?, timeoutMs: Int): Map<Any, Any> {
        // A null request sends the command byte alone, which is how GetInfo is sent.
        val payload = if (request == null) ByteArray(0) else Cbor.encode(request)
        val data = byteArrayOf(cmd.toByte()) + payload
        // The transport reports phases to this callback. Phase 2 shows the touch prompt.
        val resp = transport.transmit(data, timeoutMs) { phase ->
            if (phase == 2) prompt?.show(if (transport.name == "NFC") "Hold the key on the phone" else "Touch your key")
        }
        if (resp.isEmpty()) throw FidoException(FidoStatus.Failed, "empty CTAP response")
        // Masks to 0..255 because Kotlin bytes are signed, so a status such as 0xF0 would
        // otherwise read as negative.
        val status = resp[0].toInt() and 0xFF
        if (status != 0x00) throw CtapError(status)
        if (resp.size == 1) return emptyMap()   // some commands return no body
        // Only the first CBOR item after the status byte is decoded, and a body that is not a map
        // is rejected.
        val body = Cbor.decodeOne(resp.copyOfRange(1, resp.size))
        @Suppress("UNCHECKED_CAST")
        return body as? Map<Any, Any> ?: throw FidoException(FidoStatus.Failed, "CTAP response is not a map")
    }

    // --- GetInfo -------------------------------------------------------------------------------

    fun getInfo(): Info {
        // Returns the cached result, so repeated operations send GetInfo only once.
        info?.let { return it }
        val m = call(CMD_GET_INFO, null, 3000)
        // GetInfo reply keys: 0x01 versions, 0x04 options, 0x05 maxMsgSize, 0x06 PIN protocols.
        // Elements of an unexpected type are dropped silently.
        val versions = cborList(m, 0x01)?.filterIsInstance<String>().orEmpty()
        val optionsMap = cborMap(m, 0x04) ?: emptyMap()
        val options = optionsMap.mapNotNull { (k, v) -> if (k is String && v is Boolean) k to v else null }.toMap(HashMap())
        val pinProtocols = cborList(m, 0x06)?.filterIsInstance<Long>().orEmpty()
        // Falls back to 1024 when the key reports no maximum message size.
        val maxMsg = cborLong(m, 0x05) ?: 1024
        return Info(versions, options, pinProtocols, maxMsg).also {
            Log.i("authenticator ${transport.name}: versions $versions, options $options, pin protocols $pinProtocols")
            info = it
        }
    }

    // --- PIN ----------------------------------------------------------------------------------

    /** A ClientPIN protocol (1 or 2): ephemeral key agreement, shared-secret encryption and MACs. */
    private class PinProtocol(val version: Long) {
        /**
         * Each instance generates a new P-256 pair, and obtainPinToken builds a new instance per
         * attempt, so every ClientPIN exchange uses a fresh ephemeral key.
         */
        val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        /**
         * Empty until agree runs, so encrypt, decrypt and authenticateWithSecret need agree first.
         * For protocol 2 it holds 64 bytes (HMAC key, then AES key); for protocol 1 it holds 32
         * bytes used for both.
         */
        var sharedSecret = ByteArray(0)

        /** The COSE_Key we send the authenticator (our ephemeral P-256 public key). */
        fun platformKeyAgreement(): Map<Any, Any> {
            val pub = keyPair.public as ECPublicKey
            // BigInteger.toByteArray can give 33 bytes with a leading sign byte, or fewer than 32
            // for a small value. fixed32 makes both coordinates 32 bytes, big-endian.
            val x = pub.w.affineX.toByteArray().fixed32()
            val y = pub.w.affineY.toByteArray().fixed32()
            // COSE_Key labels: 1 kty = 2 (EC2), 3 alg = -25 (ECDH-ES + HKDF-256), -1 crv = 1
            // (P-256), -2 x, -3 y.
            return mapOf(1L to 2L, 3L to -25L, -1L to 1L, -2L to x, -3L to y)
        }

        /** Derive the shared secret from the authenticator's COSE_Key. */
        fun agree(authenticatorKey: Map<Any, Any>) {
            val x = cborBytes(authenticatorKey, -2L) ?: throw FidoException(FidoStatus.Failed, "bad key agreement")
            val y = cborBytes(authenticatorKey, -3L) ?: throw FidoException(FidoStatus.Failed, "bad key agreement")
            // BigInteger(1, …) reads the coordinates as unsigned, so a high first bit is not taken
            // as a sign. The curve parameters come from our own key, so the peer point is treated
            // as a P-256 point.
            val peerSpec = ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)),
                (keyPair.public as ECPublicKey).params)
            val peerKey = KeyFactory.getInstance("EC").generatePublic(peerSpec)
            val ka = KeyAgreement.getInstance("ECDH").apply {
                init(keyPair.private)
                doPhase(peerKey, true)
            }
            val z = ka.generateSecret()   // shared x-coordinate, 32 bytes
            // Protocol 2 uses HKDF from a 32-zero salt; protocol 1 uses SHA-256 of z directly.
            sharedSecret = when (version) {
                2L -> {
                    val salt = ByteArray(32)
                    val prk = Crypto.hkdfExtract(salt, z)
                    Crypto.hkdfExpand(prk, "CTAP2 HMAC key", 32) + Crypto.hkdfExpand(prk, "CTAP2 AES key", 32)
                }
                else -> Crypto.sha256(z)
            }
        }

        /**
         * For protocol 2, bytes 32..63 are the AES key, matching the order in which agree
         * concatenates the HKDF outputs.
         */
        private val aesKey: ByteArray get() = if (version == 2L) sharedSecret.copyOfRange(32, 64) else sharedSecret
        /**
         * For protocol 2, bytes 0..31 are the HMAC key. Protocol 1 uses the whole 32-byte hash for
         * both roles.
         */
        private val hmacKey: ByteArray get() = if (version == 2L) sharedSecret.copyOfRange(0, 32) else sharedSecret

        fun encrypt(plain: ByteArray): ByteArray {
            // NoPadding needs input whose length is a multiple of 16. The PIN hash passed in is
            // exactly 16 bytes.
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            // Protocol 2 puts a random 16-byte IV in front of the ciphertext, so a 16-byte PIN
            // hash comes out as 32 bytes.
            if (version == 2L) {
                val iv = Crypto.randomBytes(16)
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
                return iv + cipher.doFinal(plain)
            }
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(ByteArray(16)))
            return cipher.doFinal(plain)
        }

        fun decrypt(data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            // Expects the layout encrypt produces for protocol 2: the first 16 bytes are the IV
            // and the rest is ciphertext.
            if (version == 2L) {
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"),
                    IvParameterSpec(data.copyOf(16)))
                return cipher.doFinal(data.copyOfRange(16, data.size))
            }
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(ByteArray(16)))
            return cipher.doFinal(data)
        }

        /** pinUvAuthParam over (clientDataHash or data): HMAC truncated to 16 bytes for v1. */
        fun authenticate(key: ByteArray, message: ByteArray): ByteArray {
            val mac = Crypto.hmacSha256(key, message)
            // Protocol 2 sends the full 32-byte MAC; protocol 1 sends only its first 16 bytes.
            return if (version == 2L) mac else mac.copyOf(16)
        }

        fun authenticateWithSecret(message: ByteArray): ByteArray = authenticate(hmacKey, message)

        /**
         * A 33-byte value with a leading sign byte keeps its last 32 bytes. A 31-byte value gets
         * one zero byte in front.
         */
        private fun ByteArray.fixed32(): ByteArray = when {
            size == 32 -> this
            size > 32 -> copyOfRange(size - 32, size)
            else -> ByteArray(32 - size) + this
        }
    }

    /** A pinUvAuthToken and the protocol used to MAC requests with it. */
    private class PinToken(val protocol: PinProtocol, val token: ByteArray)

    /**
     * Sends getPINRetries (subcommand 0x01) and reads the count from reply key 0x03. Any failure,
     * including a CtapError, yields null, so asking for retries never stops the PIN flow.
     */
    private fun pinRetries(protocol: PinProtocol): Int? {
        val r = runCatching {
            call(CMD_CLIENT_PIN, mapOf(0x01L to protocol.version, 0x02L to 0x01L), 3000)  // getPINRetries
        }.getOrNull() ?: return null
        return cborLong(r, 0x03)?.toInt()
    }

    /** Get a pinUvAuthToken via ClientPIN, prompting for the PIN. [permissions] is the CTAP
     *  permission bitmask (0x01 makeCredential, 0x02 getAssertion). */
    private fun obtainPinToken(info: Info, permissions: Long, rpId: String, attempt: Int): PinToken {
        // Without a PIN prompt a key that needs its PIN cannot be used, so this fails with
        // PinRequired.
        val pinPrompt = pinPrompt ?: throw FidoException(FidoStatus.PinRequired, "the key needs its PIN")
        // Prefers protocol 2 when the key lists it. Otherwise it uses 1, even when the list is
        // empty.
        val protocolVersion = if (info.pinProtocols.contains(2L)) 2L else 1L
        val protocol = PinProtocol(protocolVersion)

        // On a retry the prompt shows the remaining PIN attempts.
        val pin = pinPrompt.ask(if (attempt > 0) pinRetries(protocol) else null)
            ?: throw FidoException(FidoStatus.Cancelled, "PIN entry cancelled")
        // A short PIN is refused here, before any exchange, so it does not use up a retry on the
        // key.
        if (pin.length < 4) throw FidoException(FidoStatus.PinInvalid, "the PIN is at least 4 characters")

        // getKeyAgreement
        val agreement = call(CMD_CLIENT_PIN, mapOf(0x01L to protocolVersion, 0x02L to 0x02L), 3000)
        @Suppress("UNCHECKED_CAST")
        val authKey = cborMap(agreement, 0x01) as? Map<Any, Any> ?: throw FidoException(FidoStatus.Failed, "no key agreement")
        // Must run before encrypt, which keys AES from the shared secret set here.
        protocol.agree(authKey)

        // pinHashEnc = enc(LEFT(SHA-256(pin), 16)).
        val pinHash = Crypto.sha256(pin.toByteArray(Charsets.UTF_8)).copyOf(16)
        val pinHashEnc = protocol.encrypt(pinHash)

        val cmd = LinkedHashMap<Any, Any>()
        cmd[0x01L] = protocolVersion
        // Our public key from this same instance, from which the authenticator derives the same
        // shared secret it needs to decrypt pinHashEnc.
        cmd[0x03L] = protocol.platformKeyAgreement()
        cmd[0x06L] = pinHashEnc
        // Permissions-based token when supported (CTAP 2.1), else a legacy PIN token.
        if (info.supportsPinToken && info.versions.any { it == "FIDO_2_1" || it == "FIDO_2_2" }) {
            cmd[0x02L] = 0x09L // getPinUvAuthTokenUsingPinWithPermissions
            cmd[0x09L] = permissions
            // Key 0x09 carries the permission bits and key 0x0A the rpId that the token is scoped
            // to.
            cmd[0x0AL] = rpId
        } else {
            cmd[0x02L] = 0x05L // getPinToken
        }
        prompt?.show("Checking the PIN")
        val tokenResp = try {
            call(CMD_CLIENT_PIN, cmd, 5_000)
        } catch (e: CtapError) {
            // A wrong PIN (0x31) asks again, showing the remaining attempts; other errors map
            // straight to user-facing statuses (0x32 and 0x34 become PinBlocked).
            if (e.code == ERR_PIN_INVALID) return obtainPinToken(info, permissions, rpId, attempt + 1)
            throw translate(e)
        }
        val enc = cborBytes(tokenResp, 0x02) ?: throw FidoException(FidoStatus.Failed, "no PIN token")
        // The decrypted token stays paired with the protocol that produced it, because
        // authenticate uses that protocol's MAC length.
        return PinToken(protocol, protocol.decrypt(enc))
    }

    // --- MakeCredential ------------------------------------------------------------------------

    override fun makeCredential(req: MakeCredentialRequest): Registration {
        val info = getInfo()
        if (!info.ctap2) throw FidoException(FidoStatus.Unavailable, "this key speaks U2F only")

        // The first attempt relies on the key's own verification and touch; a PIN token is taken up
        // front only when the key has no built-in UV, otherwise on retry when the key asks for it.
        var token: PinToken? = null
        // Counts PIN retries. Both retry branches below stop once it reaches 3.
        var attempt = 0
        while (true) {
            val cmd = LinkedHashMap<Any, Any>()
            // The map is rebuilt on each pass, so the options and PIN fields match the current
            // token. Keys: 0x01 clientDataHash, 0x02 rp, 0x03 user, 0x04 algorithms, 0x05
            // excludeList, 0x07 options, 0x08 pinUvAuthParam, 0x09 protocol.
            cmd[0x01L] = req.clientDataHash
            cmd[0x02L] = linkedMapOf("id" to req.rpId, "name" to req.rpName)
            cmd[0x03L] = linkedMapOf(
                "id" to req.userId, "name" to req.userName.ifEmpty { "user" },
                "displayName" to req.userDisplayName.ifEmpty { req.userName.ifEmpty { "user" } },
            )
            // Only ES256 (COSE algorithm -7) is offered.
            cmd[0x04L] = listOf(linkedMapOf("alg" to -7L, "type" to "public-key"))
            // excludeList: if the key already holds one of these credentials, makeCredential fails
            // with CTAP2_ERR_CREDENTIAL_EXCLUDED (0x19) instead of adding a duplicate.
            if (req.excludeCredentialIds.isNotEmpty()) cmd[0x05L] = req.excludeCredentialIds.map { linkedMapOf("id" to it, "type" to "public-key") }

            val options = mutableMapOf<String, Any>()
            // Only request on-key UV when no local PIN fallback is in hand (see GetAssertion).
            if (token == null && req.requireUserVerification && info.builtInUv) options["uv"] = true
            if (options.isNotEmpty()) cmd[0x07L] = options
            token?.let { t ->
                cmd[0x08L] = t.protocol.authenticate(t.token, req.clientDataHash)
                cmd[0x09L] = t.protocol.version
            }

            // A PIN is required up front only when on-key UV can't satisfy it and there's no PIN yet.
            if (token == null && attempt == 0 && req.requireUserVerification && info.hasPin && !info.builtInUv) {
                // After the token is fetched, continue rebuilds cmd with keys 0x08 and 0x09.
                // Because token is now set, this branch is skipped on the next pass.
                token = obtainPinToken(info, 0x01, req.rpId, 0)
                continue
            }

            prompt?.show(if (transport.name == "NFC") "Hold the key on the phone" else "Touch your key")
            try {
                // The request's own timeout applies, as it covers waiting for the user's touch.
                val resp = call(CMD_MAKE_CREDENTIAL, cmd, req.timeoutMs)
                val fmt = cborString(resp, 0x01) ?: "none"
                val authData = cborBytes(resp, 0x02) ?: throw FidoException(FidoStatus.Failed, "no authData")
                // attStmt is passed through as decoded and re-encoded below with text keys fmt,
                // attStmt and authData.
                val attStmt = resp[0x03L] ?: linkedMapOf<Any, Any>()   // preserve the key's format & statement
                val cred = WebAuthn.credentialIdFromAuthData(authData)
                    ?: throw FidoException(FidoStatus.Failed, "no credential id in authData")
                return Registration(cred, Cbor.encode(mapOf("fmt" to fmt, "attStmt" to attStmt, "authData" to authData)), fmt)
            } catch (e: CtapError) {
                // PIN_REQUIRED / PUAT_REQUIRED (0x36) or PIN_AUTH_INVALID (0x33): take the PIN and
                // try again. A wrong PIN (0x31) asks again, showing the remaining attempts.
                if ((e.code == ERR_PIN_REQUIRED || e.code == ERR_PIN_AUTH_INVALID)
                    && attempt < 3 && info.hasPin) {
                    // Example: the first send fails with 0x36 at attempt 0. A token is fetched
                    // without a retry count, attempt becomes 1, and the request is resent with
                    // pinUvAuthParam.
                    try { token = obtainPinToken(info, 0x01, req.rpId, attempt) } catch (e2: CtapError) { throw translate(e2) }
                    attempt++
                    continue
                }
                // attempt is raised before the call, so obtainPinToken sees a value above 0 and
                // shows the remaining retries. Unlike the branch above, this one does not check
                // hasPin.
                if (e.code == ERR_PIN_INVALID && attempt < 3) {
                    attempt++
                    try { token = obtainPinToken(info, 0x01, req.rpId, attempt) } catch (e2: CtapError) { throw translate(e2) }
                    continue
                }
                // Any other status, or a PIN error once attempt reaches 3, becomes a user-facing
                // FidoException.
                throw translate(e)
            }
        }
    }

    // --- GetAssertion --------------------------------------------------------------------------

    override fun getAssertion(req: GetAssertionRequest): Assertion {
        val info = getInfo()
        if (!info.ctap2) throw FidoException(FidoStatus.Unavailable, "this key speaks U2F only")

        var token: PinToken? = null
        var attempt = 0
        while (true) {
            // Keys: 0x01 rpId, 0x02 clientDataHash, 0x03 allowList, 0x05 options, 0x06
            // pinUvAuthParam, 0x07 protocol. The allowList is always sent, even when empty.
            val cmd = LinkedHashMap<Any, Any>()
            cmd[0x01L] = req.rpId
            cmd[0x02L] = req.clientDataHash
            cmd[0x03L] = req.allowCredentialIds.map { linkedMapOf("id" to it, "type" to "public-key") }
            // User presence is requested on every pass.
            val options = mutableMapOf<String, Any>("up" to true)
            // Only request on-key UV when no PIN token is in hand; prefer the PIN when we have one.
            if (token == null && req.requireUserVerification && info.builtInUv) options["uv"] = true
            cmd[0x05L] = options
            token?.let { t ->
                cmd[0x06L] = t.protocol.authenticate(t.token, req.clientDataHash)
                cmd[0x07L] = t.protocol.version
            }

            // A PIN is required up front only when on-key UV can't satisfy it and there's no PIN yet.
            if (token == null && attempt == 0 && req.requireUserVerification && info.hasPin && !info.builtInUv) {
                try { token = obtainPinToken(info, 0x02, req.rpId, 0) } catch (e: CtapError) { throw translate(e) }
                continue
            }

            prompt?.show(if (transport.name == "NFC") "Hold the key on the phone" else "Touch your key")
            try {
                val resp = call(CMD_GET_ASSERTION, cmd, req.timeoutMs)
                val outCred = cborMap(resp, 0x01)
                val authData = cborBytes(resp, 0x02) ?: throw FidoException(FidoStatus.Failed, "no authData")
                val signature = cborBytes(resp, 0x03) ?: throw FidoException(FidoStatus.Failed, "no signature")
                val outUser = cborMap(resp, 0x04)
                // When the reply has no credential, the first allowList entry is used. With both
                // missing, the call fails.
                val credId = outCred?.get("id") as? ByteArray ?: req.allowCredentialIds.firstOrNull()
                    ?: throw FidoException(FidoStatus.Failed, "no credential id")
                // A reply without user information gives an empty user id.
                val userId = outUser?.get("id") as? ByteArray ?: ByteArray(0)
                return Assertion(credId, authData, signature, userId)
            } catch (e: CtapError) {
                // All three PIN codes share one branch. The remaining-retries count is shown only
                // after 0x31, since only then is attempt passed on. Example: 0x31 at attempt 1
                // raises attempt to 2, and obtainPinToken(…, 2) shows the retries.
                if ((e.code == ERR_PIN_REQUIRED || e.code == ERR_PIN_AUTH_INVALID || e.code == ERR_PIN_INVALID) && attempt < 3 && info.hasPin) {
                    attempt++
                    try { token = obtainPinToken(info, 0x02, req.rpId, if (e.code == ERR_PIN_INVALID) attempt else 0) }
                    catch (e2: CtapError) { throw translate(e2) }
                    continue
                }
                throw translate(e)
            }
        }
    }

    /**
     * Both calls go straight to the transport; this class holds no other resources.
     */
    override fun cancel() = transport.cancel()
    override fun close() = transport.close()

    /**
     * Codes not listed fall to Failed, keeping the hex code from CtapError's message.
     */
    private fun translate(e: CtapError): FidoException = when (e.code) {
        ERR_CREDENTIAL_EXCLUDED -> FidoException(FidoStatus.AlreadyRegistered, "this key is already registered")
        ERR_NO_CREDENTIALS -> FidoException(FidoStatus.NoMatchingKey, "this key is not registered on that machine")
        ERR_OPERATION_DENIED -> FidoException(FidoStatus.Cancelled, "cancelled on the key")
        ERR_KEEPALIVE_CANCEL -> FidoException(FidoStatus.Cancelled, "cancelled on the key")
        // Both timeout codes map to TimedOut.
        ERR_ACTION_TIMEOUT, ERR_USER_ACTION_TIMEOUT -> FidoException(FidoStatus.TimedOut, "the key was not touched in time")
        ERR_NOT_ALLOWED -> FidoException(FidoStatus.Failed, "the key refused the operation (not allowed)")
        ERR_PIN_INVALID -> FidoException(FidoStatus.PinInvalid, "wrong PIN")
        ERR_PIN_BLOCKED -> FidoException(FidoStatus.PinBlocked, "the key's PIN is blocked")
        ERR_PIN_AUTH_BLOCKED -> FidoException(FidoStatus.PinBlocked, "the key's PIN is blocked")
        ERR_PIN_NOT_SET -> FidoException(FidoStatus.PinRequired, "the gate requires a PIN, but the key has none set")
        ERR_PIN_REQUIRED -> FidoException(FidoStatus.PinRequired, "the key requires its PIN")
        ERR_UV_INVALID, ERR_UV_BLOCKED -> FidoException(FidoStatus.UvBlocked, "user verification on the key failed")
        else -> FidoException(FidoStatus.Failed, e.message ?: "CTAP2 error")
    }

    /**
     * CTAP command bytes and status codes used by call, the retry loops and translate.
     */
    companion object {
        const val CMD_MAKE_CREDENTIAL = 0x01
        const val CMD_GET_ASSERTION = 0x02
        const val CMD_GET_INFO = 0x04
        const val CMD_CLIENT_PIN = 0x06
        const val CMD_GET_NEXT_ASSERTION = 0x08

        const val ERR_CREDENTIAL_EXCLUDED = 0x19
        const val ERR_OPERATION_DENIED = 0x27
        const val ERR_KEEPALIVE_CANCEL = 0x2D
        const val ERR_NO_CREDENTIALS = 0x2E
        const val ERR_USER_ACTION_TIMEOUT = 0x2F
        const val ERR_NOT_ALLOWED = 0x30
        const val ERR_PIN_INVALID = 0x31
        const val ERR_PIN_BLOCKED = 0x32
        const val ERR_PIN_AUTH_INVALID = 0x33
        const val ERR_PIN_AUTH_BLOCKED = 0x34
        const val ERR_PIN_NOT_SET = 0x35
        const val ERR_PIN_REQUIRED = 0x36
        /**
         * Has the same value as ERR_PIN_REQUIRED, so the checks against ERR_PIN_REQUIRED cover
         * this code too.
         */
        const val ERR_PUAT_REQUIRED = 0x36
        const val ERR_PIN_POLICY_VIOLATION = 0x37
        const val ERR_ACTION_TIMEOUT = 0x3A
        const val ERR_UV_BLOCKED = 0x3C
        const val ERR_UV_INVALID = 0x3F
    }
}
