package com.nordavex.rdpfido.fido

/** makeCredential arguments. */
class MakeCredentialRequest(
    val rpId: String,
    val rpName: String,
    val userId: ByteArray,
    val userName: String,
    val userDisplayName: String,
    val clientDataHash: ByteArray,
    val requireUserVerification: Boolean,
    /** Credential IDs this relying party already knows. */
    val excludeCredentialIds: List<ByteArray>,
    /** Budget for the whole operation, in milliseconds. */
    val timeoutMs: Int = 120_000,
)
