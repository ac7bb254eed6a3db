package com.nordavex.rdpfido.fido

/**
 * Result of registering a credential against an authenticator.
 *
 * @property credentialId Opaque credential id the authenticator returned
 * @property attestationObject CBOR attestation object
 * @property format Attestation statement format
 */
class Registration(
    val credentialId: ByteArray,
    val attestationObject: ByteArray,
    val format: String,
)
