package com.nordavex.rdpfido.ui

import android.content.Intent
import android.os.Build

import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.sessions.Protocol
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.sessions.parseTarget

/**
 * Handles intents that drive a key-gated flow without touching the UI. Each intent carries the
 * inputs the action needs (target, username, password, key and action).
 */
object IntentActions {

    /** Runs the action when [intent] carries a valid target; false for a plain launch, an
     *  unparsable target or a session that could not be stored. */
    fun handle(intent: Intent?, flows: Flows): Boolean {
        // A missing "host" extra means a plain launch rather than an action.
        val target = intent?.getStringExtra("host") ?: return false
        val sessions = RdpFidoApp.instance.sessions
        val (host, port) = parseTarget(target) ?: return false
        // Label defaults to host, so a session saved under another label only matches when the
        // intent names that label.
        val label = intent.getStringExtra("label") ?: host
        // Reuse the saved session for this target when there is one, overlaying whatever the intent
        // supplies; anything the intent leaves out keeps the saved (or default) value.
        val existing = sessions.all().firstOrNull { it.label == label && it.host == host }
        val base = existing ?: Session()
        // Boolean extras are true only for "1", and any other value means false. Missing extras
        // and unparsable numbers keep the base value.
        val session = base.copy(
            label = label,
            host = host,
            rdpPort = port,
            username = intent.getStringExtra("user") ?: base.username,
            domain = intent.getStringExtra("domain") ?: base.domain,
            gateHost = intent.getStringExtra("gate_host") ?: base.gateHost,
            gatePort = intent.getStringExtra("gate_port")?.toIntOrNull() ?: base.gatePort,
            gateThumbprint = intent.getStringExtra("thumbprint")?.uppercase() ?: base.gateThumbprint,
            protocol = when (intent.getStringExtra("protocol")) {
                "stream" -> Protocol.Stream
                "rdp" -> Protocol.Rdp
                else -> base.protocol
            },
            streamBias = intent.getStringExtra("bias")?.toIntOrNull() ?: base.streamBias,
            streamAudio = intent.getStringExtra("audio")?.let { it == "1" } ?: base.streamAudio,
            streamOpus = intent.getStringExtra("opus")?.let { it == "1" } ?: base.streamOpus,
            streamCodec = intent.getStringExtra("codec")?.toIntOrNull() ?: base.streamCodec,
            streamDecoder = intent.getStringExtra("decoder")?.toIntOrNull() ?: base.streamDecoder,
            streamOverlay = intent.getStringExtra("overlay")?.let { it == "1" } ?: base.streamOverlay,
            streamMicrophone = intent.getStringExtra("mic")?.let { it == "1" } ?: base.streamMicrophone,
            touchMode = intent.getStringExtra("touch")?.toIntOrNull() ?: base.touchMode,
        )
        // The password is only changed when the intent carries one; otherwise the saved one stays.
        val password = intent.getStringExtra("password")
        // New sessions get their id from add. Existing ones keep session.id, and their password is
        // replaced only when one was supplied.
        val id = if (existing == null) {
            sessions.add(session, password)
        } else {
            sessions.update(session, password != null, password)
            session.id
        }
        // Re-read from the store so the flows get the stored record; null means storing failed.
        val added = sessions.get(id) ?: return false
        // A missing or unknown key value falls back to the phone key.
        val kind = when (intent.getStringExtra("key")) {
            "phone" -> KeyKind.Phone
            "usb" -> KeyKind.Usb
            "nfc" -> KeyKind.Nfc
            else -> KeyKind.Phone
        }
        Log.i("intent action '${intent.getStringExtra("action")}' for ${added.displayName} with key $kind")
        // For enroll, a missing code becomes empty and the key label defaults to the device model.
        when (intent.getStringExtra("action")) {
            "check" -> flows.checkGate(added)
            "connect" -> flows.connect(added, kind)
            "enroll" -> flows.enroll(
                added, kind,
                code = intent.getStringExtra("code").orEmpty(),
                keyLabel = intent.getStringExtra("keylabel") ?: Build.MODEL,
            ) {}
        }
        // Once the target was parsed into a stored session the intent counts as handled, even for
        // an unknown action or one that fails.
        return true
    }
}
