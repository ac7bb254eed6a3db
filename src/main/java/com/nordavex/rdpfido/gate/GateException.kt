package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.fido.FidoStatus

/**
 * A failed gate operation. [cancelled] marks a user abort, [pinMismatch] the
 * TLS pin guard, [fidoStatus] the CTAP result, [code] a gate error code.
 */
class GateException(
    message: String,
    val code: String = "",
    val cancelled: Boolean = false,
    val pinMismatch: Boolean = false,
    val observedThumbprint: String = "",
    val fidoStatus: FidoStatus? = null,
    val transport: Boolean = false,
) : Exception(message)
