/*
 * Picks a platform decoder for H.264, HEVC or AV1 according to a hardware/software preference,
 * runs it in asynchronous mode and renders every output buffer straight to the given Surface.
 * configure() tears down any previous codec, builds the format from the keyframe's parameter sets
 * plus latency and HDR hints, and publishes the codec only after start() succeeds. Codec callbacks
 * push free input indices into a blocking queue that decode() pulls from, and report output size,
 * rendered frames and errors through the listener. An error marks the decoder broken, so decode()
 * and flush() do nothing until the next configure(); release() stops and frees the codec.
 */
package com.nordavex.rdpfido.viewer

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.stream.Protocol
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * H.264 / HEVC / AV1 decoder (hardware or software, per preference).
 *
 * Frames are decoded and rendered directly to a [Surface]; output buffers are
 * released to the surface without being read back.
 *
 * [Listener.onFrameRendered] is driven by the codec's frame-rendered callback.
 */
class VideoDecoder(private val preference: String = "auto") {

    /**
     * These methods are called from codec callbacks rather than from decode(); onOutputFormat
     * receives crop-adjusted dimensions and onDecodeError receives the codec's diagnostic string.
     */
    interface Listener {
        fun onOutputFormat(width: Int, height: Int)
        fun onFrameRendered(presentationUs: Long, renderTimeNanos: Long)
        fun onDecodeError(message: String)
    }

    var listener: Listener? = null

    /**
     * Width and height stay 0 until the first output-format callback, and are overwritten on each
     * later format change.
     */
    var width = 0; private set
    var height = 0; private set
    var name = ""; private set
    var hardware = false; private set
    /**
     * Set by the codec's onError and cleared only by configure(); while it is set, decode() and
     * flush() return immediately.
     */
    @Volatile var broken = false; private set

    private var codec: MediaCodec? = null
    private var codecType = 0
    private var surface: Surface? = null
    @Volatile private var configured = false
    /**
     * Holds the free input buffer indices handed out by the codec; decode() takes one per access
     * unit, and release() and flush() empty it because indices from a released or flushed codec
     * are invalid.
     */
    private val inputQueue = LinkedBlockingDeque<Int>()
    private val decodeTimes = HashMap<Long, Long>()
    /**
     * Counts output-buffer callbacks, including ones whose release to the surface threw; it is
     * never reset, so it spans reconfigurations.
     */
    private val framesDecoded = AtomicLong(0)

    /** Is there any decoder for this codec? */
    fun hasCodec(codec: Int): Boolean =
            findDecoder(mimeFor(codec), preference) != null

