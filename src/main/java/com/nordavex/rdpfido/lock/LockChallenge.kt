/*
 * Groups a challenge, its clientDataJSON, a credential id and a user id.
 */
package com.nordavex.rdpfido.lock

class LockChallenge(
    val challenge: ByteArray,
    val clientDataJson: ByteArray,
    val credentialId: ByteArray,
    val userId: ByteArray,
)
