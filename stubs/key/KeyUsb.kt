// Stand-in for a FIDO security key (a device, not rebuilt here): the key's USB side. HidKey is the
// key's CTAPHID function (64-byte reports on two interrupt endpoints); KeyUsbConnectionShadow is
// the UsbDeviceConnection the app opens to it, answering the HID report descriptor request and
// carrying the reports.
package stubs.key

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * CTAPHID on the key: INIT on the broadcast channel gives out a channel (capabilities WINK | CBOR
 * | NMSG, or WINK alone for a U2F-only key), INIT on a channel resyncs it; PING echoes; CBOR runs
 * the request on a thread of its own, sending KEEPALIVE (UPNEEDED) every 100 ms while it waits for
 * the touch, which comes [touchAfterMs] after the request (never when null; the wait ends after
 * 30 s); CANCEL on the busy channel ends the wait with CTAP2_ERR_KEEPALIVE_CANCEL. Framing faults
 * are answered with ERROR: INVALID_SEQ, INVALID_CHANNEL, INVALID_LEN, INVALID_CMD, CHANNEL_BUSY.
 */
class HidKey(val key: SoftKey, private val touchAfterMs: Long?) {
    /** Reports on their way to the phone (the IN endpoint). */
    val toHost = LinkedBlockingQueue<ByteArray>()

    /** The channel INIT gave out last. */
    @Volatile var lastChannel = 0
        private set

    private val channels = mutableSetOf<Int>()
    private var rx: ByteArrayOutputStream? = null
    private var rxChannel = 0
    private var rxCmd = 0
    private var rxLength = 0
    private var rxSeq = 0
    @Volatile private var busyChannel: Int? = null
    @Volatile private var cancelled = false

    /** A report the phone wrote to the OUT endpoint. */
    @Synchronized
    fun fromHost(r: ByteArray) {
        val cid = int32(r, 0)
        val b = r[4].toInt() and 0xFF
        if (b and 0x80 == 0) {
            if (rx == null || cid != rxChannel) return // a stray continuation is ignored
            if (b != rxSeq) return error(cid, ERR_INVALID_SEQ).also { rx = null }
            rxSeq++
            rx!!.write(r, 5, minOf(REPORT - 5, rxLength - rx!!.size()))
        } else {
            val cmd = b and 0x7F
            val length = ((r[5].toInt() and 0xFF) shl 8) or (r[6].toInt() and 0xFF)
            if (cmd == CMD_CANCEL) {
                if (cid == busyChannel) cancelled = true
                return
            }
            if (cid == 0 || (cid == BROADCAST && cmd != CMD_INIT) || (cid != BROADCAST && cid !in channels)) {
                return error(cid, ERR_INVALID_CHANNEL)
            }
            if ((rx != null && cid != rxChannel) || (busyChannel != null && cmd != CMD_INIT)) return error(cid, ERR_CHANNEL_BUSY)
            if (length > REPORT - 7 + 128 * (REPORT - 5)) return error(cid, ERR_INVALID_LEN)
            rx = ByteArrayOutputStream(length).also { it.write(r, 7, minOf(REPORT - 7, length)) }
            rxChannel = cid; rxCmd = cmd; rxLength = length; rxSeq = 0
        }
        val message = rx!!
        if (message.size() == rxLength) {
            rx = null
            dispatch(rxChannel, rxCmd, message.toByteArray())
        }
    }

    private fun dispatch(cid: Int, cmd: Int, data: ByteArray) {
        when (cmd) {
            CMD_INIT -> {
                if (data.size != 8) return error(cid, ERR_INVALID_LEN)
                val channel = if (cid != BROADCAST) cid else (channels.size + 0x0100_0001).also { channels += it; lastChannel = it }
                if (cid == busyChannel) cancelled = true
                // Both caps values set WINK, and a U2F-only key also leaves NMSG clear, which
                // claims CTAPHID_MSG. Yet dispatch answers WINK and MSG with ERR_INVALID_CMD,
                // where a real key that sets these flags carries out both commands.
                val caps = if (key.ctap2) CAP_WINK or CAP_CBOR or CAP_NMSG else CAP_WINK
                send(cid, CMD_INIT, data + bytes32(channel) + byteArrayOf(2, 1, 0, 0, caps.toByte()))
            }
            CMD_PING -> send(cid, CMD_PING, data)
            CMD_CBOR -> {
                if (!key.ctap2) return error(cid, ERR_INVALID_CMD)
                busyChannel = cid
                cancelled = false
                Thread {
                    val answer = key.process(data) { awaitTouch(cid) }
                    busyChannel = null
                    send(cid, CMD_CBOR, answer)
                }.start()
            }
            else -> error(cid, ERR_INVALID_CMD)
        }
    }

