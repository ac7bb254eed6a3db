/*
 * Receives the session's output: finished video frames, audio as a slice of a buffer, reassembled
 * channel messages and state changes.
 */
package com.nordavex.rdpfido.stream

interface SessionCallbacks {
    fun onVideo(frame: AssembledFrame)
    fun onAudio(
        seq: Long,
        captureUs: Long,
        codec: Int,
        data: ByteArray,
        offset: Int,
        size: Int
    )
    fun onMessage(channel: Int, data: ByteArray, size: Int)
    fun onState(state: SessionState, reason: String)
}
