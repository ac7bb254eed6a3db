package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.core.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

/** The rpId and origin used for the gate. */
const val RP_ID = "rdp-fido-gate.local"
const val ORIGIN = "https://rdp-fido-gate.local"

const val DEFAULT_GATE_PORT = 7440

/**
 * The single point of contact with the gate. Everything that speaks to the
 * server goes through here, so the transport security decision lives in one
 * place.
 *
 * The gate certificate is self-signed, so the usual CA chain validation is not
 * used. Instead the client lets the handshake complete and then compares the
 * SHA-256 of the presented leaf certificate against the pinned thumbprint of
 * the endpoint.
 *
 * The thumbprint is read at the single point it is used: in the hostname
 * verifier, which receives the live session.
 */
class GateClient(val endpoint: GateEndpoint) {

    /** The certificate seen on the last call. */
    var lastThumbprint: String = ""
        private set

    /**
     * POST one service call and read the reply. Blocking: call it from the IO
     * dispatcher. A transport failure does not throw - it is reported in the
     * result so the caller can show it and keep the app alive.
     */
    fun post(path: String, body: JSONObject): GateCallResult {
        val result = GateCallResult()
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        // Used only for the elapsed time in the failure log.
        val t0 = System.currentTimeMillis()

        // Brackets a bare IPv6 literal so its colons are not read as a port separator, e.g.
        // fe80::1 becomes [fe80::1].
        val host = if (endpoint.host.contains(':') && !endpoint.host.startsWith("[")) {
            "[${endpoint.host}]"
        } else endpoint.host

        // A fresh verifier on each call keeps mismatch and observed from carrying over from an
        // earlier exchange.
        val verifier = PinVerifier()
        var conn: HttpsURLConnection? = null
        try {
            val url = URL("https", host, endpoint.port, path)
            conn = (url.openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = sslContext.socketFactory
                hostnameVerifier = verifier
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "POST"
                doOutput = true
                useCaches = false
                // A 3xx is read as the reply and is not followed to another location.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "RdpFidoAndroid/1.0")
                setRequestProperty("Connection", "close")
                // Uses the UTF-8 byte count, not the character count, so Content-Length stays
                // exact for non-ASCII JSON.
                setFixedLengthStreamingMode(payload.size)
            }
            conn.connect()
            conn.outputStream.use { it.write(payload) }
            val status = conn.responseCode
            result.status = status
            // The handshake, and so the verifier, has run by now, so observed is set.
            result.observedThumbprint = verifier.observed
            lastThumbprint = verifier.observed

            // errorStream is null when an error status has no body. inputStream then throws, and
            // the catch below reports a transport failure.
            val stream = if (status in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = stream.use { it.readLimited() }

            // Reset to false below if the body is not JSON.
            result.transportOk = true
            // A non-2xx status can still carry a structured error ("ok": false).
            val reply = try { JSONObject(text) } catch (e: Exception) { null }
            if (reply == null) {
                result.transportOk = false
                result.transportError = "unparseable reply (HTTP $status)"
                Log.w("gate call $path to ${endpoint.host}:${endpoint.port}: " +
                    "HTTP $status with an unparseable reply")
            } else {
                result.reply = reply
                result.replyOk = reply.optBoolean("ok", false)
                if (!result.replyOk) {
                    result.errorCode = reply.optString("error", "")
                    result.errorMessage = reply.optString("message", "")
                    Log.w("gate call $path to ${endpoint.host}:${endpoint.port} " +
                        "rejected: '${result.errorCode}' ${result.errorMessage}")
                }
            }
        } catch (e: Exception) {
            // A pin mismatch kills the exchange in the hostname verifier and
            // surfaces here as an exception: report it distinctly.
            result.observedThumbprint = verifier.observed
            // mismatch is set only by a failed pin comparison. A missing peer certificate is
            // reported as an ordinary failure.
            if (verifier.mismatch) {
                result.pinMismatch = true
                result.transportError = "certificate mismatch"
            } else {
                result.transportError = describe(e)
            }
            Log.w("gate call $path to ${endpoint.host}:${endpoint.port} failed: " +
                "${result.transportError} after ${System.currentTimeMillis() - t0} ms")
        } finally {
            // Paired with "Connection: close", so the socket is not kept for reuse.
            conn?.disconnect()
        }
        return result
    }

    private fun InputStream.readLimited(): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // Checked before writing, so the buffer never holds more than MAX_RESPONSE (1 MiB).
            // Going over throws, and the call reports a transport failure.
            if (out.size() + n > MAX_RESPONSE) throw IOException("reply too large")
            out.write(buf, 0, n)
        }
        // Decoded only once all bytes are in, so a multibyte character split across two reads
        // stays intact.
        return out.toString("UTF-8")
    }

    private fun describe(e: Exception): String = when (e) {
        is UnknownHostException -> "name not resolved"
        is SocketTimeoutException -> "timeout"
        is SSLException -> "TLS failure: ${e.message}"
        is ConnectException -> "cannot connect: ${e.message}"
        else -> "${e.javaClass.simpleName}: ${e.message}"
    }

    private inner class PinVerifier : HostnameVerifier {
        var mismatch = false
        var observed = ""

        // The hostname argument is ignored on purpose: the only meaningful
        // binding for a self-signed pinned certificate is the thumbprint.
        override fun verify(hostname: String, session: SSLSession): Boolean {
            val cert = try {
                session.peerCertificates.firstOrNull()
            } catch (e: Exception) { null } ?: return false

            observed = thumbprintOf(cert)
            val pin = endpoint.pinnedThumbprint
            // An empty pin accepts any certificate, though observed is still recorded.
            if (pin.isNotEmpty()) {
                // Only the pin is uppercased, so a match depends on thumbprintOf producing
                // uppercase hex.
                if (!Crypto.constantTimeEquals(pin.uppercase(), observed)) {
                    mismatch = true
                    Log.e("certificate pin mismatch for ${endpoint.host}: " +
                        "expected $pin, got $observed")
                    return false
                }
            }
            return true
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val MAX_RESPONSE = 1_048_576

        /**
         * Accepts every chain, so the thumbprint check in PinVerifier is the only check on the
         * gate's certificate.
         */
        private val trustAll: Array<TrustManager> = arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        })

        /**
         * Built once on first use and shared by every GateClient.
         */
        private val sslContext: SSLContext by lazy {
            SSLContext.getInstance("TLS").apply {
                init(null, trustAll, SecureRandom())
            }
        }

        /** SHA-256 over the leaf certificate's DER, hex-encoded. */
        fun thumbprintOf(cert: Certificate): String =
            Hex.encode(Crypto.sha256(cert.encoded), true)
    }
}
