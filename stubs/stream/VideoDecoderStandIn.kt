// Stand-in for the phone's H.264 decoder (a device, not rebuilt here): registers a "video/avc"
// decoder with Robolectric's ShadowMediaCodecList and gives ShadowMediaCodec a codec for it that
// accepts Annex-B access units only (a start code, then NAL units) and records each one; anything
// else fails the queueing like a real decoder's error. Call install() in the run or test setup.
package stubs.stream

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object VideoDecoderStandIn {
    const val NAME = "c2.standin.avc.decoder"

    /** The access units decoded since [install], in order. */
    val units = CopyOnWriteArrayList<ByteArray>()

    /** The codec-specific data (csd-0, csd-1) of the last configure, copied when it was given. */
    val csd = CopyOnWriteArrayList<ByteArray>()

    fun install() {
        units.clear()
        csd.clear()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsSoftwareOnly(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                    .build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(1 shl 16, 16, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                val unit = ByteArray(input.remaining()).also { input.get(it) }
                val startCode = unit.size > 4 && unit[0] == 0.toByte() && unit[1] == 0.toByte() &&
                    (unit[2] == 1.toByte() || unit[2] == 0.toByte() && unit[3] == 1.toByte())
                require(startCode) { "not an Annex-B H.264 access unit" }
                units.add(unit)
                // Each unit gives one byte of output and nothing is drawn on the surface, unlike a
                // real decoder, which renders decoded pictures.
                output.put(1)
            }

            override fun onConfigured(f: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                csd.clear()
                for (key in listOf("csd-0", "csd-1")) f.getByteBuffer(key)?.duplicate()?.let { csd.add(ByteArray(it.remaining()).also { b -> it.get(b) }) }
            }
        }))
    }
}
