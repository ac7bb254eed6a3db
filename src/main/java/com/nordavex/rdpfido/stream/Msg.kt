/*
 * Builds and parses the binary messages exchanged between a streaming client and host. Each
 * encoder starts a ByteWriter with a one-byte message type, appends fixed-width fields in a set
 * order and returns the bytes. Each decoder calls open to check the first byte against the
 * expected type, then reads fields in the same order from offset 1. Decoders return null rather
 * than throwing when the type differs, a read fails, bytes remain after the last field or a value
 * is out of range. Field order inside each function is the wire layout, so reordering a read or
 * write changes the format.
 */
package com.nordavex.rdpfido.stream

object Msg {
    // ---- Client -> Host ----

    fun key(scancode: Int, down: Boolean, extended: Boolean): ByteArray {
        // Layout after the type byte is a 16-bit scancode then one flag byte; down and extended
        // are OR'd into that byte so both can be set at once.
        val o = start(Protocol.MSG_KEY); o.u16(scancode)
        o.u8((if (down) Protocol.KEY_DOWN else 0) or (if (extended) Protocol.KEY_EXTENDED else 0))
        return o.toByteArray()
    }

    fun mouseMove(dx: Int, dy: Int): ByteArray {
        // Relative motion goes out as signed 16-bit deltas so leftward and upward moves keep their
        // sign.
        val o = start(Protocol.MSG_MOUSE_MOVE); o.i16(dx); o.i16(dy); return o.toByteArray()
    }

    /** Absolute pointer position. */
    fun mouseAbsolute(x: Int, y: Int): ByteArray {
        val o = start(Protocol.MSG_MOUSE_ABSOLUTE)
        // Coordinates are written as unsigned 16-bit values.
        o.u16(x); o.u16(y)
        return o.toByteArray()
    }

    fun mouseButton(button: Int, down: Boolean): ByteArray {
        // Button number and state take one byte each; down is 1 and up is 0.
        val o = start(Protocol.MSG_MOUSE_BUTTON); o.u8(button); o.u8(if (down) 1 else 0); return o.toByteArray()
    }

    fun mouseWheel(delta: Int, horizontal: Boolean): ByteArray {
        // Signed delta followed by 1 for horizontal or 0 for vertical scrolling.
        val o = start(Protocol.MSG_MOUSE_WHEEL); o.i16(delta); o.u8(if (horizontal) 1 else 0); return o.toByteArray()
    }

    class Gamepad(
        var index: Int = 0, var buttons: Int = 0,
        var leftTrigger: Int = 0, var rightTrigger: Int = 0,
        var leftX: Int = 0, var leftY: Int = 0, var rightX: Int = 0, var rightY: Int = 0,
    ) {
        /**
         * Overwrites all eight fields in place; contentEquals compares the same eight, and gamepad
         * writes the same eight, so a new field has to be added to all three.
         */
        fun copyFrom(o: Gamepad) {
            index = o.index; buttons = o.buttons
            leftTrigger = o.leftTrigger; rightTrigger = o.rightTrigger
            leftX = o.leftX; leftY = o.leftY; rightX = o.rightX; rightY = o.rightY
        }
        fun contentEquals(o: Gamepad): Boolean =
            index == o.index && buttons == o.buttons &&
                leftTrigger == o.leftTrigger && rightTrigger == o.rightTrigger &&
                leftX == o.leftX && leftY == o.leftY && rightX == o.rightX && rightY == o.rightY
    }

    /**
     * Layout is index byte, 16-bit button mask, two trigger bytes and four signed 16-bit stick
     * axes, 13 bytes plus the type byte.
     */
    fun gamepad(g: Gamepad): ByteArray {
        val o = start(Protocol.MSG_GAMEPAD)
        o.u8(g.index); o.u16(g.buttons)
        o.u8(g.leftTrigger); o.u8(g.rightTrigger)
        o.i16(g.leftX); o.i16(g.leftY); o.i16(g.rightX); o.i16(g.rightY)
        return o.toByteArray()
    }

    fun gamepadRemoved(index: Int): ByteArray {
        val o = start(Protocol.MSG_GAMEPAD_REMOVED); o.u8(index); return o.toByteArray()
    }

    class GamepadRumble(var index: Int = 0, var largeMotor: Int = 0, var smallMotor: Int = 0)
    /**
     * Expects exactly three bytes after the type: index, large motor, small motor, read in
     * constructor-argument order, which Kotlin evaluates left to right; trailing bytes or an index
     * of 4 or more give null.
     */
    fun decodeGamepadRumble(data: ByteArray, size: Int): GamepadRumble? {
        val r = open(data, size, Protocol.MSG_GAMEPAD_RUMBLE) ?: return null
        val m = GamepadRumble(r.u8(), r.u8(), r.u8())
        // Only gamepad slots 0..3 are accepted.
        if (!r.ok || !r.atEnd || m.index >= 4) return null
        return m
    }

