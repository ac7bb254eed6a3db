package com.nordavex.rdpfido.gate

/** The outcome of enrolling a new key. */
class EnrollResult {
    var credentialId: String = ""
    var machine: String = ""
    var thumbprint: String = ""
    var rdpPort: Int = 3389
    /**
     * Set only on the path that then throws, so a returned result always carries false here.
     */
    var alreadyRegistered: Boolean = false
    /**
     * Taken from the finish reply, and 0 when the gate does not report it.
     */
    var enrolledKeys: Int = 0
}
