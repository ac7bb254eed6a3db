/*
 * Reorders sequenced reliable messages: onMessage hands them to a callback in sequence order,
 * parks early arrivals in a sorted map, and flags that an ack is owed; cumulative and sackBits
 * describe the receive state, and ackSent clears the flag.
 */
package com.nordavex.rdpfido.stream

import java.util.TreeMap

class ReliableReceiver {
    private var nextExpected = 0L
    private val maxBuffered = 1024
    private val buffered = TreeMap<Long, ByteArray>()

    // Set by onMessage, cleared by ackSent.
    var ackPending = false
        private set

    // In-order deliveries are handed to [deliver]; messages ahead of the
    // expected sequence are buffered up to [maxBuffered].
    fun onMessage(seq: Long, data: ByteArray, deliver: (ByteArray) -> Unit) {
        // Set even for duplicates and dropped messages, so a retransmission still prompts an ack.
        ackPending = true
        if (seq < nextExpected || seq > nextExpected) {
            if (seq > nextExpected) {
                if (buffered.size < maxBuffered) buffered[seq] = data
            }
            return
        }
        // seq == nextExpected
        deliver(data)
        nextExpected++
        while (buffered.isNotEmpty() && buffered.firstKey() == nextExpected) {
            deliver(buffered.pollFirstEntry().value)
            nextExpected++
        }
        while (buffered.isNotEmpty() && buffered.firstKey() < nextExpected)
            buffered.pollFirstEntry()
    }

    val cumulative: Long get() = nextExpected

    /**
     * Bit i marks seq cumulative+1+i as buffered, covering 32 seqs; nextExpected 5 with 7 and 40
     * buffered gives 2.
     */
    fun sackBits(): Long {
        var bits = 0L
        for (k in buffered.keys) {
            val bit = k - nextExpected - 1
            if (k > nextExpected && bit < 32)
                bits = bits or (1L shl bit.toInt())
        }
        return bits
    }

    fun ackSent() { ackPending = false }
}