    /** Tags the following input with a client-chosen id. */
    fun inputMark(id: Int): ByteArray {
        // The id is written as 16 bits.
        val o = start(Protocol.MSG_INPUT_MARK); o.u16(id); return o.toByteArray()
    }

    /**
     * These three messages are the type byte alone, with no payload.
     */
    fun releaseAll(): ByteArray = start(Protocol.MSG_RELEASE_ALL).toByteArray()
    fun requestKeyframe(): ByteArray = start(Protocol.MSG_REQUEST_KEYFRAME).toByteArray()
    fun sendSas(): ByteArray = start(Protocol.MSG_SEND_SAS).toByteArray()

    fun fitDisplay(width: Int, height: Int, enable: Boolean): ByteArray {
        // Width and height as u16, then 1 or 0 for enable.
        val o = start(Protocol.MSG_FIT_DISPLAY); o.u16(width); o.u16(height); o.u8(if (enable) 1 else 0)
        return o.toByteArray()
    }

    /**
     * The bitrate is a Long so values above Int's range still fit the unsigned 32-bit field.
     */
    fun setQuality(bias: Int, automatic: Boolean, maxFps: Int, maxBitrateBps: Long): ByteArray {
        val o = start(Protocol.MSG_SET_QUALITY)
        o.u8(bias); o.u8(if (automatic) 1 else 0); o.u16(maxFps); o.u32(maxBitrateBps)
        return o.toByteArray()
    }

    fun viewerInfo(width: Int, height: Int, refreshHz: Int, h264: Boolean, hevc: Boolean, hardwareDecoder: Boolean): ByteArray {
        val o = start(Protocol.MSG_VIEWER_INFO)
        o.u16(width); o.u16(height); o.u16(refreshHz)
        // Codec support is packed into one byte: bit 0 H.264, bit 1 HEVC, bit 2 hardware decoder;
        // h264 with hardwareDecoder gives 1 or 4 = 5.
        o.u8((if (h264) 1 else 0) or (if (hevc) 2 else 0) or (if (hardwareDecoder) 4 else 0))
        return o.toByteArray()
    }

    /**
     * Extended viewer capabilities and preferences, sent as a flag word plus refresh rate,
     * peak luminance and pacing mode.
     */
    class ViewerInfoEx {
        var av1: Boolean = false
        var hevc10bit: Boolean = false
        var hevc444: Boolean = false
        var av110bit: Boolean = false
        var h264444: Boolean = false
        var hdrDisplay: Boolean = false
        var opus: Boolean = false
        /** Whether hardware AV1 decoding is usable on this device. */
        var hardwareAv1: Boolean = false
        /** This viewer understands the extended host and viewer stats messages. */
        var wantsStatsEx: Boolean = true
        /**
         * Refresh rate in thousandths of a hertz, so 60_000 is 60 Hz and 59.94 Hz would be 59_940.
         */
        var refreshMillihz: Long = 60_000
        var maxLuminanceNits: Int = 0
        var pacing: Int = 0
    }

    fun viewerInfoEx(m: ViewerInfoEx): ByteArray {
        // Nine capability bits from 1 to 256; the 256 bit is why the word is written with u16.
        // With the defaults plus av1 the word is 1 or 256 = 257.
        val flags = (if (m.av1) 1 else 0) or
            (if (m.hevc10bit) 2 else 0) or
            (if (m.hevc444) 4 else 0) or
            (if (m.av110bit) 8 else 0) or
            (if (m.h264444) 16 else 0) or
            (if (m.hdrDisplay) 32 else 0) or
            (if (m.opus) 64 else 0) or
            (if (m.hardwareAv1) 128 else 0) or
            (if (m.wantsStatsEx) 256 else 0)
        val o = start(Protocol.MSG_VIEWER_INFO_EX)
        // Flags u16, refresh u32, luminance u16, pacing u8.
        o.u16(flags); o.u32(m.refreshMillihz); o.u16(m.maxLuminanceNits); o.u8(m.pacing)
        return o.toByteArray()
    }

    fun viewerStats(decodeUs: Long, renderUs: Long, cpuPermille: Int,
                    framesPresented: Long, framesDropped: Long, endToEndUs: Long): ByteArray {
        val o = start(Protocol.MSG_VIEWER_STATS)
        // Times are microseconds as unsigned 32-bit; CPU load is in permille as u16.
        o.u32(decodeUs); o.u32(renderUs); o.u16(cpuPermille)
        o.u32(framesPresented); o.u32(framesDropped); o.u32(endToEndUs)
        return o.toByteArray()
    }

