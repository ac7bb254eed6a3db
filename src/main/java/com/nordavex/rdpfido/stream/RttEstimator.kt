/*
 * Folds microsecond RTT samples into a smoothed RTT, its mean deviation and a minimum; the
 * smoothed value plus four deviations gives the retransmission timeout. Before the first sample
 * the getters return fixed defaults.
 */
package com.nordavex.rdpfido.stream

import kotlin.ranges.coerceIn

// RTT estimation. Keeps two numbers: a smoothed RTT (EWMA) and the minimum
// RTT seen.
class RttEstimator {
    private var srtt = 0L
    private var rttvar = 0L
    private var minRtt = Long.MAX_VALUE
    var hasSample = false
        private set

    fun sample(rttUsIn: Long) {
        if (rttUsIn < 0) return
        val rtt = maxOf(rttUsIn, 50L)
        minRtt = minOf(minRtt, rtt)
        if (!hasSample) {
            srtt = rtt
            rttvar = rtt / 2
            hasSample = true
            return
        }
        val delta = if (srtt > rtt) srtt - rtt else rtt - srtt
        // Example: srtt 100000, rttvar 20000 and a 60000 sample give delta 40000, rttvar 25000 and
        // srtt 95000.
        rttvar = (3 * rttvar + delta) / 4
        srtt = (7 * srtt + rtt) / 8
    }

    val srttUs: Long get() = if (hasSample) srtt else 100_000L
    val minRttUs: Long get() = if (hasSample) minRtt else 100_000L

    // RTO for reliable-channel retransmission
    val rtoUs: Long
        get() = (if (hasSample) srtt + 4 * rttvar else 200_000L)
            .coerceIn(15_000L, 500_000L)
}
