package com.nordavex.rdpfido.fido.ctap

import com.nordavex.rdpfido.fido.FidoException

/**
 * A connection to one authenticator: sends a raw CTAP2 request (first byte =
 * the command, e.g. 0x01 authenticatorMakeCredential) and returns the raw
 * response (first byte = CTAP status, e.g. 0x00 success).
 *
 * Framing is the transport's job — CTAP rides HID (CTAPHID frames) or NFC
 * (ISO-7816 APDUs). The CTAP commands above this layer are the same bytes
 * on every transport.
 */
interface CtapTransport {
    /** A short human label for logs and status ("USB", "NFC", ...). */
    val name: String

    /**
     * Send [message] (the CTAP command+CBOR bytes) and block for the response.
     *
     * @param message CTAP command bytes (first byte = command code)
     * @param timeoutMs Overall deadline for the exchange
     * @param keepalive Optional callback invoked while the key signals it's waiting
     * @return The raw CTAP response bytes (first byte = CTAP status)
     * @throws FidoException on transport failure
     */
    @Throws(FidoException::class)
    fun transmit(message: ByteArray, timeoutMs: Int, keepalive: ((status: Int) -> Unit)?): ByteArray

    /** Unblock a `transmit` in progress from another thread (best effort). */
    fun cancel()

    /** Release the connection. Safe to call more than once. */
    fun close()
}
