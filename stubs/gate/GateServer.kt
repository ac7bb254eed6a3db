// Stand-in for the machine's FIDO gate (the real one cannot be had here): an HTTPS JSON service on
// 127.0.0.1 with a self-signed certificate made at start, speaking the calls of the app's
// gate/GateApi.kt with real checks (enrollment code, challenge, origin, rpId hash, flags, ES256
// signature, counter) and real P-256 ECDH for the stream keys. State lives in memory.
package stubs.gate

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyAgreement
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The stand-in gate. [port] 0 binds any free port; after [start], [port] and [thumbprint] tell
 * where it listens and which certificate to pin. [enrollmentCode] empty closes enrollment.
 * [streamPort] is the UDP port of the stream host announced in hello and stream/open (0: no
 * stream); every opened stream is kept in [streams] and handed to [onStreamOpened].
 */
class GateServer(
    port: Int = 7440,
    val enrollmentCode: String = "",
    val machine: String = "stand-in-machine",
    val grantSeconds: Int = 300,
    val requireUserVerification: Boolean = false,
    @Volatile var streamPort: Int = 7441,
    val rdpPort: Int = 3389,
    val rdpServer: String = "stand-in",
    val rpId: String = "rdp-fido-gate.local",
    val origin: String = "https://rdp-fido-gate.local",
) {
    /** An enrolled key: its COSE ES256 public key and the last counter seen. */
    class Credential(val id: ByteArray, val userId: ByteArray, val publicKey: ECPublicKey, val label: String, @Volatile var counter: Long)

    /** What a stand-in stream host needs to derive the same keys (StreamCrypto.deriveSessionKeys). */
    class OpenedStream(
        val connId: Long,
        val ticket: ByteArray,
        val hostPrivate: PrivateKey,
        val hostPublic: ByteArray,
        val viewerPublic: ByteArray,
        val sharedSecret: ByteArray,
        val viewerPort: Int,
        val viewerCandidates: List<String>,
        /** The whole stream/open request (direction, bias, maxFps, audio, codec, ...). */
        val request: Map<String, Any?>,
    )

    private class Pending(val kind: String, val userId: ByteArray, val expiresAt: Long)
    private class Grant(val clientIp: String, val label: String, val expiresAt: Long)
    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    val credentials = CopyOnWriteArrayList<Credential>()
    val streams = CopyOnWriteArrayList<OpenedStream>()
    val lastStream: OpenedStream? get() = streams.lastOrNull()
    @Volatile var onStreamOpened: ((OpenedStream) -> Unit)? = null
    /** How many grants are live; a revoke drops its client's grant. */
    val grantCount: Int get() = grants.size

    private val pending = ConcurrentHashMap<String, Pending>()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val streamTokens = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()
    private val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC").run {
        init(ECGenParameterSpec("secp256r1")); getParameterSpec(ECParameterSpec::class.java)
    }
    private val cert = SelfSignedCert(rpId)
    private var server: HttpsServer? = null

    var port: Int = port
        private set
    val thumbprint: String get() = cert.thumbprint

    fun start(): GateServer {
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("gate", cert.keyPair.private, CharArray(0), arrayOf(cert.certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, random) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
        port = server!!.address.port
        println("gate: stand-in gate on https://127.0.0.1:$port thumbprint=$thumbprint " +
            "code=${enrollmentCode.ifEmpty { "(enrollment closed)" }} streamPort=$streamPort")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // -- transport ------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val ip = ex.remoteAddress.address.hostAddress
        var status = 200
        val reply: Map<String, Any?> = try {
            if (ex.requestMethod != "POST") throw Refusal(405, "bad_request", "POST only")
            val body = MiniJson.parse(String(ex.requestBody.readNBytes(65536), Charsets.UTF_8)) as? Map<*, *>
                ?: throw Refusal(400, "bad_request", "the body is not a JSON object")
            @Suppress("UNCHECKED_CAST")
            val req = body as Map<String, Any?>
            mapOf("ok" to true) + when (path) {
                "/v1/hello" -> hello(ip)
                "/v1/enroll/begin" -> enrollBegin(req)
                "/v1/enroll/finish" -> enrollFinish(req)
                "/v1/auth/begin" -> authBegin()
                "/v1/auth/finish" -> authFinish(req, ip)
                "/v1/revoke" -> mapOf("revoked" to (grants.remove(ip) != null))
                "/v1/stream/open" -> streamOpen(req)
                else -> throw Refusal(404, "bad_request", "no such call $path")
            }
        } catch (e: Refusal) {
            status = e.status
            mapOf("ok" to false, "error" to e.code, "message" to e.message)
        } catch (e: IllegalArgumentException) {
            status = 400
            mapOf("ok" to false, "error" to "bad_request", "message" to e.message)
        } catch (e: Exception) {
            status = 500
            mapOf("ok" to false, "error" to "internal_error", "message" to e.toString())
        }
        val out = MiniJson.write(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
        println("gate: ${ex.requestMethod} $path from $ip -> $status " +
            if (reply["ok"] == true) "ok" else "${reply["error"]}: ${reply["message"]}")
    }

    // -- calls ----------------------------------------------------------------

    private fun hello(ip: String) = mapOf(
        "machine" to machine,
        "clientIp" to ip,
        "gateVersion" to GATE_VERSION,
        "platform" to PLATFORM,
        "rdpServer" to rdpServer,
        "rdpPort" to rdpPort,
        "grantSeconds" to grantSeconds,
        "enrolledKeys" to credentials.size,
        "enrollmentOpen" to enrollmentCode.isNotEmpty(),
        "requireUserVerification" to requireUserVerification,
        "stream" to (streamPort > 0),
        "streamPort" to streamPort,
        "supportExpired" to false,
    )

    private fun enrollBegin(req: Map<String, Any?>): Map<String, Any?> {
        checkCode(req)
        val challenge = issue("enroll", bytes(16))
        return mapOf(
            "challenge" to b64(challenge.first),
            "userId" to b64(challenge.second),
            "rpId" to rpId,
            "rpName" to "RDP FIDO Gate (stand-in)",
            "origin" to origin,
            "userName" to machine,
            "userDisplayName" to "Remote desktop on $machine",
            "requireUserVerification" to requireUserVerification,
            "timeoutMs" to CHALLENGE_MS,
            "excludeCredentials" to credentials.map { b64(it.id) },
        )
    }

    private fun enrollFinish(req: Map<String, Any?>): Map<String, Any?> {
        checkCode(req)
        val clientData = bin(req, "clientDataJSON")
        val p = checkClientData(clientData, "webauthn.create", "enroll")
        val att = MiniCbor.decodeAll(bin(req, "attestationObject")) as? Map<*, *>
            ?: throw Refusal(400, "bad_request", "attestationObject is not a CBOR map")
        val fmt = att["fmt"] as? String ?: throw Refusal(400, "bad_request", "attestation without fmt")
        val attStmt = att["attStmt"] as? Map<*, *> ?: throw Refusal(400, "bad_request", "attestation without attStmt")
        val authData = att["authData"] as? ByteArray ?: throw Refusal(400, "bad_request", "attestation without authData")
        val ad = checkAuthData(authData)
        if ((ad.flags and FLAG_AT) == 0) throw Refusal(400, "bad_request", "no attested credential data")
        var o = 37 + 16
        require(authData.size >= o + 2) { "authData too short" }
        val idLen = ((authData[o].toInt() and 0xFF) shl 8) or (authData[o + 1].toInt() and 0xFF)
        o += 2
        require(idLen in 1..1023 && authData.size >= o + idLen) { "bad credential id length" }
        val credId = authData.copyOfRange(o, o + idLen)
        val (cose, afterKey) = MiniCbor.decode(authData, o + idLen)
        o = afterKey
        if ((ad.flags and FLAG_ED) != 0) o = MiniCbor.decode(authData, o).second
        require(o == authData.size) { "trailing bytes in authData" }
        if (!credId.contentEquals(bin(req, "credentialId"))) {
            throw Refusal(400, "bad_request", "credentialId differs from the one in authData")
        }
        if (credentials.any { it.id.contentEquals(credId) }) throw Refusal(409, "bad_request", "this key is already enrolled")
        val key = coseEs256(cose as? Map<*, *> ?: throw Refusal(400, "bad_request", "credential key is not a map"))
        checkAttestation(fmt, attStmt, authData, clientData, key)

        val label = (req["label"] as? String).orEmpty().ifEmpty { "key ${credentials.size + 1}" }
        credentials.add(Credential(credId, p.userId, key, label, ad.counter))
        println("gate: enrolled '$label' (${credId.size}-byte id, fmt $fmt, counter ${ad.counter})")
        return mapOf("credentialId" to b64(credId), "machine" to machine, "rdpPort" to rdpPort, "enrolledKeys" to credentials.size)
    }

    private fun authBegin(): Map<String, Any?> {
        if (credentials.isEmpty()) throw Refusal(409, "no_credentials_enrolled", "no FIDO key is enrolled on the target machine")
        val challenge = issue("auth", ByteArray(0))
        return mapOf(
            "challenge" to b64(challenge.first),
            "rpId" to rpId,
            "origin" to origin,
            "requireUserVerification" to requireUserVerification,
            "timeoutMs" to CHALLENGE_MS,
            "allowCredentials" to credentials.map { b64(it.id) },
        )
    }

    private fun authFinish(req: Map<String, Any?>, ip: String): Map<String, Any?> {
        val id = bin(req, "credentialId")
        val cred = credentials.firstOrNull { it.id.contentEquals(id) }
            ?: throw Refusal(403, "unknown_credential", "this key is not enrolled here")
        val clientData = bin(req, "clientDataJSON")
        checkClientData(clientData, "webauthn.get", "auth")
        val authData = bin(req, "authenticatorData")
        val ad = checkAuthData(authData)
        if ((ad.flags and FLAG_AT) != 0) throw Refusal(400, "bad_request", "an assertion carries no attested credential data")
        val end = if ((ad.flags and FLAG_ED) != 0) MiniCbor.decode(authData, 37).second else 37
        require(end == authData.size) { "trailing bytes in authData" }
        (req["userHandle"] as? String)?.let {
            if (!cred.userId.contentEquals(unb64(it))) throw Refusal(403, "unknown_credential", "userHandle does not match the key")
        }
        if (!verify(cred.publicKey, authData + sha256(clientData), bin(req, "signature"))) {
            throw Refusal(403, "bad_signature", "the signature does not verify under the enrolled key")
        }
        synchronized(cred) {
            if ((ad.counter != 0L || cred.counter != 0L) && ad.counter <= cred.counter) {
                throw Refusal(403, "counter_replay", "counter ${ad.counter} is not above ${cred.counter}")
            }
            cred.counter = ad.counter
        }
        val expiresAt = System.currentTimeMillis() / 1000 + grantSeconds
        val grant = Grant(ip, cred.label, expiresAt)
        grants[ip] = grant
        val reply = mutableMapOf<String, Any?>(
            "expiresAt" to expiresAt, "grantSeconds" to grantSeconds, "rdpPort" to rdpPort,
            "machine" to machine, "clientIp" to ip, "credentialLabel" to cred.label,
            "gateVersion" to GATE_VERSION, "platform" to PLATFORM, "rdpServer" to rdpServer,
        )
        if (req["wantStreamToken"] == true) {
            if (streamPort <= 0) throw Refusal(403, "stream_disabled", "streaming is off on this gate")
            val token = bytes(32).joinToString("") { "%02x".format(it) }
            streamTokens[token] = grant
            reply["streamToken"] = token
        }
        println("gate: granted $ip for ${grantSeconds}s by '${cred.label}' (counter ${ad.counter})")
        return reply
    }

    private fun streamOpen(req: Map<String, Any?>): Map<String, Any?> {
        if (streamPort <= 0) throw Refusal(403, "stream_disabled", "streaming is off on this gate")
        val grant = streamTokens.remove(req["token"] as? String ?: "")
        if (grant == null || grant.expiresAt * 1000 < System.currentTimeMillis()) {
            throw Refusal(403, "bad_stream_token", "unknown, used or expired stream token")
        }
        val viewer = bin(req, "viewerKey")
        require(viewer.size == 65 && viewer[0] == 4.toByte()) { "viewerKey is not an uncompressed P-256 point" }
        val viewerKey = ecKey(viewer.copyOfRange(1, 33), viewer.copyOfRange(33, 65))
        val host = KeyPairGenerator.getInstance("EC").apply { initialize(p256, random) }.generateKeyPair()
        val hostPoint = (host.public as ECPublicKey).w
        val hostPublic = byteArrayOf(4) + fixed32(hostPoint.affineX) + fixed32(hostPoint.affineY)
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(host.private); doPhase(viewerKey, true); generateSecret()
        }.let { fixed32(BigInteger(1, it)) }
        val ticket = bytes(32)
        var connId: Long
        do connId = random.nextInt().toLong() and 0xFFFFFFFFL while (connId == 0L || streams.any { it.connId == connId })
        val candidates = (req["candidates"] as? List<*>).orEmpty().filterIsInstance<String>()
        val viewerPort = (req["viewerPort"] as? Long ?: 0L).toInt()
        val opened = OpenedStream(connId, ticket, host.private, hostPublic, viewer, shared, viewerPort, candidates, req)
        streams.add(opened)
        onStreamOpened?.invoke(opened)
        println("gate: stream %08X opened for '${grant.label}', viewer port $viewerPort".format(connId))
        return mapOf(
            "ticket" to b64(ticket),
            "hostKey" to b64(hostPublic),
            "connId" to connId,
            "port" to streamPort,
            "hostCandidates" to listOf("127.0.0.1:$streamPort"),
            "gateVersion" to GATE_VERSION,
        )
    }

    // -- checks ---------------------------------------------------------------

    private class AuthData(val flags: Int, val counter: Long)

    private fun checkCode(req: Map<String, Any?>) {
        val code = (req["code"] as? String).orEmpty()
        if (enrollmentCode.isEmpty() || !MessageDigest.isEqual(code.toByteArray(), enrollmentCode.toByteArray())) {
            throw Refusal(403, "bad_enrollment_code", if (enrollmentCode.isEmpty()) "enrollment is closed" else "wrong enrollment code")
        }
    }

    /** A fresh challenge of [kind]; first the challenge, second the user id bound to it. */
    private fun issue(kind: String, userId: ByteArray): Pair<ByteArray, ByteArray> {
        val now = System.currentTimeMillis()
        pending.values.removeIf { it.expiresAt < now }
        val challenge = bytes(32)
        pending[b64(challenge)] = Pending(kind, userId, now + CHALLENGE_MS)
        return challenge to userId
    }

    /** Checks type, challenge (one use, unexpired, of [kind]), origin and crossOrigin. */
    private fun checkClientData(raw: ByteArray, type: String, kind: String): Pending {
        val cd = MiniJson.parse(String(raw, Charsets.UTF_8)) as? Map<*, *>
            ?: throw Refusal(400, "bad_request", "clientDataJSON is not a JSON object")
        if (cd["type"] != type) throw Refusal(400, "bad_request", "clientDataJSON type is '${cd["type"]}', not '$type'")
        val challenge = unb64(cd["challenge"] as? String ?: throw Refusal(400, "bad_request", "clientDataJSON without challenge"))
        val p = pending.remove(b64(challenge))
        if (p == null || p.kind != kind || p.expiresAt < System.currentTimeMillis()) {
            throw Refusal(403, "challenge_expired", "unknown or expired challenge")
        }
        if (cd["origin"] != origin) throw Refusal(400, "bad_request", "clientDataJSON origin '${cd["origin"]}' is not $origin")
        if (cd["crossOrigin"] == true) throw Refusal(400, "bad_request", "crossOrigin is not allowed")
        return p
    }

    /** Checks the rpId hash and the UP (and, when required, UV) flags. */
    private fun checkAuthData(ad: ByteArray): AuthData {
        require(ad.size >= 37) { "authData too short" }
        if (!MessageDigest.isEqual(ad.copyOfRange(0, 32), sha256(rpId.toByteArray()))) {
            throw Refusal(400, "bad_request", "authData rpIdHash is not SHA-256 of $rpId")
        }
        val flags = ad[32].toInt() and 0xFF
        if ((flags and FLAG_UP) == 0) throw Refusal(403, "user_presence_required", "the key did not confirm user presence")
        if (requireUserVerification && (flags and FLAG_UV) == 0) {
            throw Refusal(403, "user_presence_required", "the key did not verify the user")
        }
        var counter = 0L
        for (i in 33..36) counter = (counter shl 8) or (ad[i].toLong() and 0xFF)
        return AuthData(flags, counter)
    }

    /** An ES256 COSE key (kty EC2, alg -7, crv P-256) as a JCA key, its point checked on the curve. */
    private fun coseEs256(m: Map<*, *>): ECPublicKey {
        if (m[1L] != 2L || m[3L] != -7L || m[-1L] != 1L) throw Refusal(400, "bad_request", "the credential key is not ES256 on P-256")
        val x = m[-2L] as? ByteArray
        val y = m[-3L] as? ByteArray
        require(x != null && y != null && x.size == 32 && y.size == 32) { "bad COSE coordinates" }
        return ecKey(x, y)
    }

    private fun ecKey(xb: ByteArray, yb: ByteArray): ECPublicKey {
        val x = BigInteger(1, xb)
        val y = BigInteger(1, yb)
        val p = (p256.curve.field as java.security.spec.ECFieldFp).p
        val rhs = x.pow(3).add(p256.curve.a.multiply(x)).add(p256.curve.b).mod(p)
        require(x < p && y < p && y.pow(2).mod(p) == rhs) { "the point is not on P-256" }
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), p256)) as ECPublicKey
    }

    /** "none" must carry an empty statement; "packed" is verified (self or x5c leaf, no chain). */
    private fun checkAttestation(fmt: String, st: Map<*, *>, authData: ByteArray, clientData: ByteArray, key: PublicKey) {
        when (fmt) {
            "none" -> if (st.isNotEmpty()) throw Refusal(400, "bad_request", "'none' attestation with a statement")
            "packed" -> {
                if (st["alg"] != -7L) throw Refusal(400, "bad_request", "packed attestation alg is not ES256")
                val sig = st["sig"] as? ByteArray ?: throw Refusal(400, "bad_request", "packed attestation without sig")
                // With x5c, only the leaf certificate's key checks the signature. The WebAuthn
                // packed rules also require checks on that certificate's own fields, and on its
                // AAGUID extension against authData where it carries one; none of these are made
                // here.
                val signer = (st["x5c"] as? List<*>)?.firstOrNull()?.let {
                    CertificateFactory.getInstance("X.509").generateCertificate((it as ByteArray).inputStream()).publicKey
                } ?: key
                if (!verify(signer, authData + sha256(clientData), sig)) {
                    throw Refusal(403, "bad_signature", "the attestation signature does not verify")
                }
            }
            else -> throw Refusal(400, "bad_request", "unsupported attestation format '$fmt'")
        }
    }

    /**
     * Any other exception from the JCA, such as a key of the wrong type, is not caught here.
     * handle then turns it into a 500 internal_error reply.
     */
    private fun verify(key: PublicKey, data: ByteArray, sig: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(sig) }
    } catch (e: java.security.SignatureException) {
        false
    }

    // -- helpers --------------------------------------------------------------

    private fun bin(req: Map<String, Any?>, field: String): ByteArray {
        val s = req[field] as? String ?: throw Refusal(400, "bad_request", "missing field $field")
        return unb64(s).also { require(it.isNotEmpty()) { "empty field $field" } }
    }

    private fun unb64(s: String): ByteArray {
        require(s.all { it.isLetterOrDigit() && it.code < 128 || it == '-' || it == '_' }) { "not base64url: '$s'" }
        return Base64.getUrlDecoder().decode(s)
    }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun fixed32(v: BigInteger): ByteArray = v.toByteArray().let {
        if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
    }

    companion object {
        const val GATE_VERSION = "stand-in-1.0"
        val PLATFORM = "JVM ${System.getProperty("java.version")} on ${System.getProperty("os.name")}"
        private const val CHALLENGE_MS = 120_000L
        private const val FLAG_UP = 0x01
        private const val FLAG_UV = 0x04
        private const val FLAG_AT = 0x40
        private const val FLAG_ED = 0x80
    }
}

/**
 * Starts the stand-in gate on its own. Settings as system properties gate.NAME or arguments
 * NAME=VALUE: port (default 7440, 0 = any), code (default: six random digits, printed), machine,
 * grant (seconds, default 300), uv (true/false), streamPort (default 7441, 0 = no stream), rdpPort.
 */
fun main(args: Array<String>) {
    startGate(args)
}

/** Starts a gate with the gate.* settings (system properties, or NAME=VALUE in [args]). */
fun startGate(args: Array<String>): GateServer {
    for (a in args) a.removePrefix("--").split('=', limit = 2).let { System.setProperty("gate.${it[0]}", it.getOrElse(1) { "true" }) }
    fun setting(name: String): String? = System.getProperty("gate.$name")
    val server = GateServer(
        port = setting("port")?.toInt() ?: 7440,
        enrollmentCode = setting("code") ?: "%06d".format(SecureRandom().nextInt(1_000_000)),
        machine = setting("machine") ?: "stand-in-machine",
        grantSeconds = setting("grant")?.toInt() ?: 300,
        requireUserVerification = setting("uv") == "true",
        streamPort = setting("streamPort")?.toInt() ?: 7441,
        rdpPort = setting("rdpPort")?.toInt() ?: 3389,
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    return server
}
