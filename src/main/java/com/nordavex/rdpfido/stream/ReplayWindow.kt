package com.nordavex.rdpfido.stream

// Sliding-window replay filter over packet numbers (IPsec-style bitmap).
// Not internally synchronized; the caller serializes.
class ReplayWindow {
    private val window = 1024L
    /**
     * Sixteen words of 64 bits; bit d set means packet number highest - d was seen.
     */
    private val bits = LongArray((window / 64).toInt())
    private var highest = 0L
    private var any = false

    val highestSeen get() = highest

    // true if this packet number has not been seen and is not too old
    fun fresh(pn: Long): Boolean {
        // Anything newer than the highest, or any packet before the first record, is accepted;
        // fresh does not record it.
        if (!any || pn > highest) return true
        val diff = highest - pn
        // Packets 1024 or more behind the highest are rejected even if never seen.
        if (diff >= window) return false
        return bits[(diff / 64).toInt()] and (1L shl (diff % 64).toInt()) == 0L
    }

    // record a packet number as seen
    fun record(pn: Long) {
        if (!any) {
            any = true
            highest = pn
            bits.fill(0L)
            // Bit 0 marks the new highest itself.
            bits[0] = 1L
            return
        }
        if (pn > highest) {
            val shift = pn - highest
            // A jump of the whole window or more leaves no earlier bit in range.
            if (shift >= window) {
                bits.fill(0L)
            } else {
                val whole = (shift / 64).toInt()
                val part = (shift % 64).toInt()
                // Shifts the bitmap up by shift bits, walking high to low so each source word is
                // read before it is overwritten; e.g. shift 70 moves word 0 into word 1 by 6 bits.
                for (i in bits.indices.reversed()) {
                    val src = i - whole
                    var v = if (src >= 0) bits[src] shl part else 0L
                    if (part != 0 && src - 1 >= 0)
                        v = v or (bits[src - 1] ushr (64 - part))
                    bits[i] = v
                }
            }
            highest = pn
            bits[0] = bits[0] or 1L
        } else {
            val diff = highest - pn
            // Too old to track; silently ignored.
            if (diff < window)
                bits[(diff / 64).toInt()] =
                    bits[(diff / 64).toInt()] or (1L shl (diff % 64).toInt())
        }
    }
}
