package com.nordavex.rdpfido.core

import java.util.Base64

/** Unpadded base64url, as WebAuthn writes it. */
object Base64Url {
    fun encode(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** Null on anything that is not base64url. */
    fun decode(text: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(text)
    } catch (e: IllegalArgumentException) {
        null
    }
}
