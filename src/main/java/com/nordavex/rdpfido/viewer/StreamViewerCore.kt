/*
 * Runs the viewer side of a streaming session: the session callback queues incoming video frames,
 * and a dedicated decode thread pulls them, configures the decoder for the current surface, waits
 * for keyframes after any break and submits each frame with its submit time as timestamp. When a
 * frame is rendered, that timestamp is matched back to pending input marks and capture times to
 * derive click latency, end-to-end latency and presentation jitter, which the decode loop reports
 * to the host about once a second. Audio packets become stereo PCM for the audio output, and
 * control-channel messages update stream config, cursor, stats, clipboard and rumble. Four locks
 * split the shared state: video queue, cursor, stats and marks. start() wires the decoder listener
 * and session callbacks before launching the decode thread, and stop() waits for that thread
 * before releasing components.
 */
package com.nordavex.rdpfido.viewer

import android.view.Surface
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.stream.AssembledFrame
import com.nordavex.rdpfido.stream.AudioCodec
import com.nordavex.rdpfido.stream.Msg
import com.nordavex.rdpfido.stream.Protocol
import com.nordavex.rdpfido.stream.Session
import com.nordavex.rdpfido.stream.SessionCallbacks
import com.nordavex.rdpfido.stream.SessionState
import com.nordavex.rdpfido.stream.nowUs
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * Owns the Session, one VideoDecoder fed by its own decode thread, the
 * AudioOut and optional Microphone, and a 1 Hz stats report. Messages
 * go out on channel 0 (control) or channel 1 (input).
 */
class StreamViewerCore(private val options: ViewerOptions) {

    /**
     * Each method is called directly from the session or decoder callback that produced the event,
     * so implementations run on that callback's thread.
     */
    interface Events {
        fun onState(state: SessionState, reason: String)

        fun onStreamConfig(config: Msg.StreamConfig)

        /**
         * Carries no data; listeners read cursorShape, cursorPosition and cursorGeneration from
         * the core.
         */
        fun onCursor()

        /** Host rumble on the local controller. */
        fun onRumble(index: Int, large: Int, small: Int)

        /** Host clipboard text to place into the local clipboard. */
        fun onClipboard(text: String)
    }

    /**
     * Read at each event without a lock; while null, events are skipped.
     */
    var events: Events? = null

    // ---- components ----

    private val session = Session()
    /**
     * Monitor for videoQueue and cross-thread writes of needKeyframe; the decode thread waits on
     * it, and notify wakes it for a new frame, a surface change or shutdown.
     */
    private val videoLock = Object()
    /**
     * Never holds more than three frames: when a frame arrives with three queued, onVideo clears
     * the queue before adding.
     */
    private val videoQueue = ArrayDeque<AssembledFrame>()
    private val decoder = VideoDecoder(options.decoder)
    private val audioOut = AudioOut()
    private val opus = OpusDecoder()
    /**
     * Null while the microphone is off or after its start() failed.
     */
    private var microphone: Microphone? = null
    /**
     * Checked at the top of each decode pass and again inside the lock after waiting, so stop()
     * takes effect within one 20 ms wait.
     */
    private val stopping = AtomicBoolean(false)
    private var decodeThread: Thread? = null

    /** The surface may come (and go) independently of the session. */
    @Volatile
    private var surface: Surface? = null

    /**
     * Incremented by every setSurface call; the decode loop compares it with
     * decoderSurfaceGeneration to tell that the decoder was built for an older surface.
     */
    @Volatile
    private var surfaceGeneration = 0

    /** Set when the host's extended stream config accepts Opus. */
    @Volatile
    private var hostAcceptsOpus = false

    // ---- decode state ----
    private var needKeyframe = true
    /**
     * Starts at -1, which differs from the initial generation 0, so the first frame always counts
     * as a surface change.
     */
    private var decoderSurfaceGeneration = -1
    /**
     * Latches: once Opus init fails, Opus packets are skipped for the life of this core with no
     * retry.
     */
    private var opusFailed = false
    /**
     * Latches: once the audio output fails to start, all audio is skipped for the rest of the
     * session.
     */
    private var audioFailed = false

    /**
     * Checked by every send method, so input issued while not connected is dropped without error.
     */
    val connected: Boolean get() = session.state == SessionState.Connected

    /**
     * Set only when the session reaches Closed; Volatile because the session callback writes it
     * and other threads read it.
     */
    @Volatile
    var ended = false
        private set

    val sessionState: SessionState get() = session.state

    // ---- cursor ----

