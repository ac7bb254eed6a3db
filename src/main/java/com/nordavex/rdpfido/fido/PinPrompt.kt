package com.nordavex.rdpfido.fido

/**
 * Supplies the PIN an authenticator asks for.
 */
interface PinPrompt {
    /** Called when the key needs the current PIN. */
    @Throws(InterruptedException::class)
    fun ask(attemptsLeft: Int?): String
}
