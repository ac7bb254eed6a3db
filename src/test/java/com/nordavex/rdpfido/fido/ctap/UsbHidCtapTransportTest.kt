package com.nordavex.rdpfido.fido.ctap

import android.app.Application
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.fido.Cbor
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoPrompt
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.key.KeyUsbConnectionShadow
import stubs.key.SecurityKeyStandIn
import stubs.key.SoftKey

/** CTAPHID over the interrupt endpoints: continuation packets, keepalive, cancel, framing faults. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyUsbConnectionShadow::class])
class UsbHidCtapTransportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val usb: UsbManager get() = app.getSystemService(UsbManager::class.java)!!

    private fun create(exclude: List<ByteArray> = emptyList()) =
        MakeCredentialRequest("gate.example", "Gate", byteArrayOf(7), "u", "U", ByteArray(32), false, exclude)

    /** A report as the key would send it: channel, then the bytes from offset 4 on. */
    private fun report(cid: Int, vararg bytes: Int) =
        ByteArray(64).also { r -> ByteBuffer.wrap(r).putInt(cid); bytes.forEachIndexed { i, b -> r[4 + i] = b.toByte() } }

    private fun fail(block: () -> Unit) = assertThrows(FidoException::class.java) { block() }

    @Test
    fun messagesSpanContinuationPacketsAndKeepalivesReachTheCaller() {
        // With 250 ms before the touch, the key sends keepalives meanwhile.
        val device = SecurityKeyStandIn.attachUsb(app, SoftKey(), touchAfterMs = 250)
        val hid = SecurityKeyStandIn.usbKeys.getValue(device.deviceName)
        val transport = UsbHidCtapTransport.open(usb, device)!!
        // About 450 bytes out (an initialization and seven continuation packets), about 280 back.
        val reg = Ctap2Client(transport, null, null).makeCredential(create(List(4) { ByteArray(100) }))
        // A report of another channel is passed over.
        hid.toHost.put(report(hid.lastChannel + 1, 0x90, 0, 1, 0))
        val statuses = mutableListOf<Int>()
        // Command byte 2 followed by the CBOR map: rp id, client data hash, allow list.
        val request = byteArrayOf(2) + Cbor.encode(
            mapOf(1L to "gate.example", 2L to ByteArray(32), 3L to listOf(mapOf("type" to "public-key", "id" to reg.credentialId))),
        )
        val answer = transport.transmit(request, 5000) { statuses += it }
        assertEquals(0, answer[0].toInt())
        // 2 is the status the key reports while waiting for the touch; the callback must pass it
        // on.
        assertTrue(2 in statuses)
    }

    @Test
    fun framingFaultsCancelAndU2fOnlyKeys() {
        // A continuation out of sequence, and an ERROR report, end the exchange.
        for ((faulty, message) in listOf(intArrayOf(0x90, 0, 100) to "CTAPHID sequence error", intArrayOf(0xBF, 0, 1, 0x06) to "CTAPHID error 0x06")) {
            val device = SecurityKeyStandIn.attachUsb(app, SoftKey())
            val hid = SecurityKeyStandIn.usbKeys.getValue(device.deviceName)
            val transport = UsbHidCtapTransport.open(usb, device)!!
            // Both reports are queued before transmit, so they are read as its answer.
            hid.toHost.put(report(hid.lastChannel, *faulty))
            hid.toHost.put(report(hid.lastChannel, 1))
            assertEquals(message, fail { transport.transmit(byteArrayOf(4), 2000, null) }.message)
        }

        // Cancel while the key waits for a touch: CTAPHID_CANCEL, and the key ends the request.
        val waiting = UsbHidCtapTransport.open(usb, SecurityKeyStandIn.attachUsb(app, SoftKey(), touchAfterMs = null))!!
        val touchAsked = CountDownLatch(1)
        // runCatching brings the FidoException back through the future instead of ending the
        // thread.
        val ceremony = FutureTask { runCatching { Ctap2Client(waiting, FidoPrompt { touchAsked.countDown() }, null).makeCredential(create()) } }
        Thread(ceremony).start()
        assertTrue(touchAsked.await(5, TimeUnit.SECONDS))
        // Cancel comes from another thread while the ceremony is blocked waiting.
        waiting.cancel()
        assertEquals(FidoStatus.Cancelled, (ceremony.get(5, TimeUnit.SECONDS).exceptionOrNull() as FidoException).status)

        val u2fKey = SoftKey(versions = listOf("U2F_V2"))
        val u2fOnly = SecurityKeyStandIn.attachUsb(app, u2fKey)
        // The refusal comes from open itself, before any client is made.
        assertEquals(FidoStatus.Unavailable, fail { UsbHidCtapTransport.open(usb, u2fOnly) }.status)
        // The refused key is given back: its interface released, its connection closed.
        assertFalse(u2fKey.inUse)
    }
}