    private fun awaitTouch(cid: Int): Int {
        val start = System.currentTimeMillis()
        while (true) {
            if (cancelled) return SoftKey.ERR_KEEPALIVE_CANCEL
            val waited = System.currentTimeMillis() - start
            if (touchAfterMs != null && waited >= touchAfterMs) return 0
            if (waited > 30_000) return SoftKey.ERR_USER_ACTION_TIMEOUT
            send(cid, CMD_KEEPALIVE, byteArrayOf(STATUS_UPNEEDED))
            Thread.sleep(100)
        }
    }

    private fun error(cid: Int, code: Int) = send(cid, CMD_ERROR, byteArrayOf(code.toByte()))

    /** One message to the phone: an initialization report, then continuation reports. */
    private fun send(cid: Int, cmd: Int, data: ByteArray) {
        var off = 0
        var seq = 0
        do {
            val r = ByteArray(REPORT)
            bytes32(cid).copyInto(r)
            val n: Int
            if (off == 0) {
                r[4] = (0x80 or cmd).toByte(); r[5] = (data.size ushr 8).toByte(); r[6] = data.size.toByte()
                n = minOf(REPORT - 7, data.size)
                data.copyInto(r, 7, 0, n)
            } else {
                r[4] = seq++.toByte()
                n = minOf(REPORT - 5, data.size - off)
                data.copyInto(r, 5, off, off + n)
            }
            toHost.put(r)
            off += n
        } while (off < data.size)
    }

    private fun int32(b: ByteArray, o: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (b[o + i].toInt() and 0xFF) }
    private fun bytes32(v: Int) = ByteArray(4) { (v ushr (8 * (3 - it))).toByte() }

    companion object {
        const val REPORT = 64
        const val BROADCAST = -1 // 0xFFFFFFFF
        const val CMD_PING = 0x01
        const val CMD_INIT = 0x06
        const val CMD_CBOR = 0x10
        const val CMD_CANCEL = 0x11
        const val CMD_KEEPALIVE = 0x3B
        const val CMD_ERROR = 0x3F
        const val CAP_WINK = 0x01
        const val CAP_CBOR = 0x04
        const val CAP_NMSG = 0x08
        const val STATUS_UPNEEDED: Byte = 2
        const val ERR_INVALID_CMD = 0x01
        const val ERR_INVALID_LEN = 0x03
        const val ERR_INVALID_SEQ = 0x04
        const val ERR_CHANNEL_BUSY = 0x06
        const val ERR_INVALID_CHANNEL = 0x0B

        /** FIDO usage page 0xF1D0, usage CTAPHID; 64-byte input and output reports. */
        val REPORT_DESCRIPTOR = byteArrayOf(
            0x06, 0xD0.toByte(), 0xF1.toByte(), 0x09, 0x01, 0xA1.toByte(), 0x01,
            0x09, 0x20, 0x15, 0x00, 0x26, 0xFF.toByte(), 0x00, 0x75, 0x08, 0x95.toByte(), 0x40, 0x81.toByte(), 0x02,
            0x09, 0x21, 0x15, 0x00, 0x26, 0xFF.toByte(), 0x00, 0x75, 0x08, 0x95.toByte(), 0x40, 0x91.toByte(), 0x02,
            0xC0.toByte(),
        )
    }
}

/**
 * The app's connection to a stand-in key plugged in through SecurityKeyStandIn.attachUsb: the HID
 * report descriptor (GET_DESCRIPTOR, request 6, value 0x2200, interface 0), claim and release of
 * the interface, and the interrupt endpoints as bulkTransfer sees them (a read waits up to its
 * timeout for the key's next report, -1 when none came). A closed connection or an unplugged key
 * answers -1.
 */
@Implements(UsbDeviceConnection::class)
class KeyUsbConnectionShadow {
    @RealObject private lateinit var real: UsbDeviceConnection
    @Volatile private var closed = false

    private val hid: HidKey?
        get() = if (closed) null else SecurityKeyStandIn.usbKeys[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Only the HID report descriptor request is answered; every other control request gives -1
        // here, where a real connection passes it on to the device.
        if (hid == null || requestType != 0x81 || request != 6 || value != 0x2200 || index != 0 || buffer == null) return -1
        val n = minOf(length, HidKey.REPORT_DESCRIPTOR.size)
        HidKey.REPORT_DESCRIPTOR.copyInto(buffer, 0, 0, n)
        return n
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = hid?.let { it.key.inUse = true } != null

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = hid?.let { it.key.inUse = false } != null

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val hid = hid ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            // The OUT write ignores timeout and returns length as if every byte went out. The
            // buffer is first padded or cut to one 64-byte report.
            hid.fromHost(buffer.copyOf(HidKey.REPORT))
            return length
        }
        val r = (if (timeout > 0) hid.toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else hid.toHost.take()) ?: return -1
        val n = minOf(length, r.size)
        r.copyInto(buffer, 0, 0, n)
        return n
    }

    @Implementation
    protected fun close() {
        hid?.key?.inUse = false
        closed = true
    }
}
