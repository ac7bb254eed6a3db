/*
 * Plain mutable holder of session health figures; the session fills its own copy under a lock and
 * hands callers a fresh instance.
 */
package com.nordavex.rdpfido.stream

// Snapshot of session health.
class SessionStats {
    var rttUs = 0L                // smoothed RTT
    var minRttUs = 0L
    var queueDelayUs = 0L
    var bytesSent = 0L
    var bytesReceived = 0L
    var packetsSent = 0L
    var packetsReceived = 0L
    var packetsLost = 0L
    var packetsExpected = 0L
    /**
     * Smoothed by the session across feedback reports; stays 0.0 until a report counts expected
     * packets.
     */
    var lossFraction = 0.0
    var receiveRateBps = 0L
    var reliableRetransmissions = 0L
    var authFailures = 0L
    var sendFailures = 0L
    var datagramBytes = Protocol.MAX_DATAGRAM
    var viaRelay = false
    var relayRttUs = 0L
    var relayName = ""
    var peer = ""
    var assembler = FrameAssembler.Stats()
}
