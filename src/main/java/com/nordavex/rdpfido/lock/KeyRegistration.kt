/*
 * Holds the credential id, attestation object and clientDataJSON from one registration.
 */
package com.nordavex.rdpfido.lock

class KeyRegistration(
    val credentialId: ByteArray,
    val attestationObject: ByteArray,
    val clientDataJson: ByteArray,
)
