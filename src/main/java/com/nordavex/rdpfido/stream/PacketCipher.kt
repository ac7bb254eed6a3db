package com.nordavex.rdpfido.stream

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds one Cipher and one nonce buffer per direction, so seal and open are synchronized to keep a
 * call's nonce and cipher state from being overwritten by another thread.
 */
class PacketCipher(keys: DirectionKeys) {
    private val key = SecretKeySpec(keys.key, "AES")
    private val salt = keys.salt.copyOf()
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val nonce = ByteArray(12)

    private fun setNonce(datagram: ByteArray) {
        // salt[4] ++ packetNumber[8 LE]
        System.arraycopy(salt, 0, nonce, 0, 4)
        // Bytes 5..13 of the header are the packet number, so each packet number must be used once
        // per key or the GCM nonce repeats.
        System.arraycopy(datagram, 5, nonce, 4, 8)
    }

    /**
     * Encrypts [plaintextSize] bytes already in [datagram] at offset HEADER_SIZE
     * and authenticates everything before it as AAD; returns the full datagram
     * length or 0 when [capacity] can't hold it.
     */
    @Synchronized
    fun seal(datagram: ByteArray, plaintextSize: Int, capacity: Int): Int {
        // The tag is appended after the ciphertext, so a 1000-byte plaintext needs 13 + 1000 + 16
        // = 1029 bytes of capacity.
        if (Protocol.HEADER_SIZE + plaintextSize + Protocol.TAG_SIZE > capacity) return 0
        setNonce(datagram)
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(Protocol.TAG_SIZE * 8, nonce))
            // The header is authenticated but left readable, so tampering with type, connection id
            // or packet number fails the tag check.
            cipher.updateAAD(datagram, 0, Protocol.HEADER_SIZE)
            val written = cipher.doFinal(
                datagram, Protocol.HEADER_SIZE, plaintextSize,
                datagram, Protocol.HEADER_SIZE,
            )
            // GCM output must be exactly plaintext plus a 16-byte tag; anything else is reported
            // as failure.
            if (written != plaintextSize + Protocol.TAG_SIZE) return 0
            return Protocol.HEADER_SIZE + written
        } catch (_: Exception) {
            return 0
        }
    }

    /** Decrypts in place and returns plaintext length, or -1 on auth failure. */
    @Synchronized
    fun open(datagram: ByteArray, size: Int): Int {
        // Anything shorter than header plus tag cannot carry a valid tag and is rejected before
        // touching the cipher.
        if (size < Protocol.HEADER_SIZE + Protocol.TAG_SIZE) return -1
        val bodyLength = size - Protocol.HEADER_SIZE
        setNonce(datagram)
        return try {
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(Protocol.TAG_SIZE * 8, nonce))
            cipher.updateAAD(datagram, 0, Protocol.HEADER_SIZE)
            // Returns body length minus the 16-byte tag; the plaintext overwrites the ciphertext
            // starting at HEADER_SIZE.
            cipher.doFinal(
                datagram, Protocol.HEADER_SIZE, bodyLength,
                datagram, Protocol.HEADER_SIZE,
            )
        } catch (_: Exception) {
            -1
        }
    }
}
