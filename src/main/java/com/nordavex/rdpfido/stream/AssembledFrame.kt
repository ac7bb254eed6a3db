package com.nordavex.rdpfido.stream

/**
 * One complete frame, ready to present, carrying the per-stage timestamps and shard counts a
 * per-frame receipt needs. The fields only record values set by the caller; no clock is read
 * here.
 */
class AssembledFrame {
    var frameId: Long = 0
    var keyframe: Boolean = false
    var afterGap: Boolean = false
    var hostRecovery: Boolean = false
    var codec: Int = Protocol.CODEC_H264
    var format: Int = 0
    var captureTimeUs: Long = 0
    var encodeUs: Long = 0
    var inputMark: Int = 0
    var firstShardUs: Long = 0
    var completedUs: Long = 0
    var recoveredShards: Int = 0
    var shardsTotal: Int = 0
    /**
     * Starts as an empty array, never null, so readers can take its size before any payload is
     * set.
     */
    var data: ByteArray = ByteArray(0)
}
