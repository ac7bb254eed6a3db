/*
 * Derives the two directional key sets for the datagram stream with HKDF. A fixed label, the
 * ticket and both public keys are hashed into the salt, the shared secret is extracted under it,
 * and the result is expanded once per direction.
 */
package com.nordavex.rdpfido.stream

import com.nordavex.rdpfido.core.Crypto
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

object StreamCrypto {
    // both ends derive identical keys
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun deriveSessionKeys(
        sharedSecret: ByteArray,
        ticket: ByteArray,
        hostPublic: ByteArray,
        viewerPublic: ByteArray
    ): SessionKeys {
        val context = "fido-stream v1".toByteArray(Charsets.US_ASCII) +
            ticket + hostPublic + viewerPublic
        val salt = Crypto.sha256(context)
        val prk = Crypto.hkdfExtract(salt, sharedSecret)

        // 32-byte key followed by a 4-byte IV
        fun keys(info: String): DirectionKeys {
            val okm = Crypto.hkdfExpand(
                prk,
                info,
                36
            )
            return DirectionKeys(
                okm.copyOf(32),
                okm.copyOfRange(32, 36)
            )
        }

        // Distinct info strings give each direction its own key, so each side seals with one set
        // and opens with the other.
        return SessionKeys(
            hostToViewer = keys("host to viewer"),
            viewerToHost = keys("viewer to host")
        )
    }
}
