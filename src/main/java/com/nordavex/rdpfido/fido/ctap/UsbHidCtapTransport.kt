package com.nordavex.rdpfido.fido.ctap

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoStatus
import java.io.ByteArrayOutputStream

/**
 * CTAPHID transport over a USB-HID authenticator (FIDO CTAP HID, half-duplex
 * 64-byte reports on interrupt endpoints). The CBOR commands go on top of it
 * as opaque payloads.
 *
 * This is the *polling* implementation: each exchange blocks the calling
 * thread until the response arrives.
 */
class UsbHidCtapTransport private constructor(
    private val connection: UsbDeviceConnection,
    private val iface: UsbInterface,
    private val epIn: UsbEndpoint,
    private val epOut: UsbEndpoint,
    /** Human-readable device label for status/logs. */
    override val name: String,
) : CtapTransport {

    companion object {
        private const val REPORT = 64

        // CTAPHID commands we use.
        private const val CMD_PING = 0x01
        private const val CMD_MSG = 0x03
        private const val CMD_INIT = 0x06
        private const val CMD_CBOR = 0x10
        private const val CMD_CANCEL = 0x11
        private const val CMD_KEEPALIVE = 0x3B
        private const val CMD_ERROR = 0x3F

        /**
         * True if this USB interface is a FIDO (CTAPHID) HID interface, per
         * the HID report-descriptor usage page (0xF1D0).
         */
        fun isFidoInterface(connection: UsbDeviceConnection, iface: UsbInterface): Boolean {
            if (iface.interfaceClass != UsbConstants.USB_CLASS_HID) return false
            val desc = ByteArray(256)
            val n = connection.controlTransfer(
                0x81, // device-to-host | standard | interface
                6, // GET_DESCRIPTOR (standard request 6; UsbConstants has no name for it)
                0x2200, // report descriptor
                iface.id,
                desc, desc.size, 1000,
            )
            if (n < 4) return false
            var i = 0
            while (i < n - 2) {
                val b = desc[i].toInt() and 0xFF
                if (b == 0x06 && (desc[i + 1].toInt() and 0xFF) == 0xD0 &&
                    (desc[i + 2].toInt() and 0xFF) == 0xF1
                ) return true
                i++
            }
            return false
        }

        /**
         * Open [device], claim the first FIDO interface, and run CTAPHID_INIT.
         * Returns null if it isn't a FIDO device. The caller must hold USB
         * permission for [device].
         */
        @Throws(FidoException::class)
        fun open(manager: UsbManager, device: UsbDevice): UsbHidCtapTransport? {
            val connection = manager.openDevice(device) ?: return null
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (!isFidoInterface(connection, iface)) continue
                var epIn: UsbEndpoint? = null
                var epOut: UsbEndpoint? = null
                for (e in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(e)
                    if (ep.type != UsbConstants.USB_ENDPOINT_XFER_INT) continue
                    if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
                }
                if (epIn == null || epOut == null) continue
                if (!connection.claimInterface(iface, true)) continue
                val label = device.productName ?: device.deviceName
                val t = UsbHidCtapTransport(connection, iface, epIn, epOut, "$label (USB)")
                // A refused INIT gives the interface and the connection back before it ends the open.
                try { t.init() } catch (e: Exception) { t.close(); throw e }
                return t
            }
            connection.close()
            return null
        }
    }

    private var cid = 0xFFFFFFFFL // broadcast until INIT assigns us one

    @Throws(FidoException::class)
    private fun writeReport(report: ByteArray) {
        val n = connection.bulkTransfer(epOut, report, report.size, 1000)
        if (n < 0) throw FidoException(FidoStatus.NoDevice, "USB write failed")
    }

    private fun readReport(timeoutMs: Int): ByteArray? {
        val buf = ByteArray(REPORT)
        val n = connection.bulkTransfer(epIn, buf, REPORT, timeoutMs)
        return if (n < 0) null else buf
    }

    /** CTAPHID_INIT: get an allocated channel id. */
    @Throws(FidoException::class)
    private fun init() {
        val nonce = Crypto.randomBytes(8)
        val resp = exchange(0xFFFFFFFFL, CMD_INIT, nonce, 3000, null)
        if (resp.size < 17 || !resp.copyOf(8).contentEquals(nonce)) {
            throw FidoException(FidoStatus.Failed, "CTAPHID INIT failed")
        }
        cid = ((resp[8].toLong() and 0xFF) shl 24) or
            ((resp[9].toLong() and 0xFF) shl 16) or
            ((resp[10].toLong() and 0xFF) shl 8) or
            (resp[11].toLong() and 0xFF)
        val caps = resp[16].toInt() and 0xFF
        if (caps and 0x04 == 0) {
            throw FidoException(FidoStatus.Unavailable, "this key speaks U2F only, not CTAP2")
        }
        Log.i("USB authenticator $name: CTAPHID ${resp[12].toInt() and 0xFF}, capabilities 0x${"%02x".format(caps)}")
    }

    private fun putCid(b: ByteArray, c: Long) {
        b[0] = (c ushr 24).toByte(); b[1] = (c ushr 16).toByte()
        b[2] = (c ushr 8).toByte(); b[3] = c.toByte()
    }

    private fun cidOf(b: ByteArray): Long =
        ((b[0].toLong() and 0xFF) shl 24) or ((b[1].toLong() and 0xFF) shl 16) or
            ((b[2].toLong() and 0xFF) shl 8) or (b[3].toLong() and 0xFF)

    /** Send one CTAPHID command (may span multiple continuation packets). */
    @Throws(FidoException::class)
    private fun send(channel: Long, cmd: Int, data: ByteArray) {
        // Initialization packet.
        val first = ByteArray(REPORT)
        putCid(first, channel)
        first[4] = (0x80 or cmd).toByte()
        first[5] = (data.size ushr 8).toByte()
        first[6] = data.size.toByte()
        var off = minOf(REPORT - 7, data.size)
        System.arraycopy(data, 0, first, 7, off)
        writeReport(first)
        var seq = 0
        while (off < data.size) {
            val pkt = ByteArray(REPORT)
            putCid(pkt, channel)
            pkt[4] = seq++.toByte()
            val n = minOf(REPORT - 5, data.size - off)
            System.arraycopy(data, off, pkt, 5, n)
            writeReport(pkt)
            off += n
        }
    }

    @Volatile private var cancelRequested = false

    /** Send a command and block until its complete response arrives. */
    @Throws(FidoException::class)
    private fun exchange(channel: Long, cmd: Int, data: ByteArray, timeoutMs: Int, keepalive: ((Int) -> Unit)?): ByteArray {
        send(channel, cmd, data)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val remaining = (deadline - System.currentTimeMillis()).toInt()
            if (remaining <= 0) throw FidoException(FidoStatus.TimedOut, "the key did not answer")
            if (cancelRequested) {
                cancelRequested = false
                send(channel, CMD_CANCEL, ByteArray(0))
            }
            val pkt = readReport(minOf(remaining, 500)) ?: continue
            if (cidOf(pkt) != channel) continue // not ours
            val b = pkt[4].toInt() and 0xFF
            if (b and 0x80 == 0) continue // continuation of something else
            val type = b and 0x7F
            val total = ((pkt[5].toInt() and 0xFF) shl 8) or (pkt[6].toInt() and 0xFF)
            if (type == CMD_KEEPALIVE) {
                keepalive?.invoke(pkt[7].toInt() and 0xFF)
                continue
            }
            // Reassemble (for non-keepalive messages).
            val buf = ByteArrayOutputStream(total)
            var take = minOf(total, REPORT - 7)
            buf.write(pkt, 7, take)
            var seq = 0
            while (buf.size() < total) {
                val cont = readReport(2000) ?: throw FidoException(FidoStatus.NoDevice, "USB read failed mid-message")
                if (cidOf(cont) != channel) continue
                if ((cont[4].toInt() and 0xFF) != seq++) throw FidoException(FidoStatus.Failed, "CTAPHID sequence error")
                take = minOf(total - buf.size(), REPORT - 5)
                buf.write(cont, 5, take)
            }
            val resp = buf.toByteArray()
            if (type == CMD_ERROR) {
                val code = if (resp.isEmpty()) 0 else resp[0].toInt() and 0xFF
                throw FidoException(FidoStatus.Failed, "CTAPHID error 0x${"%02x".format(code)}")
            }
            if (type == cmd) return resp
        }
    }

    /**
     * Send a CTAP2 CBOR request and return the raw CTAP reply, forwarding
     * keepalive status updates (the key waiting for the user) to [keepalive].
     * Polling mode: blocks this thread until done.
     */
    @Throws(FidoException::class)
    override fun transmit(message: ByteArray, timeoutMs: Int, keepalive: ((Int) -> Unit)?): ByteArray =
        exchange(cid, CMD_CBOR, message, timeoutMs, keepalive)

    /** Cancel an in-flight transaction (the key stops waiting for a touch). */
    override fun cancel() { cancelRequested = true }

    override fun close() {
        runCatching { connection.releaseInterface(iface) }
        runCatching { connection.close() }
    }
}
