package com.nordavex.rdpfido.stream

import java.util.ArrayDeque

// Reliable channel bookkeeping. Every reliable datagram gets a continuous
// 64-bit sequence starting at 0. The sender keeps each one buffered until the
// receiver reports it via cumulative ack + 32-bit SACK bitmap, re-sending with
// exponential backoff off an RTT-derived RTO.
// Not internally synchronized; the caller serializes.
class ReliableSender {
    class Pending(val seq: Long, val data: ByteArray) {
        // stamp of the last send, for the RTO
        var lastSentUs: Long = 0
        var sends = 0
        var acked = false
    }

    private val pending = ArrayDeque<Pending>()
    private var nextSeq = 0L
    var pendingBytes = 0L
        private set
    var retransmissions = 0L
        private set

    val inFlight get() = pending.size

    // Queue data under the next sequence. Returns it.
    fun push(data: ByteArray): Long {
        val pkt = Pending(nextSeq++, data)
        pendingBytes += data.size
        pending.addLast(pkt)
        return pkt.seq
    }

    // Hand new & due pending packets to emit (oldest first); stop when
    // told to.
    fun collectDue(
        nowUs: Long,
        rtoUs: Long,
        emit: (seq: Long, data: ByteArray) -> Boolean
    ) {
        for (pkt in pending) {
            if (pkt.acked) continue
            if (pkt.sends > 0) {
                // Backoff doubles per prior send, capped at 32x and 500 ms; e.g. rtoUs 20000 after
                // 3 sends waits 80000 us.
                val rto = minOf(rtoUs shl minOf(pkt.sends - 1, 5), 500_000L)
                if (nowUs - pkt.lastSentUs < rto) continue
            }
            // Stopping here leaves this and later packets unsent, so the next call retries them
            // from the same oldest-first point.
            if (!emit(pkt.seq, pkt.data)) break
            // Only re-sends count as retransmissions; the first send of a packet never does.
            if (pkt.sends > 0) ++retransmissions
            ++pkt.sends
            pkt.lastSentUs = nowUs
        }
    }

    // Next time anything is due (RTO-wise), or Long.MAX_VALUE when nothing is
    // in flight; 0 when something is overdue right now.
    fun nextDueUs(rtoUs: Long): Long {
        var next = Long.MAX_VALUE
        for (pkt in pending) {
            if (pkt.acked) continue
            // An unsent packet is due immediately, so the caller should send without waiting.
            if (pkt.sends == 0) return 0
            val rto = minOf(rtoUs shl minOf(pkt.sends - 1, 5), 500_000L)
            next = minOf(next, pkt.lastSentUs + rto)
        }
        return next
    }

    fun onAck(cumulative: Long, sack: Long) {
        for (pkt in pending) {
            if (pkt.acked) continue
            // Seqs below cumulative are acked outright; bit n of sack covers seq cumulative+1+n,
            // so seq == cumulative itself is never acked by this check.
            val acked = pkt.seq < cumulative ||
                (pkt.seq > cumulative && pkt.seq - cumulative - 1 < 32L &&
                    (sack and (1L shl (pkt.seq - cumulative - 1).toInt())) != 0L)
            if (acked) {
                pkt.acked = true
                // Clamped so a mismatch can never drive pendingBytes negative.
                pendingBytes -= minOf(pendingBytes, pkt.data.size.toLong())
            }
        }
        // Only the acked prefix is dropped; a SACKed packet behind an unacked one stays queued,
        // marked acked, until the gap closes.
        while (pending.isNotEmpty() && pending.peekFirst()!!.acked)
            pending.removeFirst()
    }
}
