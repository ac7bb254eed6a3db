/*
 * Holds the gate details from the /v1/hello reply in mutable properties that start at defaults
 * until assigned.
 */
package com.nordavex.rdpfido.gate

/**
 * Сведения о gate-сервисе из ответа `/v1/hello`.
 */
class GateInfo {
    var machine: String = ""
    var clientIp: String = ""
    var gateVersion: String = ""
    var platform: String = ""
    var rdpServer: String = ""
    /**
     * Defaults to 3389, the standard RDP port.
     */
    var rdpPort: Int = 3389
    var grantSeconds: Int = 0
    var enrolledKeys: Int = 0
    var enrollmentOpen: Boolean = false
    var requireUserVerification: Boolean = false
    /**
     * The only flag that starts true; every other Boolean field here starts false.
     */
    var protectionArmed: Boolean = true
    var exposureKnown: Boolean = false
    var exposed: Boolean = false
    var exposureReason: String = ""
    var streamAvailable: Boolean = false
    var streamPort: Int = 0
    var supportExpired: Boolean = false
    var supportDaysLeft: Int = 0
    var thumbprint: String = ""
}
