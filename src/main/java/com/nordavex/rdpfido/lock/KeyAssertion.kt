package com.nordavex.rdpfido.lock

/**
 * Подпись (assertion) аппаратного ключа.
 */
class KeyAssertion(
    val credentialId: ByteArray,
    val authenticatorData: ByteArray,
    val signature: ByteArray,
    val clientDataJson: ByteArray
)