    private val cursorLock = Any()
    /**
     * Replaced whole under cursorLock; the getter returns the current reference without taking the
     * lock.
     */
    var cursorShape: Msg.CursorShape? = null
        private set
    /**
     * Default-constructed until the first position message arrives.
     */
    var cursorPosition = Msg.CursorPosition()
        private set

    /** Bumped whenever the shape changes, so the renderer can upload. */
    var cursorGeneration = 0
        private set

    // ---- metrics ----

    private val statsLock = Any()
    /**
     * Live counters, changed only under statsLock; stats() hands out copies.
     */
    private val stats = ViewerStats()
    /**
     * Starts at Long.MAX_VALUE so the first sample becomes the minimum.
     */
    private var e2eOffsetUs = Long.MAX_VALUE // min(firstShard − capture) seen so far
    private var lastPresentUs = 0L
    /**
     * Threshold is 1.5 frame periods at the display refresh, e.g. 25,000 μs at 60 Hz.
     */
    private var framesLate = 0L // late by 1.5× the nominal interval
    /**
     * Cleared at each stats tick, so jitter covers roughly the last second.
     */
    private val intervalSamples = ArrayList<Double>() // presentation intervals in μs
    /**
     * framesPresented at the previous tick; the difference gives frames presented per second.
     */
    private var presentedAtLastSecond = 0L
    private var lastStatsUs = 0L

    // input marks (click latency)
    private val marksLock = Any()
    /**
     * Mark number to send time, capped at 64 entries by removing the lowest key.
     */
    private val marksSentUs = TreeMap<Int, Long>()
    /**
     * Wraps from 65535 back to 1, so 0 is never assigned; frames with inputMark 0 carry no mark.
     */
    private var nextMark = 1
    private var lastMarkUs = 0L
    /**
     * Exponential average with factor 0.2, updated in presented().
     */
    private var clickAvgMs = 0.0
    private var clickCount = 0L
    /**
     * Most recent click latency since the previous stats tick; sendViewerStats reads and resets it
     * to 0.
     */
    private var lastClickUs = 0L

    // Decoder submit timestamp → input mark / (capture μs, first-shard μs).
    private val pendingMarks = TreeMap<Long, Int>()
    /**
     * Both maps are filled by the decode loop, drained by presented() and capped at 64 entries,
     * oldest timestamp first.
     */
    private val pendingCapture = TreeMap<Long, Pair<Long, Long>>()

    // ---- lifecycle ----

