package com.nordavex.rdpfido.fido

import com.nordavex.rdpfido.core.Base64Url
import org.json.JSONException
import org.json.JSONObject

/**
 * WebAuthn/CTAP data formats: clientDataJSON, a "none" attestation object,
 * and a generic authData parser.
 */
object WebAuthn {

    /** authData flag bits. */
    const val FLAG_UP = 0x01  // user present
    const val FLAG_UV = 0x04  // user verified
    const val FLAG_AT = 0x40  // attested credential data present
    const val FLAG_ED = 0x80  // extension data present

    /**
     * Build clientDataJSON for a WebAuthn ceremony.
     *
     * @param type "webauthn.create" or "webauthn.get"
     * @param challenge The relying party's challenge bytes
     * @param origin The relying-party origin (e.g. "https://example.com")
     * @return UTF-8 encoded clientDataJSON bytes
     */
    @Throws(JSONException::class)
    fun buildClientDataJson(type: String, challenge: ByteArray, origin: String): ByteArray =
        JSONObject()
            .put("type", type)
            .put("challenge", Base64Url.encode(challenge))
            .put("origin", origin)
            .put("crossOrigin", false)
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Wrap authData in a **flat** "none" attestation object.
     *
     * @param authData The authenticator data bytes
     * @return CBOR-encoded attestation object map
     */
    fun buildNoneAttestationObject(authData: ByteArray): ByteArray {
        val o = linkedMapOf<Any, Any?>()
        o["fmt"] = "none"
        o["attStmt"] = linkedMapOf<Any, Any?>()
        o["authData"] = authData
        return Cbor.encode(o)
    }

    /**
     * Extract the credential ID from an attested-credential authData blob.
     *
     * @param authData The authenticator data bytes
     * @return The credential ID bytes, or null if not present
     */
    fun credentialIdFromAuthData(authData: ByteArray): ByteArray? {
        if (authData.size < 37 + 16 + 2) return null
        if ((authData[32].toInt() and FLAG_AT) == 0) return null
        val len = ((authData[53].toInt() and 0xFF) shl 8) or (authData[54].toInt() and 0xFF)
        if (len == 0 || authData.size < 55 + len) return null
        return authData.copyOfRange(55, 55 + len)
    }
}
