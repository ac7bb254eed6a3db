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
    var relayDelayMs = 1500
    var handshakeTimeoutMs = 10000
    var idleTimeoutMs = 8000
    var mtuDiscovery = true
    // local UDP port
    var localPort = 0
}
