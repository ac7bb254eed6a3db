/*
 * Generates one ephemeral P-256 key pair per instance, exposes its public point in uncompressed
 * form, and derives a shared secret from a peer's uncompressed point. Both the encoding and the
 * agreement pass through fixed32, so each coordinate and the secret are exactly 32 bytes. The peer
 * point is rebuilt with this pair's curve parameters.
 */
package com.nordavex.rdpfido.stream

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement

/**
 * Ephemeral P-256 ECDH on stock JCA. [agree] returns the raw shared x-coordinate as a fixed
 * 32-byte value.
 */
class EcdhKeyPair {
    private val pair: KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    /** Uncompressed X9.63 point: 04 || X || Y, 32-byte fixed-width coordinates. */
    val publicKey: ByteArray by lazy {
        val point = (pair.public as ECPublicKey).w
        // BigInteger.toByteArray is signed two's complement, so a coordinate with its top bit set
        // comes back as 33 bytes and a small one as fewer than 32; fixed32 evens both out.
        byteArrayOf(4) + fixed32(point.affineX.toByteArray()) + fixed32(point.affineY.toByteArray())
    }

    fun agree(peerPublic: ByteArray): ByteArray {
        require(peerPublic.size == 65 && peerPublic[0] == 4.toByte()) {
            "peer public key is not an uncompressed P-256 point"
        }
        val params = (pair.public as ECPublicKey).params
        // BigInteger(1, ...) reads each 32 bytes as unsigned big-endian, so a first byte of 0x80
        // or more still gives a positive coordinate.
        val point = ECPoint(
            BigInteger(1, peerPublic.copyOfRange(1, 33)),
            BigInteger(1, peerPublic.copyOfRange(33, 65)),
        )
        val peer = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(point, params))
        return KeyAgreement.getInstance("ECDH").run {
            init(pair.private)
            doPhase(peer, true)
            fixed32(generateSecret())
        }
    }

    /**
     * Example: a 31-byte value gains one leading zero byte; a 33-byte value loses its first byte.
     */
    private fun fixed32(v: ByteArray): ByteArray = when {
        v.size == 32 -> v
        v.size > 32 -> v.copyOfRange(v.size - 32, v.size) // BigInteger sign-pad byte
        else -> ByteArray(32 - v.size) + v
    }
}
