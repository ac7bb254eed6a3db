package com.nordavex.rdpfido.fido

/** Mirrors CTAP2 authenticatorGetAssertion parameters. */
class GetAssertionRequest(
    val rpId: String,
    val clientDataHash: ByteArray,
    /** Allow-list of credential ids. */
    val allowCredentialIds: List<ByteArray>,
    val requireUserVerification: Boolean,
    val timeoutMs: Int = 120_000,
)
