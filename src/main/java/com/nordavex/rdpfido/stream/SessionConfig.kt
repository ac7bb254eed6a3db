package com.nordavex.rdpfido.stream

import java.net.InetSocketAddress

class SessionConfig {
    lateinit var keys: SessionKeys
    var connId = 0L
    // peer addresses to try
    val peerCandidates: MutableList<InetSocketAddress> = ArrayList()
    // relays to fall back to
    val relays: MutableList<RelayCandidate> = ArrayList()
    /**
     * How long to try peer candidates before relays are also tried.
     */
    var relayDelayMs = Protocol.RELAY_DELAY_MS
    var handshakeTimeoutMs = Protocol.HANDSHAKE_TIMEOUT_MS
    var idleTimeoutMs = Protocol.IDLE_TIMEOUT_MS
    var mtuDiscovery = true
    // local UDP port
    var localPort = 0
}
