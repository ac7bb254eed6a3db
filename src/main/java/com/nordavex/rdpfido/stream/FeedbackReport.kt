package com.nordavex.rdpfido.stream

/** Feedback report body; fields are written in a fixed order. */
class FeedbackReport {
    /**
     * These are wire widths; write() must emit them in this exact order and size.
     */
    var highestPacket = 0L       // u64
    var packetsReceived = 0L     // u32
    var packetsExpected = 0L     // u32
    var receiveRateBps = 0L      // u32
    var queueDelayUs = 0         // i32
    var delayTrendUs = 0         // i32
    var framesCompleted = 0L     // u32
    var framesLost = 0L          // u32
    var fecRecovered = 0L        // u32
    var nacksSent = 0L           // u32

    internal fun write(w: Writer) {
        w.u64(highestPacket); w.u32(packetsReceived); w.u32(packetsExpected)
        w.u32(receiveRateBps); w.i32(queueDelayUs); w.i32(delayTrendUs)
        w.u32(framesCompleted); w.u32(framesLost); w.u32(fecRecovered); w.u32(nacksSent)
    }

    companion object {
        /**
         * 8 + 9 × 4 = 44 bytes; this must change whenever a field is added or resized in write().
         */
        const val BODY_SIZE = 8 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 // = 44
    }
}
