package com.nordavex.rdpfido.fido

/**
 * Supplies the PIN an authenticator asks for.
 */
fun interface PinPrompt {
    /** Called when the key needs the current PIN; null when the user cancels. */
    @Throws(InterruptedException::class)
    fun ask(attemptsLeft: Int?): String?
}
