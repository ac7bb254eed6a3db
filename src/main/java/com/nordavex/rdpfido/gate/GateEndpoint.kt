package com.nordavex.rdpfido.gate

/**
 * Where the gate lives.
 */
data class GateEndpoint(
    val host: String,
    val port: Int = DEFAULT_GATE_PORT,
    /** SHA-256 of the leaf certificate; empty means no pin is checked. */
    val pinnedThumbprint: String = "",
)
