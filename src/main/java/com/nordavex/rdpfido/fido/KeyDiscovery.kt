package com.nordavex.rdpfido.fido

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.ctap.Ctap2Client
import com.nordavex.rdpfido.fido.ctap.NfcCtapTransport
import com.nordavex.rdpfido.fido.ctap.UsbHidCtapTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Finding an attached key, interactively -- the "wait for user action" part that needs an
 * Activity.
 *
 * The waits are polls against a wall-clock deadline, not a blocking call -- reader mode is
 * callback-driven (the OS calls us back when a key shows up), and "nobody tapped the key" is a
 * distinct failure from "we were told to cancel".
 *
 * NFC and USB take a [FidoPrompt] to announce "hold the key to the phone" / "plug it in".
 */
internal object KeyDiscovery {
    fun nfcAvailable(context: Context): Boolean =
        NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    fun usbHostAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /** Parks the Activity in NFC reader mode until a tag shows up and speaks CTAP, or [timeoutMs] passes. */
    fun awaitNfcKey(
        activity: Activity,
        prompt: FidoPrompt?,
        pinPrompt: PinPrompt?,
        timeoutMs: Long = 60_000,
        cancelFlag: () -> Boolean = { false },
    ): Ctap2Client {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
            ?: throw FidoException(FidoStatus.Unavailable, "this phone has no NFC")
        if (!adapter.isEnabled) {
            throw FidoException(FidoStatus.Unavailable, "NFC is switched off")
        }
        val found = CountDownLatch(1)
        var isoDep: IsoDep? = null
        // Tags without IsoDep are ignored without opening the latch, so reader mode stays on and a
        // later tap can still succeed.
        val callback = NfcAdapter.ReaderCallback { tag ->
            val dep = IsoDep.get(tag) ?: return@ReaderCallback
            isoDep = dep
            found.countDown()
        }
        prompt?.show("Hold the security key to the back of the phone")
        // Reader mode is switched on from the UI thread while this call blocks the calling thread
        // on the latch.
        activity.runOnUiThread {
            adapter.enableReaderMode(
                activity,
                callback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null,
            )
        }
        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            // Poll in small slices rather than one big await so a cancel doesn't have to wait out
            // the whole timeout.
            while (!found.await(200, TimeUnit.MILLISECONDS)) {
                if (cancelFlag()) throw FidoException(FidoStatus.Cancelled, "cancelled")
                // The deadline is checked only after a 200 ms slice expires, so the real wait can
                // run up to one slice past timeoutMs.
                if (System.currentTimeMillis() > deadline) {
                    throw FidoException(FidoStatus.TimedOut, "no key was tapped")
                }
            }
        } finally {
            // Runs on both success and failure, so a cancel or timeout still takes the Activity
            // out of reader mode; errors while disabling are swallowed so they cannot hide the
            // original exception.
            activity.runOnUiThread {
                try { adapter.disableReaderMode(activity) } catch (_: Exception) {}
            }
        }
        // Non-null here: the wait loop exits normally only after the latch opened, and the
        // callback sets isoDep before counting it down.
        val transport = NfcCtapTransport(isoDep!!)
        transport.connect()
        prompt?.show("Keep the key on the phone")
        return Ctap2Client(transport, prompt, pinPrompt)
    }

    /** Waits for a FIDO HID device to be attached and granted, or [timeoutMs] passes. */
    fun openUsbKey(
        activity: Activity,
        prompt: FidoPrompt?,
        pinPrompt: PinPrompt?,
        timeoutMs: Long = 60_000,
        cancelFlag: () -> Boolean = { false },
    ): Ctap2Client {
        val manager = activity.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw FidoException(FidoStatus.Unavailable, "no USB host support")
        prompt?.show("Plug the security key into the phone")

        val deadline = System.currentTimeMillis() + timeoutMs
        while (!cancelFlag()) {
            if (System.currentTimeMillis() > deadline) {
                throw FidoException(FidoStatus.TimedOut, "no USB key found")
            }
            // Any device with at least one HID-class interface is a candidate; whether it speaks
            // CTAP is only known once open succeeds.
            val hidDevices = manager.deviceList.values.filter(::looksLikeHid)
            for (device in hidDevices) {
                if (!manager.hasPermission(device)) {
                    // A refused or expired permission request skips this device and moves to the
                    // next, and the outer loop retries it on the next pass.
                    if (!requestPermission(activity, manager, device, deadline, cancelFlag)) continue
                }
                // A device that fails to open as a CTAP HID transport is logged and skipped.
                val transport = try {
                    UsbHidCtapTransport.open(manager, device)
                } catch (e: FidoException) {
                    Log.w("USB device ${device.deviceName}: ${e.message}")
                    null
                }
                if (transport != null) {
                    return Ctap2Client(transport, prompt, pinPrompt)
                }
            }
            // Rescans the device list every half second until a key opens, the deadline passes, or
            // cancelFlag turns true.
            Thread.sleep(500)
        }
        // Reached only when cancelFlag turned true between scans; a timeout throws TimedOut inside
        // the loop instead.
        throw FidoException(FidoStatus.Cancelled, "cancelled")
    }

    private fun looksLikeHid(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_HID) return true
        }
        return false
    }

    private fun requestPermission(
        activity: Activity,
        manager: UsbManager,
        device: UsbDevice,
        deadline: Long,
        cancelFlag: () -> Boolean,
    ): Boolean {
        val action = "com.nordavex.rdpfido.USB_PERMISSION"
        val granted = CountDownLatch(1)
        var ok = false
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: android.content.Intent) {
                if (intent.action == action) {
                    ok = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    granted.countDown()
                }
            }
        }
        val filter = android.content.IntentFilter(action)
        // From TIRAMISU on, a runtime receiver must state whether it is exported; NOT_EXPORTED
        // keeps the permission result private to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
        try {
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent; the
            // explicit package ensures only this app's receiver gets it.
            val pi = PendingIntent.getBroadcast(
                activity, 0,
                android.content.Intent(action).setPackage(activity.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            manager.requestPermission(device, pi)
            while (!granted.await(200, TimeUnit.MILLISECONDS)) {
                // Shares the caller's deadline, so waiting on the system permission dialog never
                // extends the overall timeout.
                if (cancelFlag() || System.currentTimeMillis() > deadline) return false
            }
            return ok
        } finally {
            // The receiver is unregistered on every exit path, including timeout and cancel.
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }
}