    /**
     * Second viewer stats message: input-to-present latency (latest and average), present rate
     * and jitter, late frames and queue depth.
     */
    fun viewerStatsEx(inputToPresentUs: Long, inputToPresentAvgUs: Long,
                      presentFpsX10: Int, presentJitterUs: Int,
                      framesLate: Long, queueMsX10: Int): ByteArray {
        // X10 fields carry one decimal place, so 59.9 fps is sent as 599.
        val o = start(Protocol.MSG_VIEWER_STATS_EX)
        o.u32(inputToPresentUs); o.u32(inputToPresentAvgUs)
        o.u16(presentFpsX10); o.u16(presentJitterUs)
        o.u32(framesLate); o.u16(queueMsX10)
        return o.toByteArray()
    }

    fun clipboardText(utf8: String): ByteArray {
        val o = start(Protocol.MSG_CLIPBOARD_TEXT); o.str(utf8); return o.toByteArray()
    }

    fun decodeClipboardText(data: ByteArray, size: Int): String? {
        val r = open(data, size, Protocol.MSG_CLIPBOARD_TEXT) ?: return null
        // 524288 is passed to str as its cap; a null string, a failed read or leftover bytes all
        // make the result null.
        val s = r.str(524288) ?: return null
        return if (!r.ok || !r.atEnd) null else s
    }

    // ---- Host -> Client ----

    class StreamConfig {
        /**
         * These are defaults until decodeStreamConfig overwrites them.
         */
        var width: Int = 0; var height: Int = 0; var fps: Int = 60
        var hostWidth: Int = 0; var hostHeight: Int = 0
        var bias: Int = 50; var automatic: Boolean = true
        /** Selected codec id. */
        var codec: Int = Protocol.CODEC_H264
        var hardwareEncoder: Boolean = false
        var encoderName: String = ""
    }

    fun decodeStreamConfig(data: ByteArray, size: Int): StreamConfig? {
        val r = open(data, size, Protocol.MSG_STREAM_CONFIG) ?: return null
        val c = StreamConfig()
        // The codec byte is read first but checked only after every field is read.
        val codec = r.u8()
        c.width = r.u16(); c.height = r.u16(); c.fps = r.u16()
        c.hostWidth = r.u16(); c.hostHeight = r.u16()
        c.bias = r.u8(); c.automatic = r.u8() != 0
        c.hardwareEncoder = r.u8() != 0
        // A null name becomes an empty string instead of failing the decode; the ok and atEnd
        // checks below still apply.
        c.encoderName = r.str(128) ?: ""
        // An unknown codec id fails the whole config.
        if (codec != Protocol.CODEC_H264 && codec != Protocol.CODEC_HEVC) return null
        c.codec = codec
        // The sizes are unsigned 16-bit reads, so the <= 0 checks only reject zero width, height
        // or fps.
        if (!r.ok || !r.atEnd || c.width <= 0 || c.height <= 0 || c.fps <= 0) return null
        return c
    }

    /**
     * Streaming-config follow-up: codec, format, exact fps, audio codec, datagram size and
     * peak luminance.
     */
    class StreamConfigEx {
        /**
         * Same millihertz unit as ViewerInfoEx.refreshMillihz.
         */
        var fpsMillihz: Long = 60_000
        var audioCodec: Int = Protocol.AUDIO_IMA_ADPCM
        var datagramBytes: Int = 0
        var maxLuminanceNits: Int = 0
        var codec: Int = Protocol.CODEC_H264
        var format: Int = 0
        var relayed: Boolean = false
        var acceptsOpus: Boolean = false
    }

    fun decodeStreamConfigEx(data: ByteArray, size: Int): StreamConfigEx? {
        val r = open(data, size, Protocol.MSG_STREAM_CONFIG_EX) ?: return null
        val c = StreamConfigEx()
        // Read order is codec, format, fps u32, audio, flags, datagram size u16, luminance u16.
        val codec = r.u8(); val format = r.u8()
        c.fpsMillihz = r.u32()
        val audio = r.u8(); val flags = r.u8()
        c.datagramBytes = r.u16(); c.maxLuminanceNits = r.u16()
        // Length and read errors are checked before any range check here, unlike
        // decodeStreamConfig.
        if (!r.ok || !r.atEnd) return null
        // Unknown codec or audio ids fail the whole message.
        if (codec !in Protocol.CODEC_H264..Protocol.CODEC_AV1) return null
        if (audio !in Protocol.AUDIO_PCM16..Protocol.AUDIO_OPUS) return null
        if (c.fpsMillihz <= 0) return null
        c.codec = codec; c.format = format; c.audioCodec = audio
        // Bit 0 sets acceptsOpus and bit 1 sets relayed; other bits are ignored. Infix and binds
        // tighter than !=, so each test is (flags and n) != 0.
        c.acceptsOpus = flags and 1 != 0; c.relayed = flags and 2 != 0
        return c
    }