    /** (Re)configure for [codecType], rendering to [surface]. */
    @Synchronized
    fun configure(codecType: Int, format: Int, keyframe: ByteArray, surface: Surface,
                  streamWidth: Int = 0, streamHeight: Int = 0): Boolean {
        // Drops any previous codec first; release() locks the same monitor, so no other release
        // can interleave with this setup.
        release()
        broken = false
        val mime = mimeFor(codecType)
        val info = findDecoder(mime, preference) ?: return false
        // Without known stream dimensions the format falls back to 1920x1080; the real size
        // arrives later through onOutputFormatChanged.
        val fmt = MediaFormat.createVideoFormat(mime,
                if (streamWidth > 0) streamWidth else 1920, if (streamHeight > 0) streamHeight else 1080)

        // Codec-specific data from the initial keyframe's parameter sets
        val nals = nalUnits(keyframe)
        val startCode = byteArrayOf(0, 0, 0, 1)
        var csd0: ByteArray? = null
        var csd1: ByteArray? = null
        // Only H.264 and HEVC get codec-specific data; AV1 is configured with no csd buffers.
        when (codecType) {
            Protocol.CODEC_H264 -> for (n in nals) {
                // The low five bits of the first NAL byte give the H.264 type; only the first SPS
                // and the first PPS are kept, each prefixed again with a 4-byte start code.
                when (keyframe[n.first].toInt() and 0x1F) {
                    7 -> if (csd0 == null)
                            csd0 = startCode + keyframe.copyOfRange(n.first, n.last + 1)  // SPS
                    8 -> if (csd1 == null)
                            csd1 = startCode + keyframe.copyOfRange(n.first, n.last + 1)  // PPS
                }
            }
            Protocol.CODEC_HEVC -> {
                // csd-0: raw concatenation of VPS+SPS+PPS (Annex-B start codes, no length prefixes)
                val psBuf = ByteArrayOutputStream()
                for (n in nals) {
                    // HEVC stores the type in bits 1 to 6 of the first header byte, so a header
                    // byte 0x40 gives (0x40 and 0x7E) ushr 1 = 32, a VPS; all matching units are
                    // appended in keyframe order.
                    val naluType = (keyframe[n.first].toInt() and 0x7E) ushr 1
                    if (naluType in 32..34) {                                         // VPS=32, SPS=33, PPS=34
                        psBuf.write(startCode)
                        psBuf.write(keyframe, n.first, n.last - n.first + 1)
                    }
                }
                if (psBuf.size() > 0) csd0 = psBuf.toByteArray()
            }
        }
        csd0?.let { fmt.setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
        csd1?.let { fmt.setByteBuffer("csd-1", ByteBuffer.wrap(it)) }
        // An access unit larger than the buffers the codec allocates fails the capacity check in
        // decode() and is dropped.
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1_572_864)

        // Latency tuning: low-latency hint (API 30+) and realtime priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)

        // HDR hints for the decoder (PQ transfer, BT.2020)
        if (format and Protocol.FORMAT_HDR_PQ != 0) {
            fmt.setInteger(MediaFormat.KEY_COLOR_TRANSFER,
                    MediaFormat.COLOR_TRANSFER_ST2084)
            fmt.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                    MediaFormat.COLOR_STANDARD_BT2020)
        }

