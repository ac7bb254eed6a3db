package com.nordavex.rdpfido.lock

import com.nordavex.rdpfido.core.Crypto
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM sealing under a 32-byte key, with a purpose string bound as associated data so
 * a value sealed for one use cannot be opened as another. Layout: nonce(12) | ciphertext |
 * tag(16); a sealed 32-byte key is 60 bytes.
 */
object MasterKey {
    private const val NONCE_SIZE = 12
    private const val TAG_SIZE = 16

    fun aeadSeal(key: ByteArray, plaintext: ByteArray, purpose: String): ByteArray {
        val nonce = Crypto.randomBytes(NONCE_SIZE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_SIZE * 8, nonce))
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        return nonce + cipher.doFinal(plaintext)
    }

    /** The plaintext, or null when the key or the purpose is not the one sealed with, or the
     *  data was changed. */
    fun aeadOpen(key: ByteArray, sealed: ByteArray, purpose: String): ByteArray? {
        if (sealed.size < NONCE_SIZE + TAG_SIZE) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_SIZE * 8, sealed, 0, NONCE_SIZE),
            )
            cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
            cipher.doFinal(sealed, NONCE_SIZE, sealed.size - NONCE_SIZE)
        } catch (e: Exception) {
            null
        }
    }
}
