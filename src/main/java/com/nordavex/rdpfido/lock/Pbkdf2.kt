package com.nordavex.rdpfido.lock

import com.nordavex.rdpfido.core.secureClear
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * PBKDF2-HMAC-SHA256 over the password's bytes (the JCA's PBKDF2 takes chars), giving one
 * 32-byte block.
 */
object Pbkdf2 {
    fun deriveKey(password: ByteArray, salt: ByteArray, iterations: Long): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty HMAC key equals one zero byte (both pad to a zero block); SecretKeySpec
        // refuses an empty key.
        mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(1) else password, "HmacSHA256"))
        // U1 = PRF(password, salt | INT(1)); T1 = U1 xor U2 xor ... xor Uc.
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        val u = mac.doFinal()
        val out = u.copyOf()
        var i = 1L
        while (i < iterations) {
            mac.update(u)
            mac.doFinal(u, 0)
            for (j in out.indices) out[j] = (out[j].toInt() xor u[j].toInt()).toByte()
            i++
        }
        secureClear(u)
        return out
    }
}
