package com.nordavex.rdpfido.viewer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.nordavex.rdpfido.core.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays the host's audio: 48 kHz stereo PCM16 into a streaming AudioTrack. Writes never block
 * (they come from the network thread); a frame that doesn't fit the track's buffer, or arrives
 * after a later one, is dropped, which keeps the audio delay bounded.
 */
class AudioOut {
    private var track: AudioTrack? = null
    private var lastSeq = -1L

    var framesPlayed = 0L
        private set
    var framesDropped = 0L
        private set
    val underruns: Int get() = track?.underrunCount ?: 0

    /** Open and start the track; true when it plays. Safe to call again while running. */
    @Synchronized
    fun start(): Boolean {
        if (track != null) return true
        return try {
            val minBuffer = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                // At least 100 ms of buffer, so network jitter doesn't starve the track.
                .setBufferSizeInBytes(maxOf(minBuffer, RATE * 4 / 10))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
            t.play()
            track = t
            Log.i("audio out: 48 kHz stereo")
            true
        } catch (e: Exception) {
            Log.e("audio output could not start", e)
            false
        }
    }

    /** Queue one frame of interleaved stereo samples. */
    @Synchronized
    fun push(seq: Long, pcm: ShortArray) {
        val t = track ?: return
        // A frame older than one already played is too late to be heard in order.
        if (seq <= lastSeq) { framesDropped++; return }
        lastSeq = seq
        val bytes = ByteArray(pcm.size * 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm)
        val written = t.write(bytes, 0, bytes.size, AudioTrack.WRITE_NON_BLOCKING)
        if (written == bytes.size) framesPlayed++ else framesDropped++
    }

    @Synchronized
    fun stop() {
        val t = track ?: return
        track = null
        try { t.stop() } catch (_: Exception) {}
        t.release()
    }

    companion object {
        const val RATE = 48000
    }
}