    fun start() {
        // Give the handshake at least 30 s.
        options.session.handshakeTimeoutMs =
            maxOf(options.session.handshakeTimeoutMs, 30000)

        // Installed before session.start so decoder callbacks are wired before any frame can reach
        // the decoder.
        decoder.listener = object : VideoDecoder.Listener {
            // presentationUs is the submit timestamp the decode loop passed to decode();
            // renderTimeNanos is ignored and the present time is taken from nowUs() when the
            // callback runs.
            override fun onFrameRendered(presentationUs: Long, renderTimeNanos: Long) =
                presented(presentationUs, nowUs())

            // Queued frames depend on the broken decoder state, so they are discarded, later
            // deltas are dropped and the host is asked for a fresh keyframe.
            override fun onDecodeError(message: String) {
                synchronized(videoLock) {
                    needKeyframe = true
                    videoQueue.clear()
                }
                session.sendMessage(Protocol.CH_CONTROL, Msg.requestKeyframe())
            }

            override fun onOutputFormat(width: Int, height: Int) {}
        }

        // Session callbacks forward to the private handlers; onAudio drops captureUs.
        session.start(options.session, object : SessionCallbacks {
            override fun onVideo(frame: AssembledFrame) = this@StreamViewerCore.onVideo(frame)

            override fun onMessage(channel: Int, data: ByteArray, size: Int) =
                this@StreamViewerCore.onMessage(channel, data, size)

            override fun onAudio(
                seq: Long,
                captureUs: Long,
                codec: Int,
                data: ByteArray,
                offset: Int,
                size: Int,
            ) = this@StreamViewerCore.onAudio(seq, codec, data, offset, size)

            override fun onState(state: SessionState, reason: String) {
                when (state) {
                    // On connect, viewer capabilities go first, then quality settings, the
                    // optional display fit and the microphone.
                    SessionState.Connected -> {
                        sendViewerInfo()
                        session.sendMessage(
                            Protocol.CH_CONTROL,
                            Msg.setQuality(
                                options.bias, options.automatic, options.maxFps,
                                0,
                            ),
                        )
                        // Nothing is sent when fitDisplay is off.
                        if (options.fitDisplay) {
                            session.sendMessage(
                                Protocol.CH_CONTROL,
                                Msg.fitDisplay(
                                    options.displayWidth, options.displayHeight, true,
                                ),
                            )
                        }

                        // startMicrophone returns early if a microphone exists, so a second
                        // Connected state does not open another.
                        if (options.microphone) startMicrophone()

                        Log.i("connected to ${session.stats().peer}")
                    }

                    // The notify only cuts short the decode thread's wait; the loop keeps running
                    // until stop() sets stopping.
                    SessionState.Closed -> {
                        Log.i("session ended: $reason")
                        ended = true
                        synchronized(videoLock) { videoLock.notifyAll() }
                    }

                    else -> {}
                }

                // Forwarded after internal handling, so a listener seeing Closed already finds
                // ended set.
                events?.onState(state, reason)
            }
        })

        // Started after session.start, so frames may queue before it runs; the three-frame cap
        // still applies.
        decodeThread = Thread(::decodeLoop, "decode").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    /** Blocks up to ~2 s waiting for the decode thread; call off the UI thread. */
    fun stop() {
        // Set before the notify so the woken thread sees it on its post-wait check.
        stopping.set(true)
        synchronized(videoLock) { videoLock.notifyAll() }
        // Waits at most 2 s; release proceeds even if the thread is still running.
        decodeThread?.join(2000)
        microphone?.stop()
        audioOut.stop()
        opus.release()
        decoder.release()
        // The session is closed last, after all local media components are released.
        session.close(Protocol.CLOSE_NORMAL)
    }

    fun setSurface(surface: Surface?) {
        // A null or invalid surface makes the decode loop drop frames until a valid one is set.
        this.surface = surface
        // The generation change forces the decode loop to reconfigure against the new surface on
        // its next keyframe; no keyframe is asked for yet, so the first delta it drops asks once.
        surfaceGeneration++
        synchronized(videoLock) { needKeyframe = false; videoLock.notifyAll() }
    }

    // ---- video ----

    private fun onVideo(frame: AssembledFrame) {
        synchronized(videoLock) {
            // Example: three frames queued and a fourth arrives; all three are counted as dropped
            // and cleared.
            if (videoQueue.size >= 3) {
                // Decoder can't keep up: drop the backlog, but a delta
                // frame's dependency chain is broken — wait for an IDR.
                synchronized(statsLock) { stats.framesDropped += videoQueue.size }
                videoQueue.clear()
                // A keyframe survives the flush and becomes the only queued frame.
                if (!frame.keyframe) {
                    needKeyframe = true
                    session.sendMessage(Protocol.CH_CONTROL, Msg.requestKeyframe())

                    // The incoming delta is discarded as well, without being counted in
                    // framesDropped.
                    return
                }
            }

            videoQueue.addLast(frame)
            // notify rather than notifyAll: only the decode thread waits for frames.
            videoLock.notify()
        }
    }

    private fun onMessage(channel: Int, message: ByteArray, length: Int) {
        // Messages on other channels are ignored here.
        if (channel != Protocol.CH_CONTROL) return
        // Message types with no branch fall through unhandled.
        when (Msg.typeOf(message, length)) {
            // Stream configuration
            Protocol.MSG_STREAM_CONFIG -> {
                // A null decode result means the message was rejected, and it is ignored.
                val config = Msg.decodeStreamConfig(message, length) ?: return
                Log.i("stream: ${Protocol.codecName(config.codec)} " +
                    "${config.width}x${config.height}@${config.fps}" +
                    " from ${config.hostWidth}x${config.hostHeight}" +
                    ", bias ${config.bias}${if (config.automatic) " auto" else ""}" +
                    ", ${config.encoderName}")
                // width and height stored here are what the decode loop passes to
                // decoder.configure.
                synchronized(statsLock) {
                    stats.width = config.width
                    stats.height = config.height
                    stats.fps = config.fps
                    stats.hostWidth = config.hostWidth
                    stats.hostHeight = config.hostHeight
                    stats.encoder = config.encoderName
                    stats.codec = Protocol.codecName(config.codec)
                }

                // Forwarded after statsLock is released.
                events?.onStreamConfig(config)
            }

            // Cursor shape
            Protocol.MSG_CURSOR_SHAPE -> {
                // cursorGeneration advances only on shape changes, not on position updates.
                val shape = Msg.decodeCursorShape(message, length) ?: return
                synchronized(cursorLock) {
                    cursorShape = shape
                    cursorGeneration++
                }

                events?.onCursor()
            }

            // Cursor position
            Protocol.MSG_CURSOR_POSITION -> {
                val position = Msg.decodeCursorPosition(message, length) ?: return
                synchronized(cursorLock) { cursorPosition = position }
                events?.onCursor()
            }

            // Host stats
            Protocol.MSG_HOST_STATS -> Msg.decodeHostStats(message, length)
                ?.let { synchronized(statsLock) { stats.bitrateMbps = it.bitrateBps / 1_000_000.0 } }

            // Gamepad rumble
            Protocol.MSG_GAMEPAD_RUMBLE -> Msg.decodeGamepadRumble(message, length)
                ?.let { events?.onRumble(it.index, it.largeMotor, it.smallMotor) }

            // Extended stream configuration
            Protocol.MSG_STREAM_CONFIG_EX -> {
                // Malformed extended configs are ignored, leaving the previous values.
                val ex = Msg.decodeStreamConfigEx(message, length) ?: return

                // True only when the host accepts Opus and the local option allows it.
                hostAcceptsOpus = ex.acceptsOpus && options.opus
                // Replaces the codec label from the basic config with codec plus format name.
                synchronized(statsLock) {
                    stats.codec =
                        "${Protocol.codecName(ex.codec)} ${Protocol.formatName(ex.format)}"

                    stats.datagramBytes = ex.datagramBytes
                }
            }

            // Host clipboard
            Protocol.MSG_CLIPBOARD_TEXT ->
                Msg.decodeClipboardText(message, length)?.let { events?.onClipboard(it) }
        }
    }

    // ---- audio ----

    private fun onAudio(seq: Long, codec: Int, payload: ByteArray, offset: Int, length: Int) {
        // Counted before any checks, so audioFrames counts received packets even when playback is
        // off or has failed.
        synchronized(statsLock) {
            stats.audioFrames++
            stats.audioCodec = when (codec) {
                // Any codec value other than ADPCM or Opus is labelled PCM.
                Protocol.AUDIO_IMA_ADPCM -> "ADPCM"
                Protocol.AUDIO_OPUS -> "Opus"
                else -> "PCM"
            }
        }

        if (!options.audio || audioFailed) return
        // Called for every packet; a false result latches audioFailed so later packets stop at the
        // previous check.
        if (!audioOut.start()) {
            audioFailed = true
            return  // keep streaming without audio
        }

        // Only stereo PCM is played.
        val pcm: ShortArray? = when (codec) {
            // The Opus decoder is initialised on the first Opus packet; a failed init latches
            // opusFailed and yields null.
            Protocol.AUDIO_OPUS -> {
                if (!opusFailed) {
                    if (!opus.ready && !opus.init()) {
                        opusFailed = true
                        null
                    } else opus.decode(payload, offset, length)
                } else null
            }

            // ADPCM and PCM are played only when they decode to two channels; other channel counts
            // are dropped.
            Protocol.AUDIO_IMA_ADPCM -> AudioCodec.decodeAdpcm(payload, offset, length)
                ?.takeIf { it.channels == 2 }?.samples

            else -> AudioCodec.decodePcm16(payload, offset, length)
                ?.takeIf { it.channels == 2 }?.samples
        }

        // Each decoded block is pushed with its packet sequence number.
        if (pcm != null) audioOut.push(seq, pcm)
    }

    // ---- microphone ----

    private fun startMicrophone() {
        // Returns early if a microphone already exists.
        if (microphone != null) return
        // Each captured packet goes straight to session.sendAudio; takeIf keeps the instance only
        // if start() succeeds, so after a failure microphone stays null and a later call tries
        // again.
        microphone = Microphone { seq, captureUs, codec, packet ->
            session.sendAudio(seq, captureUs, codec, packet, packet.size)
        }.takeIf { it.start() }
    }

    /**
     * Not gated on connected, unlike the send methods.
     */
    fun setMicrophone(on: Boolean) {
        if (on) startMicrophone() else {
            microphone?.stop()
            microphone = null
        }
    }

    private fun sendViewerInfo() {
        // Decoder capabilities are queried on each call.
        val caps = VideoDecoder.caps(options.decoder)
        // Rounds millihertz to whole hertz: 59940 becomes (59940 + 500) / 1000 = 60.
        val refreshHz = ((options.refreshMillihz + 500) / 1000).toInt()
        // Hardware decoding is reported as true if either H.264 or HEVC has a hardware decoder.
        session.sendMessage(
            Protocol.CH_CONTROL,
            Msg.viewerInfo(
                options.displayWidth, options.displayHeight, refreshHz,
                caps.h264, caps.hevc, caps.hardwareH264 || caps.hardwareHevc,
            ),
        )

        // Extended caps: AV1, 10-bit, Opus, exact refresh, A/V pacing.
        val info = Msg.ViewerInfoEx().also { ex ->
            ex.av1 = caps.av1
            ex.hardwareAv1 = caps.hardwareAv1
            ex.hevc10bit = caps.hevc10
            ex.av110bit = caps.av110
            // Opus is advertised only when enabled in options and the decoder library is
            // available.
            ex.opus = options.opus && OpusDecoder.available()
            ex.refreshMillihz = options.refreshMillihz
            ex.pacing = 1

            ex.wantsStatsEx = true // ask for the extended viewer stats exchange
        }
        // Sent right after the basic info on the same control channel.
        session.sendMessage(Protocol.CH_CONTROL, Msg.viewerInfoEx(info))

        Log.i(
            "viewer info: ${options.displayWidth}x${options.displayHeight} @ " +
                "${options.refreshMillihz / 1000.0} Hz, $caps" +
                ", opus ${info.opus}",
        )
    }

    // ---- decode loop ----

    private fun decodeLoop() {
        // Each pass takes at most one frame, runs the stats tick, then decodes that frame.
        while (!stopping.get()) {
            val frame = synchronized(videoLock) {
                if (videoQueue.isEmpty()) {
                    // The 20 ms timeout bounds how late a stats tick or a stop can be noticed;
                    // interrupts are swallowed.
                    try { videoLock.wait(20) } catch (e: InterruptedException) {}
                }

                // Returns from decodeLoop itself, ending the thread.
                if (stopping.get()) return
                // Null when the wait timed out with no frame.
                if (videoQueue.isNotEmpty()) videoQueue.removeFirst() else null
            }

            // Stats tick rides the decode loop, so it runs even when
            // video stalls.
            val now = nowUs()
            // Ticks only while connected; lastStatsUs starts at 0, so the first pass after
            // connecting reports at once.
            if (now - lastStatsUs >= 1_000_000 && connected) {
                lastStatsUs = now
                sendViewerStats()
            }

            // After a timeout there is no frame, so only the stats tick ran this pass.
            frame ?: continue
            if (frame.data.isEmpty()) continue

            // Read once so the validity check and configure use the same surface.
            val target = surface
            // Frames are dropped and needKeyframe is set, but no keyframe request is sent from
            // here.
            if (target == null || !target.isValid) {
                needKeyframe = true

                continue
            }

            // (Re)configure on a codec or surface change; both need a
            // keyframe to start from.
            val surfaceChanged = decoderSurfaceGeneration != surfaceGeneration
            // Reconfigures when the decoder is unconfigured, the frame's codec differs, or the
            // surface generation moved.
            if (!decoder.isConfigured() || decoder.currentCodec != frame.codec || surfaceChanged) {
                // A delta cannot start a decoder; the request goes out only when needKeyframe was
                // false, so a burst of deltas asks once.
                if (!frame.keyframe) {
                    // Ask the host for a keyframe once, then drop until it arrives.
                    if (!needKeyframe) session.sendMessage(
                        Protocol.CH_CONTROL, Msg.requestKeyframe(),
                    )
                    needKeyframe = true

                    continue
                }

                // Dimensions come from the last stream config, 0 if none has arrived.
                val (width, height) = synchronized(statsLock) { stats.width to stats.height }
                // The keyframe's data is handed to configure together with codec, format and
                // target surface.
                if (!decoder.configure(
                        frame.codec, frame.format, frame.data, target, width, height,
                    )
                ) {
                    // After a failure this thread sleeps 500 ms and drops the frame; the next
                    // keyframe retries, while onVideo may drop the backlog meanwhile.
                    Log.e("no decoder for ${Protocol.codecName(frame.codec)}")
                    Thread.sleep(500)

                    continue
                }
                // Recorded only after success, so a failed configure is retried against the same
                // generation.
                decoderSurfaceGeneration = surfaceGeneration
                needKeyframe = false
                synchronized(statsLock) { stats.decoder = decoder.name }
            }

            // After a drop, wait for a keyframe.
            if (needKeyframe) {
                // Deltas are dropped until a keyframe arrives.
                if (!frame.keyframe) continue

                // Flushed so the decoder discards state from before the break before taking the
                // keyframe.
                decoder.flush()
                needKeyframe = false
            }

            // Serves as the frame's presentation timestamp and as the key presented() uses to find
            // its mark and capture times.
            val submitUs = nowUs()

            // PTS identity: marks and capture times keyed by the
            // frame's submit timestamp (the presented callback
            // carries it back).
            if (frame.inputMark != 0) {
                // Example: a frame with inputMark 7 submitted at 5,000,000 μs stores 5,000,000 →
                // 7.
                synchronized(marksLock) {
                    pendingMarks[submitUs] = frame.inputMark
                    // Keeps at most 64 entries by removing the oldest timestamp.
                    while (pendingMarks.size > 64) pendingMarks.pollFirstEntry()
                }
            }

            synchronized(marksLock) {
                // Every decoded frame records its capture and first-shard times for the end-to-end
                // estimate.
                pendingCapture[submitUs] = frame.captureTimeUs to frame.firstShardUs
                while (pendingCapture.size > 64) pendingCapture.pollFirstEntry()
            }

            // On failure the frame is dropped and a keyframe requested; its pending entries stay
            // until trimmed by the 64-entry cap.
            if (!decoder.decode(frame.data, frame.data.size, submitUs, frame.keyframe)) {
                needKeyframe = true

                session.sendMessage(Protocol.CH_CONTROL, Msg.requestKeyframe())

                continue
            }

            // decodeMs therefore measures how long the decode() call took.
            val decodeEndUs = nowUs()

            // Example: average 4.0 ms, new sample 6.0 ms gives 4.0 + 0.1 × 2.0 = 4.2 ms; the first
            // sample is taken as-is.
            synchronized(statsLock) {
                // Iterative EMA.
                stats.decodeMs =
                    if (stats.decodeMs == 0.0) (decodeEndUs - submitUs) / 1000.0
                    else stats.decodeMs + 0.1 * ((decodeEndUs - submitUs) / 1000.0 - stats.decodeMs)
            }
        }
    }

    /** Called from onFrameRendered with the frame's submit timestamp. */
    private fun presented(pts: Long, presentUs: Long) {
        // Both entries are removed on the first render callback carrying this timestamp.
        val pending = synchronized(marksLock) {
            val mark = pendingMarks.remove(pts)
            val capture = pendingCapture.remove(pts)
            if (mark != null) {
                // Latency is computed only if the mark's send time is still in marksSentUs.
                marksSentUs[mark]?.let { sentUs ->
                    val clickUs = presentUs - sentUs
                    // Removes this mark and every lower-numbered one.
                    marksSentUs.headMap(mark, true).clear() // drop it and older
                    lastClickUs = clickUs
                    // Example: average 80 ms, new click 100 ms gives 80 + 0.2 × 20 = 84 ms.
                    clickAvgMs =
                        if (clickCount == 0L) clickUs / 1000.0
                        else clickAvgMs + 0.2 * (clickUs / 1000.0 - clickAvgMs)
                    clickCount++
                }
            }

            capture
        }

        synchronized(statsLock) {
            // Counted even when no capture entry matched.
            stats.framesPresented++
            pending?.let { (captureUs, firstShardUs) ->
                // Clock offset: the smallest capture→first-shard gap seen.
                val offsetUs = firstShardUs - captureUs
                // Because the host and local clocks differ, the smallest capture-to-first-shard
                // gap seen serves as their offset.
                e2eOffsetUs = minOf(e2eOffsetUs, offsetUs)
                // Example: capture 1,000,000, first shard 1,050,000 as the minimum, present
                // 1,080,000 gives (1,080,000 − 1,000,000 − 50,000) / 1000 = 30 ms.
                val latencyMs = (presentUs - captureUs - e2eOffsetUs) / 1000.0
                stats.e2eMs =
                    if (stats.e2eMs == 0.0) latencyMs
                    else stats.e2eMs + 0.1 * (latencyMs - stats.e2eMs)
            }

            // The first presentation has no predecessor, so no interval is recorded.
            if (lastPresentUs != 0L) {
                intervalSamples += (presentUs - lastPresentUs).toDouble()
                // Example at 60,000 millihertz: 1,500,000,000 / 60,000 = 25,000 μs, so a 30,000 μs
                // gap counts as late; with refreshMillihz at 0 nothing counts.
                if (options.refreshMillihz > 0 &&
                    presentUs - lastPresentUs > 1_500_000_000L / options.refreshMillihz
                ) framesLate++
            }

            lastPresentUs = presentUs
            // Copied so stats() snapshots include the click average.
            stats.clickMs = clickAvgMs
        }
    }

    /** 1 Hz: report presentation results to the host. */
    private fun sendViewerStats() {
        val basic: ByteArray
        val statsEx: ByteArray
        synchronized(statsLock) {
            // Presentations since the previous tick, about one second ago.
            val presentedDelta = stats.framesPresented - presentedAtLastSecond
            presentedAtLastSecond = stats.framesPresented
            stats.presentFps = presentedDelta

            // Population variance of the intervals: squared deviations from the mean divided by
            // the sample count.
            var jitterSq = 0.0
            if (intervalSamples.isNotEmpty()) {
                val mean = intervalSamples.average()
                intervalSamples.forEach { jitterSq += (it - mean) * (it - mean) }
                jitterSq /= intervalSamples.size
            }
            intervalSamples.clear()

            // session.stats() is called while statsLock is held.
            val sessionStats = session.stats()
            stats.rttMs = sessionStats.rttUs / 1000.0
            stats.lossPercent = sessionStats.lossFraction * 100.0
            stats.peer = sessionStats.peer
            stats.fecRecovered = sessionStats.assembler.fecRecovered
            stats.framesLost = sessionStats.assembler.framesLost
            stats.state = session.state
            stats.viaRelay = sessionStats.viaRelay
            stats.decoder = decoder.name
            stats.framesDecoded = decoder.framesOut

            // Read and reset together, so each click latency is reported in at most one tick; 0
            // when none.
            val clickUs = synchronized(marksLock) {
                val sent = lastClickUs
                lastClickUs = 0

                sent
            }

            // Fields are in microseconds; two positions are sent as 0.
            basic = Msg.viewerStats(
                (stats.decodeMs * 1000).toLong(), 0, 0,
                stats.framesPresented, stats.framesDropped,
                (stats.e2eMs * 1000).toLong(),
            )

            // Example: 60 presented frames send 600; the stddev is the square root of jitterSq,
            // capped at 65535.
            statsEx = Msg.viewerStatsEx(
                clickUs, (clickAvgMs * 1000).toLong(),

                // Presented fps ×10 and interval stddev (μs), both
                // saturating; then the late-frame count.
                minOf(presentedDelta * 10, 0xFFFFL).toInt(),
                minOf(sqrt(jitterSq), 65535.0).toInt(),
                framesLate, 0,
            )
        }

        // Sent after statsLock is released.
        session.sendMessage(Protocol.CH_CONTROL, basic)
        session.sendMessage(Protocol.CH_CONTROL, statsEx)

        // stats() takes statsLock again, so the log uses a separate snapshot.
        val snapshot = stats()
        Log.d(
            ("viewer: shown ${snapshot.framesPresented} " +
                "(${snapshot.presentFps} fps) decoded ${snapshot.framesDecoded} " +
                "dropped ${snapshot.framesDropped} lost ${snapshot.framesLost} " +
                "fec ${snapshot.fecRecovered} decode %.1f ms e2e %.0f ms " +
                "rtt %.1f ms loss %.1f%% audio ${snapshot.audioCodec} " +
                "${snapshot.audioFrames} out ${audioOut.framesPlayed}/" +
                "${audioOut.framesDropped}/${audioOut.underruns}").format(
                snapshot.decodeMs, snapshot.e2eMs,
                snapshot.rttMs, snapshot.lossPercent,
            ),
        )
    }

    /**
     * Returns a fresh copy on each call, so callers read fields without holding the lock.
     */
    fun stats(): ViewerStats = synchronized(statsLock) {
        ViewerStats().also { copy ->
            copy.state = session.state
            copy.peer = stats.peer
            copy.decoder = stats.decoder
            copy.encoder = stats.encoder
            copy.codec = stats.codec
            copy.width = stats.width
            copy.height = stats.height
            copy.fps = stats.fps
            copy.hostWidth = stats.hostWidth
            copy.hostHeight = stats.hostHeight
            copy.bitrateMbps = stats.bitrateMbps
            copy.rttMs = stats.rttMs
            copy.lossPercent = stats.lossPercent
            copy.decodeMs = stats.decodeMs
            copy.e2eMs = stats.e2eMs
            copy.presentFps = stats.presentFps
            copy.clickMs = stats.clickMs
            copy.framesPresented = stats.framesPresented
            copy.framesDropped = stats.framesDropped
            copy.framesDecoded = stats.framesDecoded
            copy.audioFrames = stats.audioFrames
            copy.fecRecovered = stats.fecRecovered
            copy.framesLost = stats.framesLost
            copy.audioCodec = stats.audioCodec
            copy.viaRelay = stats.viaRelay
            copy.datagramBytes = stats.datagramBytes
        }
    }

    // ---- input ----

    fun sendInputMark() {
        if (!connected) return
        val now = nowUs()
        // Returning inside the lock ends sendInputMark without sending: marks go out at most once
        // per 50 ms.
        val mark = synchronized(marksLock) {
            // Throttle continuous-input marks.
            if (now - lastMarkUs < 50_000) return
            lastMarkUs = now
            val assigned = nextMark
            // Wraps 65535 → 1, never 0.
            nextMark = if (nextMark == 65535) 1 else nextMark + 1

            marksSentUs[assigned] = now
            // Keeps at most 64 outstanding marks.
            while (marksSentUs.size > 64) marksSentUs.pollFirstEntry()
            assigned
        }

        // Sent ahead of the input it marks.
        session.sendMessage(Protocol.CH_INPUT, Msg.inputMark(mark))
    }

    /**
     * The mark is sent only on key-down, before the key itself.
     */
    fun sendKey(scancode: Int, extended: Boolean, down: Boolean) {
        if (!connected) return
        if (down) sendInputMark()

        session.sendMessage(Protocol.CH_INPUT, Msg.key(scancode, down, extended))
    }

    /**
     * Only presses are marked for click latency, not releases.
     */
    fun sendMouseButton(button: Int, down: Boolean) {
        if (!connected) return
        if (down) sendInputMark()

        session.sendMessage(Protocol.CH_INPUT, Msg.mouseButton(button, down))
    }

    /**
     * Clamped to 0..1 and scaled to 0..65535, e.g. 0.5 gives 32767.
     */
    fun sendMouseAbsolute(fx: Double, fy: Double) {
        if (!connected) return

        session.sendMessage(
            Protocol.CH_INPUT,
            Msg.mouseAbsolute(
                (fx.coerceIn(0.0, 1.0) * 65535.0).toInt(),
                (fy.coerceIn(0.0, 1.0) * 65535.0).toInt(),
            ),
        )
    }

    /**
     * Zero movement sends nothing; each axis is clamped to the signed 16-bit range.
     */
    fun sendMouseMove(dx: Int, dy: Int) {
        if (!connected || (dx == 0 && dy == 0)) return

        session.sendMessage(
            Protocol.CH_INPUT,
            Msg.mouseMove(dx.coerceIn(-32768, 32767), dy.coerceIn(-32768, 32767)),
        )
    }

    /**
     * A zero delta sends nothing; others are clamped to the signed 16-bit range.
     */
    fun sendWheel(delta: Int, horizontal: Boolean) {
        if (!connected || delta == 0) return

        session.sendMessage(
            Protocol.CH_INPUT,
            Msg.mouseWheel(delta.coerceIn(-32768, 32767), horizontal),
        )
    }

    /**
     * The gamepad state is forwarded unchanged.
     */
    fun sendGamepad(g: Msg.Gamepad) {
        if (!connected) return

        session.sendMessage(Protocol.CH_INPUT, Msg.gamepad(g))
    }

    fun sendGamepadRemoved(index: Int) {
        if (!connected) return

        session.sendMessage(Protocol.CH_INPUT, Msg.gamepadRemoved(index))
    }

    // ---- control ----

    fun sendReleaseAll() {
        // Sent on the input channel, unlike the other control actions.
        if (!connected) return

        session.sendMessage(Protocol.CH_INPUT, Msg.releaseAll())
    }

    /**
     * Sent on the control channel.
     */
    fun sendCtrlAltDel() {
        if (!connected) return

        session.sendMessage(Protocol.CH_CONTROL, Msg.sendSas())
    }

    /** Live fit/actual toggle. */
    fun sendFitDisplay(enable: Boolean) {
        // Always uses the display size from options.
        if (!connected) return

        session.sendMessage(
            Protocol.CH_CONTROL,
            Msg.fitDisplay(options.displayWidth, options.displayHeight, enable),
        )
    }

    fun sendQuality(bias: Int, automatic: Boolean, maxFps: Int) {
        if (!connected) return

        // Same message as on connect, with the fourth argument fixed at 0.
        session.sendMessage(Protocol.CH_CONTROL, Msg.setQuality(bias, automatic, maxFps, 0))
    }

    fun sendClipboard(text: String) {
        if (!connected) return

        // Text is passed to the encoder unchanged.
        session.sendMessage(Protocol.CH_CONTROL, Msg.clipboardText(text))
    }

    fun requestKeyframe() {
        if (!connected) return

        // Set under the lock so the decode loop drops deltas and flushes on the next keyframe.
        synchronized(videoLock) { needKeyframe = true }
        session.sendMessage(Protocol.CH_CONTROL, Msg.requestKeyframe())
    }
}
