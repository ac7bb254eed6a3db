/*
 * Holds what a successful authorisation returns: grant and expiry details, gate and machine
 * identity, an optional stream token, and per-phase timings filled in by GateApi.authorize.
 */
package com.nordavex.rdpfido.gate

/** The outcome of a confirmed authorisation. */
class AuthResult {
    var expiresAt: Long = 0
    var grantSeconds: Int = 0
    var rdpPort: Int = 3389
    var machine: String = ""
    var clientIp: String = ""
    var credentialLabel: String = ""
    var gateVersion: String = ""
    var streamToken: String = ""
    var platform: String = ""
    var rdpServer: String = ""
    var gateExpired: Boolean = false

    // Auth latency breakdown (ms).
    var msBegin: Int = 0
    var msKey: Int = 0
    var msFinish: Int = 0
}
