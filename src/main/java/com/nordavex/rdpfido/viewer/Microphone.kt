package com.nordavex.rdpfido.viewer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.stream.AudioCodec
import com.nordavex.rdpfido.stream.Protocol
import com.nordavex.rdpfido.stream.nowUs
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures the phone's microphone (48 kHz mono) on its own thread and hands every 20 ms frame,
 * IMA ADPCM encoded, to [onPacket] with its sequence number, capture time and codec id.
 * Needs the RECORD_AUDIO permission; without it [start] fails.
 */
class Microphone(private val onPacket: (seq: Long, captureUs: Long, codec: Int, packet: ByteArray) -> Unit) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    /** Start capturing; false when the microphone can't be opened. */
    fun start(): Boolean {
        if (running.get()) return true
        val rec = try {
            val minBuffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME * 2 * 4))
        } catch (e: Exception) {
            Log.w("microphone: ${e.message}")
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            Log.w("microphone could not be opened")
            rec.release()
            return false
        }
        try {
            rec.startRecording()
        } catch (e: Exception) {
            Log.w("microphone: ${e.message}")
            rec.release()
            return false
        }
        record = rec
        running.set(true)
        thread = Thread({ captureLoop(rec) }, "microphone").apply { start() }
        Log.i("microphone on: 48 kHz mono, IMA ADPCM")
        return true
    }

    private fun captureLoop(rec: AudioRecord) {
        val frame = ShortArray(FRAME)
        val state = AudioCodec.AdpcmState(1)
        var seq = 0L
        while (running.get()) {
            var got = 0
            while (got < FRAME && running.get()) {
                val n = rec.read(frame, got, FRAME - got)
                // An error (or a stopped recorder) ends the capture.
                if (n <= 0) { running.set(false); break }
                got += n
            }
            if (got < FRAME) break
            onPacket(seq++, nowUs(), Protocol.AUDIO_IMA_ADPCM, AudioCodec.encodeAdpcm(frame, FRAME, 1, state))
        }
    }

    fun stop() {
        running.set(false)
        val rec = record ?: return
        record = null
        // Stopping the recorder returns a blocked read, so the thread can end.
        try { rec.stop() } catch (_: Exception) {}
        thread?.join(1000)
        thread = null
        rec.release()
    }

    companion object {
        private const val RATE = 48000
        /** 20 ms at 48 kHz. */
        private const val FRAME = 960
    }
}
