package com.nordavex.rdpfido.viewer

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import com.nordavex.rdpfido.core.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus packets to 48 kHz stereo PCM16 through the platform's "audio/opus" MediaCodec decoder,
 * used synchronously: one packet in, whatever output is ready out.
 */
class OpusDecoder {
    private var codec: MediaCodec? = null
    private var ptsUs = 0L
    private val info = MediaCodec.BufferInfo()

    val ready: Boolean get() = codec != null

    /** Create and start the decoder; false when the device has none that starts. */
    fun init(): Boolean {
        if (codec != null) return true
        var c: MediaCodec? = null
        return try {
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2)
            // csd-0 is the OpusHead header, csd-1 the pre-skip and csd-2 the seek pre-roll (ns).
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()))
            fmt.setByteBuffer("csd-1", longLe(PRE_SKIP * 1_000_000_000L / 48000))
            fmt.setByteBuffer("csd-2", longLe(80_000_000L))
            c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            c.configure(fmt, null, null, 0)
            c.start()
            codec = c
            Log.i("opus decoder: ${c.name}")
            true
        } catch (e: Exception) {
            Log.e("opus decoder could not start", e)
            try { c?.release() } catch (_: Exception) {}
            false
        }
    }

    /** Decode one packet; the interleaved samples ready so far, or null when none are. */
    fun decode(data: ByteArray, offset: Int, length: Int): ShortArray? {
        val c = codec ?: return null
        try {
            val inIndex = c.dequeueInputBuffer(10_000)
            // No free input buffer: the packet is dropped.
            if (inIndex < 0) return null
            val input = c.getInputBuffer(inIndex) ?: return null
            input.clear()
            input.put(data, offset, length)
            c.queueInputBuffer(inIndex, 0, length, ptsUs, 0)
            ptsUs += 20_000
            var out = ShortArray(0)
            while (true) {
                // A short wait for the first output only; later ones are taken when ready.
                val outIndex = c.dequeueOutputBuffer(info, if (out.isEmpty()) 2_000 else 0)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (outIndex < 0) break
                val buffer = c.getOutputBuffer(outIndex)
                if (buffer != null && info.size > 0) {
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val shorts = buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val chunk = ShortArray(shorts.remaining())
                    shorts.get(chunk)
                    out += chunk
                }
                c.releaseOutputBuffer(outIndex, false)
            }
            return if (out.isEmpty()) null else out
        } catch (e: Exception) {
            Log.w("opus decode: ${e.message}")
            return null
        }
    }

    fun release() {
        val c = codec ?: return
        codec = null
        try { c.stop() } catch (_: Exception) {}
        try { c.release() } catch (_: Exception) {}
    }

    companion object {
        /** Samples (at 48 kHz) the decoder drops at the start. */
        private const val PRE_SKIP = 312L

        /** Does the device have an Opus decoder? */
        fun available(): Boolean =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any {
                !it.isEncoder && it.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_AUDIO_OPUS, true) }
            }

        /** The Opus identification header: stereo, 48 kHz, mapping family 0. */
        private fun opusHead(): ByteArray {
            val b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            b.put("OpusHead".toByteArray(Charsets.US_ASCII))
            b.put(1)                      // version
            b.put(2)                      // channels
            b.putShort(PRE_SKIP.toShort())
            b.putInt(48000)               // input sample rate
            b.putShort(0)                 // output gain
            b.put(0)                      // channel mapping family
            return b.array()
        }

        private fun longLe(v: Long): ByteBuffer =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).apply { flip() }
    }
}
