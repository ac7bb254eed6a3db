// Stand-in for a FIDO security key (a device, not rebuilt here): the one entry point the tests and
// the start command call to put a SoftKey at the phone, over NFC or USB. Use with
// @Config(shadows = [KeyNfcAdapterShadow::class, KeyIsoDepShadow::class, KeyUsbConnectionShadow::class]).
package stubs.key

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNfcAdapter

object SecurityKeyStandIn {
    /** The key lying on the phone's back, found when the app turns NFC reader mode on. */
    @Volatile var nfcKey: SoftKey? = null
        private set
    @Volatile var nfcExtendedLength = false
        private set

    /** Plugged-in keys by device name. */
    val usbKeys = ConcurrentHashMap<String, HidKey>()

    /**
     * A phone with NFC switched on and [key] on its back (null: no key near). [extendedLength]:
     * the phone and the key do extended-length APDUs.
     */
    fun attachNfc(context: Context, key: SoftKey?, extendedLength: Boolean = false) {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        nfcKey = key
        nfcExtendedLength = extendedLength
    }

    /** The key's ISO-DEP (ISO 14443-4) tag. */
    fun tag(): Tag = Tag.createMockTag(byteArrayOf(0x04, 0x53, 0x4B, 0x01), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

    /**
     * Plugs [key] into the phone as a USB HID device (one FIDO interface, interrupt endpoints 0x81
     * and 0x01) with the app's permission granted; the user touches it [touchAfterMs] after each
     * request that needs presence (never when null). The device it appears as.
     */
    fun attachUsb(context: Context, key: SoftKey, touchAfterMs: Long? = 300): UsbDevice {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val iface = UsbInterface(0, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0).apply {
            setEndpoints(
                arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, HidKey.REPORT, 5),
                    UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, HidKey.REPORT, 5),
                ),
            )
        }
        val config = UsbConfiguration(1, "FIDO", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        val name = "/dev/bus/usb/001/%03d".format(usbKeys.size + 2)
        val device = UsbDevice.Builder(
            name, 0x1209, 0xF1D0, 0, 0, 0, "Stand-in", "Soft FIDO2 key", "1.0", arrayOf(config), "0001",
            false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        key.powerUp()
        usbKeys[name] = HidKey(key, touchAfterMs)
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }
}
