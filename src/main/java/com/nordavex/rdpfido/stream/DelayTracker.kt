package com.nordavex.rdpfido.stream

import java.util.ArrayDeque

/**
 * Receiver-side congestion signals for the feedback report:
 *
 * - **Queue delay**: transit = arrivalUs - senderUs per packet, minimum over a close group
 *   (packets sent within 2 ms of the group head), then the minimum over up to 10 one-second
 *   buckets gives the "floor"; queue delay = smoothed recent group transit - floor.
 * - **Trend**: queue delay now minus the queue delay recorded five reports earlier.
 * - **Loss** over a 16384-slot packet-number bitmap: a pn is judged only once it is older than
 *   a 60 ms settle dwell; judged pns accumulate into the next report's (expected, received).
 */
class DelayTracker {
    // Sender clock: 32-bit microseconds, unrolled by signed wraparound deltas.
    private var lastSend32 = 0L
    private var sendUnwrapped = 0L
    private var haveSend = false

    // Inter-group detector (close == sent within 2 ms of the group head).
    private var groupSendStart = 0L
    private var groupMinTransit = Long.MAX_VALUE
    private var groupOpen = false

    private class FloorBucket(val startUs: Long, var minTransit: Long)
    private val floor = ArrayDeque<FloorBucket>() // last ≤10 distinct seconds
    private var recentTransit = 0.0
    private var haveRecent = false
    var queueDelayUs: Long = 0
        private set

    private val delayHistory = LongArray(8) // ring of queue delays, one per report
    private var historyPos = 0
    private var historyCount = 0

    // 250 ms receive-rate window.
    private class RateSample(val atUs: Long, val bytes: Int)
    private val rate = ArrayDeque<RateSample>()

    // pn bitmap: 16384 datagram-pn slots.
    private val pnWindow = 16384
    private val lossSettleUs = 60_000L
    private val pnBits = LongArray(pnWindow / 64)
    private var highestPn = 0L
    private var settledPn = 0L // every pn ≤ this is either received or declared lost
    private var havePn = false
    private var pendingExpected = 0L
    private var pendingReceived = 0L

    // Highest pn seen at each report; settled once older than the settle dwell.
    private class Checkpoint(val atUs: Long, val highest: Long)
    private val checkpoints = ArrayDeque<Checkpoint>()

    var framesCompleted: Long = 0
    var framesLost: Long = 0
    var fecRecovered: Long = 0
    var nacksSent: Long = 0

    /** Every valid packet: feeds the delay detector and the receive-rate window. */
    fun onPacket(arrivalUs: Long, sendTimeUs: Long, bytes: Int) {
        val sendUs = if (!haveSend) {
            haveSend = true
            lastSend32 = sendTimeUs
            sendUnwrapped = sendTimeUs
            sendTimeUs
        } else {
            var d = sendTimeUs - lastSend32
            // Signed wrap of the 32-bit counter: last 0xFFFFFF00, new 0x00000100 gives d = 0x200,
            // a 512 µs step forward.
            if (d > 0x80000000L) d -= 0x100000000L
            if (d < -0x80000000L) d += 0x100000000L
            sendUnwrapped += d
            lastSend32 = sendTimeUs
            sendUnwrapped
        }
        val transit = arrivalUs - sendUs
        // Closeness is measured from the group head's send time, not the previous packet, so a
        // steady stream splits every 2 ms of send time.
        if (groupOpen && sendUs - groupSendStart <= 2_000L) {
            groupMinTransit = minOf(groupMinTransit, transit)
        } else {
            // A group closes only when a non-close packet arrives, and its bucket is stamped with
            // that packet's arrival time.
            if (groupOpen) finishGroup(arrivalUs)
            groupOpen = true
            groupSendStart = sendUs
            groupMinTransit = transit
        }

        rate.addLast(RateSample(arrivalUs, bytes))
        while (rate.isNotEmpty() && arrivalUs - rate.first().atUs > 250_000L) rate.removeFirst()
    }

    private fun finishGroup(arrivalUs: Long) {
        val min = groupMinTransit
        val head = floor.lastOrNull()
        // A bucket absorbs groups closing within 1 s of its start; ten buckets keep roughly the
        // last ten seconds.
        if (head != null && arrivalUs - head.startUs <= 1_000_000L) {
            head.minTransit = minOf(head.minTransit, min)
        } else {
            floor.addLast(FloorBucket(arrivalUs, min))
            while (floor.size > 10) floor.removeFirst()
        }
        val floorUs = floor.fold(Long.MAX_VALUE) { acc, b -> minOf(acc, b.minTransit) }
        // Smoothing weight 0.3: recent 1000 µs and a new group minimum of 2000 µs give 1300 µs.
        recentTransit = if (!haveRecent) min.toDouble() else recentTransit + (min - recentTransit) * 0.3
        haveRecent = true
        // The smoothed transit can sit below the floor once low buckets age out, so the delay is
        // clamped at zero.
        queueDelayUs = maxOf(0L, (recentTransit - floorUs).toLong())
    }

