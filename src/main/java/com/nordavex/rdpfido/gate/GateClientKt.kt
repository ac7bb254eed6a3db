@file:JvmName("GateClientKt")

package com.nordavex.rdpfido.gate

/** The rpId and origin used for the gate. */
const val RP_ID = "rdp-fido-gate.local"
const val ORIGIN = "https://rdp-fido-gate.local"

const val DEFAULT_GATE_PORT = 7440
