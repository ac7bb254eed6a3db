package com.nordavex.rdpfido.lock

/**
 * A password check: the [result], the seconds to wait before the next try (after a failure
 * past the free attempts, or while waiting) and, only on [PasswordResult.Ok], the master key
 * that opens the saved passwords.
 */
class PasswordCheck(
    val result: PasswordResult,
    val waitSeconds: Int,
    val masterKey: ByteArray?,
)
