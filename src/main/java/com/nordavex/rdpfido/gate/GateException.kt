package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.fido.FidoStatus

/**
 * A failed gate operation. [cancelled] marks a user abort, [pinMismatch] the
 * TLS pin guard, [status] the CTAP result, [errorCode] a gate error code.
 */
class GateException(
    message: String,
    val errorCode: String = "",
    val cancelled: Boolean = false,
    val pinMismatch: Boolean = false,
    val observedThumbprint: String = "",
    val status: FidoStatus? = null,
    val transportFailed: Boolean = false,
) : Exception(message)
