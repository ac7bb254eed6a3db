// Stand-in for a FIDO security key (a device, not rebuilt here): the key's NFC side. A shadow of
// IsoDep that is the key's FIDO applet (ISO 7816-4 APDUs per the CTAP NFC binding), and a shadow of
// NfcAdapter under which a key lying on the phone is found as soon as reader mode is on.
package stubs.key

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * The FIDO applet on the key (AID A0000006472F0001): SELECT answers the version ("FIDO_2_0", or
 * "U2F_V2" for a U2F-only key, which knows no NFCCTAP_MSG); NFCCTAP_MSG (CLA 0x80, INS 0x10, P1
 * 0x00 or 0x80, P2 0x00) carries a CTAP2 request, chained in blocks under CLA 0x90; the answer
 * comes in blocks of 256 bytes with 61xx while more waits for GET RESPONSE (INS 0xC0), or whole
 * after an extended-length command when the phone and key do extended length.
 */
@Implements(IsoDep::class)
class KeyIsoDepShadow : ShadowIsoDep() {
    private var key: SoftKey? = null
    private var selected = false
    private val chain = ByteArrayOutputStream()
    private var pending = ByteArray(0)

    @Implementation
    override fun __constructor__(tag: Tag) {
        super.__constructor__(tag)
        key = SecurityKeyStandIn.nfcKey
        setExtendedLengthApduSupported(SecurityKeyStandIn.nfcExtendedLength)
    }

    @Implementation
    override fun connect() {
        super.connect()
        key?.inUse = true
    }

    @Implementation
    override fun close() {
        super.close()
        key?.inUse = false
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        val key = key
        if (key == null || key !== SecurityKeyStandIn.nfcKey) throw TagLostException("Tag was lost.")
        check(isConnected()) { "Call connect() first!" }
        return command(key, data)
    }

    private fun command(key: SoftKey, apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return sw(0x6700)
        val cla = apdu[0].toInt() and 0xFF
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val (data, le, extended) = body(apdu) ?: return sw(0x6700)
        if (extended && !isExtendedLengthApduSupported()) return sw(0x6700)
        if (ins != INS_MSG) chain.reset()
        return when {
            cla == 0x00 && ins == 0xA4 -> {
                selected = p1 == 0x04 && data.contentEquals(AID)
                pending = ByteArray(0)
                if (selected) (if (key.ctap2) "FIDO_2_0" else "U2F_V2").toByteArray() + sw(0x9000) else sw(0x6A82)
            }
            !selected -> sw(0x6D00)
            (cla == 0x00 || cla == 0x80) && ins == 0xC0 -> if (pending.isEmpty()) sw(0x6985) else next(le, false)
            ins != INS_MSG || !key.ctap2 -> sw(0x6D00)
            cla != 0x80 && cla != 0x90 -> sw(0x6E00)
            (p1 != 0x00 && p1 != 0x80) || p2 != 0 -> sw(0x6A86)
            else -> {
                chain.write(data)
                if (cla == 0x90) return sw(0x9000)
                val request = chain.toByteArray().also { chain.reset() }
                // The field powers the key, and holding it there is the user's presence.
                pending = key.process(request) { 0 }
                next(le, extended)
            }
        }
    }

    /** Data, Le and whether the command was extended-length; null for a malformed length. */
    private fun body(a: ByteArray): Triple<ByteArray, Int, Boolean>? {
        if (a.size == 4) return Triple(ByteArray(0), 256, false)
        if (a.size == 5) return Triple(ByteArray(0), (a[4].toInt() and 0xFF).let { if (it == 0) 256 else it }, false)
        val short = a[4].toInt() and 0xFF
        if (short != 0) {
            return when (a.size) {
                5 + short -> Triple(a.copyOfRange(5, 5 + short), 256, false)
                6 + short -> Triple(a.copyOfRange(5, 5 + short), (a[5 + short].toInt() and 0xFF).let { if (it == 0) 256 else it }, false)
                else -> null
            }
        }
        if (a.size < 7) return null
        val n = ((a[5].toInt() and 0xFF) shl 8) or (a[6].toInt() and 0xFF)
        return when (a.size) {
            7 -> Triple(ByteArray(0), if (n == 0) 65536 else n, true)
            7 + n, 9 + n -> Triple(a.copyOfRange(7, 7 + n), 65536, true)
            else -> null
        }
    }

    /** The next block of the pending answer: whole when extended, else up to [le] (256) with 61xx. */
    private fun next(le: Int, extended: Boolean): ByteArray {
        val n = if (extended) pending.size else minOf(le, 256, pending.size)
        val out = pending.copyOf(n)
        pending = pending.copyOfRange(n, pending.size)
        val left = pending.size
        return out + sw(if (left == 0) 0x9000 else 0x6100 or (if (left > 0xFF) 0 else left))
    }

    private fun sw(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())

    private companion object {
        val AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x06, 0x47, 0x2F, 0x00, 0x01)
        const val INS_MSG = 0x10
    }
}

/**
 * NfcAdapter with a key on the phone: when the app turns reader mode on and a key lies there
 * (SecurityKeyStandIn.attachNfc), the key is powered and its ISO-DEP tag is discovered at once,
 * through ShadowNfcAdapter's own tag dispatch to the app's ReaderCallback.
 */
@Implements(NfcAdapter::class)
class KeyNfcAdapterShadow : ShadowNfcAdapter() {
    @Implementation
    override fun enableReaderMode(activity: Activity, callback: NfcAdapter.ReaderCallback, flags: Int, extras: Bundle?) {
        super.enableReaderMode(activity, callback, flags, extras)
        SecurityKeyStandIn.nfcKey?.let {
            it.powerUp()
            dispatchTagDiscovered(SecurityKeyStandIn.tag())
        }
    }
}
