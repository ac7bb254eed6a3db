package com.nordavex.rdpfido.viewer

import com.nordavex.rdpfido.gate.AuthResult
import com.nordavex.rdpfido.gate.GateEndpoint
import com.nordavex.rdpfido.sessions.Session

/**
 * A stream ready to play, handed from [StreamLauncher.prepare] to [StreamActivity]: the saved
 * session, the viewer's options (with the session config and keys), the gate's grant and the
 * gate to revoke it at when the viewer closes.
 */
class StreamLaunch(
    val session: Session,
    val options: ViewerOptions,
    val auth: AuthResult,
    val endpoint: GateEndpoint,
)