    /** Records a received datagram's packet number. */
    fun onDatagram(pn: Long) {
        if (!havePn) {
            havePn = true
            highestPn = pn
            // Starting one below the first pn means earlier pns are never judged or counted as
            // lost.
            settledPn = pn - 1
            pnBits.fill(0)
            mark(pn)
            return
        }
        if (pn > highestPn) {
            // A jump of a full window must not leave stale bits alias-marking new pns.
            if (pn - highestPn >= pnWindow) {
                // Pns skipped by the jump are never judged, so they count neither as expected nor
                // as lost.
                pnBits.fill(0)
                settledPn = pn - 1
            }
            highestPn = pn
        } else if (pn <= settledPn || highestPn - pn >= pnWindow) {
            return // reordered past the window — already judged or about to be bit-overwritten
        }
        mark(pn)
    }

    private fun mark(pn: Long) {
        // pn 16385 maps to slot 1: word 0, bit 1.
        val slot = (pn % pnWindow).toInt()
        pnBits[slot / 64] = pnBits[slot / 64] or (1L shl (slot % 64))
    }

    /** Judge every pn ≤ [target] not yet judged: marked bits are received, the rest are losses. */
    private fun judgeUpTo(target: Long) {
        while (settledPn < target) {
            settledPn++
            pendingExpected++
            val slot = (settledPn % pnWindow).toInt()
            // The bit is cleared after judging so the slot is free for pn + 16384.
            if ((pnBits[slot / 64] and (1L shl (slot % 64))) != 0L) {
                pendingReceived++
                pnBits[slot / 64] = pnBits[slot / 64] and (1L shl (slot % 64)).inv()
            }
        }
    }

    /** Feedback round: settle past-dwell pns, emit the delta report, update the trend history. */
    fun makeReport(nowUs: Long): FeedbackReport {
        if (groupOpen) {
            finishGroup(nowUs)
            groupOpen = false
        }
        checkpoints.addLast(Checkpoint(nowUs, highestPn))
        var settleTo = settledPn
        // Only pns that were the highest at a report at least 60 ms ago are judged, giving
        // reordered packets that long to arrive.
        while (checkpoints.isNotEmpty() && nowUs - checkpoints.first().atUs >= lossSettleUs) {
            settleTo = maxOf(settleTo, checkpoints.removeFirst().highest)
        }
        if (havePn) judgeUpTo(minOf(settleTo, highestPn))

        val report = FeedbackReport()
        report.highestPacket = highestPn
        report.packetsReceived = pendingReceived
        report.packetsExpected = pendingExpected
        // Each report carries only the pns judged since the previous report.
        pendingReceived = 0
        pendingExpected = 0
        val bytes = rate.sumOf { it.bytes.toLong() }
        // The window is at least 50 ms: 100000 bytes over 250 ms gives 3.2 Mbit/s. A single sample
        // reports 0.
        val windowUs = maxOf(nowUs - (rate.minOfOrNull { it.atUs } ?: nowUs), 50_000L)
        report.receiveRateBps = if (rate.size > 1) bytes * 8_000_000L / windowUs else 0
        // Clamped to fit the report's Int field.
        report.queueDelayUs = queueDelayUs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        delayHistory[historyPos] = queueDelayUs
        // Read back as (oldest - 6) mod 8, which is the value stored five reports before this one;
        // e.g. writing slot 7 compares with slot 2.
        val oldest = (historyPos + 1) % delayHistory.size // the slot the next store overwrites
        historyPos = (historyPos + 1) % delayHistory.size
        if (historyCount < delayHistory.size) historyCount++
        report.delayTrendUs =
            if (historyCount > 5) (queueDelayUs - delayHistory[(oldest - 6 + delayHistory.size) % delayHistory.size])
                .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
            else 0 // not enough history for a trend yet
        report.framesCompleted = framesCompleted
        report.framesLost = framesLost
        report.fecRecovered = fecRecovered
        report.nacksSent = nacksSent
        return report
    }
}
