package com.nordavex.rdpfido.fido.ctap

import android.nfc.tech.IsoDep
import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoStatus
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * CTAP2 over NFC (ISO 7816-4 APDUs), per the FIDO NFC bindings (CTAPNFC).
 * CTAP messages ride the FIDO applet's APDUs, chained at 255 bytes where a
 * single APDU would not fit; the authenticator paces the response with 61xx
 * status words.
 */
class NfcCtapTransport(
    private val tag: IsoDep,
) : CtapTransport {

    companion object {
        /** FIDO applet AID. */
        private val AID = Hex.decode("A0000006472F0001")!!
        private const val CLA = 0x80
        private const val INS_CTAP_MSG = 0x10        // NFCCTAP_MSG
        private const val CLA_CHAIN = 0x90           // chaining (command continues)
        private const val INS_GET_RESPONSE = 0xC0    // ISO 7816-4
        private const val CHUNK = 0xFF               // max short-APDU data field
    }

    @Volatile private var cancelled = false
    override val name = "NFC"

    /**
     * Connect to the tag and select the FIDO applet.
     *
     * @throws FidoException if the connection fails or the FIDO applet selection fails
     */
    @Throws(FidoException::class)
    fun connect() {
        try {
            if (!tag.isConnected) tag.connect()
            tag.timeout = 20_000
        } catch (e: IOException) {
            throw FidoException(FidoStatus.NoDevice, "NFC connect: ${e.message}")
        }

        // Select the FIDO applet by AID.
        val resp = apdu(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00))
        val sw = statusWord(resp)
        if (sw == 0x9000) {
            Log.i("NFC authenticator: ${String(resp.copyOf(resp.size - 2), Charsets.US_ASCII)}")
        } else {
            throw FidoException(FidoStatus.Failed, "FIDO applet select failed: SW ${"%04x".format(sw)}")
        }
    }

    /**
     * Return the status word from a response APDU.
     *
     * @param r Response bytes
     * @return Status word (0x0000 if response is too short)
     */
    private fun statusWord(r: ByteArray): Int =
        if (r.size < 2) 0 else ((r[r.size - 2].toInt() and 0xFF) shl 8) or (r[r.size - 1].toInt() and 0xFF)

    /**
     * Transmit a single APDU.
     *
     * @param cmd Full APDU command bytes
     * @return Response bytes
     * @throws FidoException if the transceive fails
     */
    private fun apdu(cmd: ByteArray): ByteArray = try {
        tag.transceive(cmd)
    } catch (e: IOException) {
        throw FidoException(
            if (cancelled) FidoStatus.Cancelled else FidoStatus.NoDevice,
            "NFC I/O: ${e.message} (keep the key still on the phone)",
        )
    }

    @Throws(FidoException::class)
    override fun transmit(message: ByteArray, timeoutMs: Int, keepalive: ((Int) -> Unit)?): ByteArray {
        cancelled = false
        var resp: ByteArray
        if (tag.isExtendedLengthApduSupported && message.size > CHUNK) {
            // One extended-length APDU carries the whole message.
            val ap = byteArrayOf(CLA.toByte(), INS_CTAP_MSG.toByte(), 0x00, 0x00, 0x00, (message.size ushr 8).toByte(), message.size.toByte()) +
                message + byteArrayOf(0x00, 0x00)
            resp = apdu(ap)
        } else {
            // Chain 255-byte blocks; the last block uses CLA 0x80, the rest 0x90.
            var off = 0
            while (true) {
                val n = minOf(CHUNK, message.size - off)
                val isLast = off + n >= message.size
                val cla = if (isLast) CLA else CLA_CHAIN
                val ap = byteArrayOf(cla.toByte(), INS_CTAP_MSG.toByte(), 0x00, 0x00, n.toByte()) +
                    message.copyOfRange(off, off + n) + byteArrayOf(0x00)
                resp = apdu(ap)
                off += n
                if (isLast) break
                if (statusWord(resp) != 0x9000) {
                    throw FidoException(FidoStatus.Failed, "chaining refused: SW ${"%04x".format(statusWord(resp))}")
                }
            }
        }

        // Collect the response; a 61xx status means more data is waiting.
        val out = ByteArrayOutputStream()
        while (true) {
            val sw = statusWord(resp)
            out.write(resp, 0, maxOf(0, resp.size - 2))
            if (sw == 0x9000) break
            if (sw ushr 8 == 0x61) {
                resp = apdu(byteArrayOf(0x00, INS_GET_RESPONSE.toByte(), 0x00, 0x00, (sw and 0xFF).toByte()))
            } else {
                throw FidoException(FidoStatus.Failed, "NFC CTAP: SW ${"%04x".format(sw)}")
            }
        }
        return out.toByteArray()
    }

    override fun cancel() {
        cancelled = true
        try { tag.close() } catch (_: Exception) {}
    }

    override fun close() {
        try { tag.close() } catch (_: Exception) {}
    }
}