        // Vendor-specific low-latency hints
        fmt.setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
        fmt.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1)
        fmt.setInteger("vendor.low-latency.enable", 1)

        // If creation fails, codec stays null because release() already cleared it, so decode()
        // keeps returning false.
        val c = try {
            MediaCodec.createByCodecName(info.name)
        } catch (e: Exception) {
            Log.e("decoder ${info.name} could not be created", e)
            return false
        }
        inputQueue.clear()
        decodeTimes.clear()
        c.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                inputQueue.offer(index)
            }
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int,
                                                 info: MediaCodec.BufferInfo) {
                // Render directly to the surface — no buffer is read back by us
                try {
                    // Passing true sends the buffer to the surface; onFrameRendered fires later,
                    // through the frame-rendered listener, when the frame is shown.
                    codec.releaseOutputBuffer(index, true)
                } catch (e: Exception) {
                    Log.w("releaseOutputBuffer: ${e.message}")
                }
                framesDecoded.incrementAndGet()
            }
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Log.e("decoder error: ${e.diagnosticInfo} " +
                        "(recoverable ${e.isRecoverable}, transient ${e.isTransient})")
                // Marks the decoder unusable whether or not the error is recoverable or transient;
                // only a new configure() clears the flag.
                broken = true
                inputQueue.clear()
                listener?.onDecodeError(e.diagnosticInfo)
            }
            override fun onOutputFormatChanged(codec: MediaCodec, fmt: MediaFormat) {
                // Honour crop-rect if present
                var w = fmt.getInteger(MediaFormat.KEY_WIDTH)
                var h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
                // Crop bounds are inclusive, so crop-top 0 and crop-bottom 1079 give height 1080
                // even when KEY_HEIGHT reports a padded 1088.
                if (fmt.containsKey("crop-right") && fmt.containsKey("crop-left"))
                    w = fmt.getInteger("crop-right") - fmt.getInteger("crop-left") + 1
                if (fmt.containsKey("crop-bottom") && fmt.containsKey("crop-top"))
                    h = fmt.getInteger("crop-bottom") - fmt.getInteger("crop-top") + 1
                width = w
                height = h
                Log.i("decoder output: ${w}x$h")
                listener?.onOutputFormat(w, h)
            }
        })
        // setCallback has to come before configure() for asynchronous mode; any failure here
        // releases the partly set-up codec and leaves the decoder unconfigured.
        try {
            c.configure(fmt, surface, null, 0)
            c.setOnFrameRenderedListener({ mc, presentationTimeUs, nanoTime ->
                listener?.onFrameRendered(presentationTimeUs, nanoTime)
            }, null)
            // Start before publishing, so decode()/flush() never see a
            // configured-but-stopped codec.
            c.start()
        } catch (e: Exception) {
            Log.e("decoder ${info.name} configure/start failed", e)
            try { c.release() } catch (_: Exception) {}
            return false
        }
        // Fields are published only after start() succeeds, and configured is written last.
        codec = c
        this.codecType = codecType
        this.surface = surface
        name = info.name
        hardware = isHardware(info)
        configured = true
        Log.i("decoding ${Protocol.codecName(codecType)} ${Protocol.formatName(format)} " +
                "with $name (${if (hardware) "hardware" else "software"})" +
                ", csd ${csd0?.size ?: 0}/${csd1?.size ?: 0}")
        return true
    }

    val currentCodec: Int get() = codecType
    val framesOut: Long get() = framesDecoded.get()
    /**
     * Returns false after release(), and after any codec error until configure() succeeds again.
     */
    fun isConfigured() = configured && !broken

    /** Queue one access unit of [size] bytes from [data]. */
    fun decode(data: ByteArray, size: Int, presentationUs: Long, keyframe: Boolean): Boolean {
        // Waits up to 100 ms for a free input buffer; on a timeout or an interrupt it returns
        // false without queueing the access unit.
        val c = codec ?: return false
        if (broken) return false
        val idx = try {
            inputQueue.poll(100, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            null
        } ?: return false

        try {
            val buf = c.getInputBuffer(idx) ?: return false
            buf.clear()
            // An oversized unit still hands its index back by queueing an empty buffer, so the
            // input slot goes back to the codec.
            if (buf.capacity() < size) {
                Log.w("input buffer too small: ${buf.capacity()} < $size")
                c.queueInputBuffer(idx, 0, 0, 0, 0)
                return false
            }
            buf.put(data, 0, size)
            // The codec passes presentationUs on to onFrameRendered, which lets the listener match
            // rendered frames to the units it submitted.
            c.queueInputBuffer(idx, 0, size, presentationUs,
                    if (keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            return true
        } catch (e: Exception) {
            Log.e("queueInputBuffer failed", e)
            return false
        }
    }

    /** Discard in-flight frames. */
    fun flush() {
        // Does nothing before configure() or after an error.
        val c = codec ?: return
        if (broken) return
        try {
            c.flush()
            // Emptied after flush() because indices received earlier are invalid; start() then
            // resumes the callbacks that refill the queue.
            inputQueue.clear()
            // In asynchronous mode the codec must be restarted after flush()
            // before it hands out input buffers again.
            c.start()
        } catch (e: Exception) {
            Log.w("decoder flush: ${e.message}")
        }
    }

    @Synchronized
    fun release() {
        // Cleared before teardown, so isConfigured() already reports false while the codec is
        // being stopped.
        configured = false
        val c = codec ?: return
        codec = null
        // codec is set to null before teardown, so decode() and flush() see no codec; stop and
        // release are each attempted even if the other throws.
        try { c.stop() } catch (_: Exception) {}
        try { c.release() } catch (_: Exception) {}
        inputQueue.clear()
    }

    companion object {
        /** Android platform MIME for a wire codec id. */
        fun mimeFor(codec: Int) = when (codec) {
            // Any id that is not HEVC or AV1 falls back to AVC.
            Protocol.CODEC_HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
            Protocol.CODEC_AV1 -> MediaFormat.MIMETYPE_VIDEO_AV1
            else -> MediaFormat.MIMETYPE_VIDEO_AVC
        }

        /**
         * Keeps regular decoders whose supported types match the MIME, ignoring case, and splits
         * them with isHardware. "hardware", "auto" and any other preference take the first
         * hardware decoder, while "software" takes the first software one. Each falls back to the
         * other kind, and the result is null only when no decoder handles the MIME.
         */
        private fun findDecoder(mime: String, preference: String): MediaCodecInfo? {
            val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .filter { !it.isEncoder &&
                            it.supportedTypes.any { t -> t.equals(mime, true) } }
            val hw = decoders.filter { isHardware(it) }
            val sw = decoders.filter { !isHardware(it) }
            return when (preference) {
                "hardware" -> hw.firstOrNull() ?: sw.firstOrNull()
                "software" -> sw.firstOrNull() ?: hw.firstOrNull()
                else -> hw.firstOrNull() ?: sw.firstOrNull()
            }
        }

        /**
         * True when any decoder for the MIME lists the profile, which need not be the decoder
         * findDecoder picks; a decoder whose capability query throws counts as not supporting it.
         */
        private fun supportsProfile(mime: String, profile: Int): Boolean =
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                        .filter { !it.isEncoder &&
                                it.supportedTypes.any { t -> t.equals(mime, true) } }
                        .any { info ->
                            try {
                                info.getCapabilitiesForType(mime).profileLevels
                                        .any { it.profile == profile }
                            } catch (e: Exception) { false }
                        }

        /**
         * Arguments are the three presence flags, then the HEVC and AV1 Main10 flags, then the
         * three hardware flags; each later flag is false when its decoder is missing.
         */
        fun caps(preference: String = "auto"): DecoderCaps {
            val h264 = findDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, preference)
            val hevc = findDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, preference)
            val av1  = findDecoder(MediaFormat.MIMETYPE_VIDEO_AV1,  preference)
            return DecoderCaps(
                h264 != null, hevc != null, av1 != null,
                // 10-bit (profile Main10) availability per codec
                hevc != null && supportsProfile(MediaFormat.MIMETYPE_VIDEO_HEVC,
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10),
                av1 != null && supportsProfile(MediaFormat.MIMETYPE_VIDEO_AV1,
                        MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10),
                // Which of them are genuinely hardware-accelerated
                h264 != null && isHardware(h264),
                hevc != null && isHardware(hevc),
                av1  != null && isHardware(av1)
            )
        }

        /**
         * From Android Q on, the platform flag decides; on earlier versions, names starting with
         * omx.google. or c2.android., or containing .sw., count as software and every other name
         * as hardware.
         */
        private fun isHardware(info: MediaCodecInfo): Boolean =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
                else !info.name.lowercase().let {
                    it.startsWith("omx.google.") ||
                            it.startsWith("c2.android.") ||
                            it.contains(".sw.")
                }

        /** Ranges of (start code stripped) NAL units in an Annex-B buffer. */
        fun nalUnits(data: ByteArray): List<IntRange> {
            // Finds 3-byte (00 00 01) and 4-byte (00 00 00 01) start codes, and each range runs
            // from just after one start code to the next; for example 00 00 00 01 67 AA 00 00 01
            // 68 BB yields 4 until 6 and 9 until 11.
            val out = ArrayList<IntRange>()
            var nalStart = -1
            var i = 0
            val n = data.size
            while (i + 2 < n) {
                val three = data[i] == 0.toByte() && data[i + 1] == 0.toByte()
                val scLen = when {
                    three && data[i + 2] == 1.toByte() -> 3
                    three && data[i + 2] == 0.toByte() && i + 3 < n &&
                            data[i + 3] == 1.toByte() -> 4
                    else -> 0
                }
                if (scLen > 0) {
                    if (nalStart >= 0) {
                        // strip trailing zeros that belong to the next start code
                        var end = i
                        // Zero bytes just before a start code, such as the extra zero in 00 00 00
                        // 00 01, are removed from the unit before it.
                        while (end > nalStart && data[end - 1] == 0.toByte()) end--
                        out.add(nalStart until end)
                    }
                    nalStart = i + scLen
                    i = nalStart
                } else {
                    i++
                }
            }
            // The last unit runs to the end of the buffer; an empty buffer or one with no start
            // code gives an empty list, and a start code at the very end adds nothing.
            if (nalStart in 0 until n) out.add(nalStart until n)
            return out
        }

    }
}
