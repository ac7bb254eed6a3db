package com.nordavex.rdpfido.fido

/**
 * A categorised FIDO failure. [status] gives the category; the message carries the detail.
 */
class FidoException(val status: FidoStatus, detail: String = status.name) : Exception(detail)
