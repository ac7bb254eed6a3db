package com.nordavex.rdpfido.fido

/**
 * The result of an `authenticatorGetAssertion`. [credentialId] is the credential the
 * device matched. [userHandle] may be empty.
 */
class Assertion(
    val credentialId: ByteArray,
    val authenticatorData: ByteArray,
    val signature: ByteArray,
    val userHandle: ByteArray = ByteArray(0),
)
