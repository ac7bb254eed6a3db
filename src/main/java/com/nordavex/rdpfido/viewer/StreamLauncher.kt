/*
 * Turns a saved session and an authenticator into a ready-to-run stream launch by talking to the
 * gate in three steps: hello, authorize with the key, then open the stream. Each step first
 * reports progress through the status callback, and the refusals it detects are raised as
 * GateException. Before opening, it creates an ECDH key pair and picks a local UDP port, then
 * sends both with the session's stream preferences. It derives session keys from the host's reply
 * and wraps the resulting SessionConfig and ViewerOptions in a StreamLaunch. The volatile pending
 * field is a slot for handing such a launch to the viewer.
 */
package com.nordavex.rdpfido.viewer

import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.gate.GateApi
import com.nordavex.rdpfido.gate.GateEndpoint
import com.nordavex.rdpfido.gate.GateException
import com.nordavex.rdpfido.gate.StreamOpenRequest
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.stream.EcdhKeyPair
import com.nordavex.rdpfido.stream.Protocol
import com.nordavex.rdpfido.stream.SessionConfig
import com.nordavex.rdpfido.stream.StreamCrypto
import java.net.DatagramSocket
import java.net.InetSocketAddress
import com.nordavex.rdpfido.stream.Session as StreamSession

/**
 * Runs the gate handshake for a FIDO Stream and prepares a [StreamLaunch] for the viewer.
 * Does network I/O, so call it off the main thread.
 */
object StreamLauncher {

    // Prepared launch, handed over to the viewer in memory.
    @Volatile
    var pending: StreamLaunch? = null

    /**
     * Builds the endpoint from the session's effective gate host, port and thumbprint, and prepare
     * passes this same endpoint to every gate call.
     */
    fun gateEndpointFor(s: Session): GateEndpoint =
        GateEndpoint(s.effectiveGateHost, s.gatePort, s.gateThumbprint)

    fun prepare(
        s: Session,
        key: Authenticator,
        displayWidth: Int,
        displayHeight: Int,
        refreshMillihz: Long,
        status: (String) -> Unit,
    ): StreamLaunch {
        val endpoint = gateEndpointFor(s)

        status("Asking the gate")
        val hello = GateApi.hello(endpoint)
        if (!hello.streamAvailable) {
            // An empty machine name from the gate falls back to the session's own host, so the
            // error always names a machine.
            val machine = hello.machine.ifEmpty { s.host }
            throw GateException("FIDO Stream is not available on $machine (gate ${hello.gateVersion})")
        }

        status("Confirm with your key")
        val authorized = GateApi.authorize(endpoint, key, true)
        // An empty token stops here, before any key pair, port or stream request is created.
        if (authorized.streamToken.isEmpty()) {
            throw GateException("the gate returned no stream token")
        }

        status("Opening the stream")
        val viewerKey = EcdhKeyPair()
        // Bind a throwaway socket only to pick a free local UDP port.
        val probe = DatagramSocket(null).apply {
            bind(InetSocketAddress(0))
        }
        // This port is sent to the gate as viewerPort and reused as the config's localPort, so
        // both sides expect the viewer on the same port.
        val viewerPort = probe.localPort
        probe.close()

        val opened = GateApi.openStream(
            endpoint,
            StreamOpenRequest().apply {
                token = authorized.streamToken
                viewerPublic = viewerKey.publicKey
                this.viewerPort = viewerPort
                direction = s.streamDirection
                bias = s.streamBias
                automatic = s.streamAuto
                maxFps = s.streamMaxFps
                audio = s.streamAudio
                microphone = s.streamMicrophone
                opus = s.streamOpus
                encoder = s.encoderName()
                codec = s.codecName()
                color = s.colorName()
                credentialLabel = authorized.credentialLabel
                candidates.addAll(StreamSession.localCandidates(viewerPort))
            },
        )

        // The shared secret is zeroed right after the keys are derived from it, the ticket and
        // both public keys.
        val shared = viewerKey.agree(opened.hostPublic)
        val keys = StreamCrypto.deriveSessionKeys(shared, opened.ticket, opened.hostPublic, viewerKey.publicKey)
        shared.fill(0)

        val config = SessionConfig().apply {
            connId = opened.connId
            this.keys = keys
            this.localPort = viewerPort
            // Host candidates that parseEndpoint rejects are dropped by mapNotNull, and
            // Protocol.DEFAULT_STREAM_PORT is passed as the fallback port.
            peerCandidates.addAll(opened.hostCandidates.mapNotNull { StreamSession.parseEndpoint(it, Protocol.DEFAULT_STREAM_PORT) })
            // Also try the stream port on the gate's own addresses, skipping duplicates.
            for (a in StreamSession.resolve(s.effectiveGateHost, opened.port)) {
                if (peerCandidates.none { it.address == a.address && it.port == a.port }) {
                    peerCandidates.add(a)
                }
            }
            relays.addAll(StreamSession.relayCandidates(opened.relays))
            // Allows the stream handshake 30 seconds.
            handshakeTimeoutMs = 30000
        }

        val options = ViewerOptions().apply {
            this.session = config
            bias = s.streamBias
            automatic = s.streamAuto
            this.maxFps = s.streamMaxFps
            audio = s.streamAudio
            opus = s.streamOpus
            microphone = s.streamMicrophone
            decoder = s.decoderName()
            this.displayWidth = displayWidth
            this.displayHeight = displayHeight
            this.refreshMillihz = refreshMillihz
            fitDisplay = s.streamFitDisplay
            title = s.displayName
        }
        // The connection id is logged as eight uppercase hex digits, so 255 prints as 000000FF.
        Log.i("stream ${"%08X".format(opened.connId)} to ${s.displayName}: " +
            "${config.peerCandidates.size} candidate(s), ${config.relays.size} relay(s), viewer port $viewerPort")

        return StreamLaunch(s, options, authorized, endpoint)
    }
}