    class CursorShape {
        /**
         * The id is read as unsigned 32-bit, hence Long.
         */
        var id: Long = 0; var hotspotX: Int = 0; var hotspotY: Int = 0
        var width: Int = 0; var height: Int = 0; var bgra: ByteArray = ByteArray(0)
    }

    fun decodeCursorShape(data: ByteArray, size: Int): CursorShape? {
        val r = open(data, size, Protocol.MSG_CURSOR_SHAPE) ?: return null
        val c = CursorShape()
        c.id = r.u32(); c.hotspotX = r.i16(); c.hotspotY = r.i16()
        c.width = r.u16(); c.height = r.u16()
        // Sides are capped before the blob read so the pixel data is at most 256*256*4 = 262144
        // bytes; a 32x32 cursor needs 4096.
        if (!r.ok || c.width > MAX_CURSOR_SIDE || c.height > MAX_CURSOR_SIDE) return null
        c.bgra = r.blob(c.width * c.height * 4) ?: return null
        // A short blob, a failed read or leftover bytes reject the shape.
        if (c.bgra.size != c.width * c.height * 4 || !r.ok || !r.atEnd) return null
        return c
    }

    class CursorPosition(var x: Int = 0, var y: Int = 0, var visible: Boolean = true, var shapeId: Long = 0)

    fun decodeCursorPosition(data: ByteArray, size: Int): CursorPosition? {
        val r = open(data, size, Protocol.MSG_CURSOR_POSITION) ?: return null
        /**
         * Arguments read in order: signed 32-bit x and y, visible byte, unsigned 32-bit shape id.
         */
        val c = CursorPosition(r.i32(), r.i32(), r.u8() != 0, r.u32())
        return if (!r.ok || !r.atEnd) null else c
    }

    class HostStats {
        var captureUs: Long = 0; var convertUs: Long = 0; var encodeUs: Long = 0
        var cpuPermille: Int = 0; var framesSkipped: Long = 0; var framesEncoded: Long = 0
        var bitrateBps: Long = 0
    }

    fun decodeHostStats(data: ByteArray, size: Int): HostStats? {
        val r = open(data, size, Protocol.MSG_HOST_STATS) ?: return null
        val s = HostStats()
        // Fixed layout of six u32 fields and one u16, 26 bytes after the type.
        s.captureUs = r.u32(); s.convertUs = r.u32(); s.encodeUs = r.u32()
        s.cpuPermille = r.u16(); s.framesSkipped = r.u32(); s.framesEncoded = r.u32()
        s.bitrateBps = r.u32()
        return if (!r.ok || !r.atEnd) null else s
    }

    /**
     * Extended host stats: encode and capture rates, FEC parity share, retransmissions,
     * keyframes, datagram size and pacing slack.
     */
    class HostStatsEx {
        /**
         * X10 fields carry one decimal place.
         */
        var encodeFpsX10: Int = 0
        var captureFpsX10: Int = 0
        var fecParityPermille: Int = 0
        var retransmittedShards: Long = 0
        var keyframes: Long = 0
        var datagramBytes: Int = 0
        var pacingSlackUs: Int = 0
        var gpuPermilleHi: Int = 0
    }

    fun decodeHostStatsEx(data: ByteArray, size: Int): HostStatsEx? {
        val r = open(data, size, Protocol.MSG_HOST_STATS_EX) ?: return null
        val s = HostStatsEx()
        s.encodeFpsX10 = r.u16(); s.captureFpsX10 = r.u16(); s.fecParityPermille = r.u16()
        s.retransmittedShards = r.u32(); s.keyframes = r.u32()
        // The last field is a single byte.
        s.datagramBytes = r.u16(); s.pacingSlackUs = r.u16(); s.gpuPermilleHi = r.u8()
        if (!r.ok || !r.atEnd) return null
        return s
    }

    /**
     * Upper limit on cursor width and height used by decodeCursorShape.
     */
    const val MAX_CURSOR_SIDE = 256

    /**
     * Masks with 0xFF so the type reads as 0..255; empty input gives 0.
     */
    fun typeOf(data: ByteArray, size: Int): Int = if (size > 0) data[0].toInt() and 0xFF else 0

    /**
     * Every encoded message begins with its type byte.
     */
    private fun start(type: Int) = ByteWriter().also { it.u8(type) }
    /**
     * Uses size rather than data.size, so the buffer may be longer than the message; size 0
     * returns null without touching data[0], and reading starts at offset 1, past the type.
     */
    private fun open(data: ByteArray, size: Int, type: Int): Reader? =
        if (size == 0 || (data[0].toInt() and 0xFF) != type) null else Reader(data, 1, size)
}
