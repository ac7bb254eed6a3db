package com.nordavex.rdpfido.fido

/**
 * Shows messages to the user during a FIDO operation.
 */
fun interface FidoPrompt {
    /** Shows [message] to the user. */
    fun show(message: String)
}
