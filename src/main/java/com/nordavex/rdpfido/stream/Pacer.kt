package com.nordavex.rdpfido.stream

/** Token-bucket pacer smoothing the send rate. */
class Pacer {
    private var rateBytesPerUs = 0.0
    private var burst = 64_000.0
    private var tokens = 0.0
    private var lastUs = 0L

    fun setRate(bps: Long, burstBytes: Int) {
        // Converts bits per second to bytes per microsecond, so 8,000,000 bps gives 1.0.
        rateBytesPerUs = bps / 8.0 / 1_000_000.0; burst = burstBytes.toDouble()
        // Lowering the burst also trims any saved tokens.
        tokens = minOf(tokens, burst)
    }
    private fun refill(nowUs: Long) {
        // The first call only sets the baseline, so pacing starts with an empty bucket.
        if (lastUs == 0L) lastUs = nowUs
        tokens = minOf(burst, tokens + (nowUs - lastUs) * rateBytesPerUs)
        lastUs = nowUs
    }
    /** Microseconds to wait before sending [bytes], or 0 if it fits now. */
    fun delayFor(bytes: Int, nowUs: Long): Long {
        refill(nowUs)
        // A rate of zero or less disables pacing.
        if (tokens >= bytes || rateBytesPerUs <= 0) return 0
        return ((bytes - tokens) / rateBytesPerUs).toLong()
    }
    /**
     * Tokens may go negative, so the overdraft is added to the next delay.
     */
    fun consume(bytes: Int, nowUs: Long) { refill(nowUs); tokens -= bytes }
}
