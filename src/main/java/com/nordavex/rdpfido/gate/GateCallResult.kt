package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.core.Base64Url

import org.json.JSONObject

/**
 * The outcome of one call to the gate. [transportOk] false means the exchange
 * itself failed (name not resolved, timed out, TLS failure, a reply that could
 * not be parsed). [replyOk] reflects the gate's own verdict.
 */
class GateCallResult {

    var transportOk: Boolean = false

    /**
     * The gate presented a certificate that did not match the pinned thumbprint:
     * the client refuses the exchange and reports it distinctly.
     */
    var pinMismatch: Boolean = false

    /** The certificate the gate presented, hex SHA-256. May be empty. */
    var observedThumbprint: String = ""

    /**
     * Stays 0 when the exchange failed before an HTTP status was read.
     */
    var status: Int = 0
    var reply: JSONObject? = null
    var replyOk: Boolean = false
    var errorCode: String = ""
    var errorMessage: String = ""

    /** Human description of a transport-level failure. */
    var transportError: String = ""

    /**
     * Both must hold: a well-formed reply with "ok": false, even on HTTP 200, is not ok.
     */
    val ok get() = transportOk && replyOk

    /** Field of the reply, decoded from base64url, null if missing or empty. */
    fun bytesField(key: String): ByteArray? {
        val r = reply ?: return null
        val s = r.optString(key, "")
        // An empty string counts as absent, so an empty byte field reads the same as a missing
        // one.
        if (s.isEmpty()) return null
        return Base64Url.decode(s)
    }

    fun stringField(key: String): String = reply?.optString(key, "") ?: ""

    fun intField(key: String, fallback: Long = 0): Long =
        reply?.optLong(key, fallback) ?: fallback

    fun boolField(key: String, fallback: Boolean = false): Boolean =
        reply?.optBoolean(key, fallback) ?: fallback
}
