package com.nordavex.rdpfido.rdp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.gate.AuthResult
import com.nordavex.rdpfido.gate.GateApi
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.viewer.StreamLauncher

/**
 * The RDP path of a connect: the key confirms at the gate, which then opens RDP for a while,
 * and the RDP client app installed on the phone takes over through an `rdp://` URI.
 */
object RdpHandoff {

    /**
     * Authorizes at the session's gate with [key]. RDP needs no stream token. Blocks for the
     * whole ceremony, so call it off the UI thread.
     */
    fun authorize(session: Session, key: Authenticator, status: (String) -> Unit): AuthResult {
        status("Confirm with your key")
        return GateApi.authorize(StreamLauncher.gateEndpointFor(session), key, false)
    }

    /**
     * Starts the RDP client app for the session's host on the grant's RDP port, with the user,
     * domain and [password] when there are any. Returns null once started, or a message when
     * no app on the phone takes `rdp://` URIs.
     */
    fun launch(activity: Activity, session: Session, grant: AuthResult, password: String?): String? {
        // An IPv6 literal needs brackets before the port is appended.
        val host = if (':' in session.host) "[${session.host}]" else session.host
        val fields = listOf(
            "full address" to "$host:${grant.rdpPort}",
            "username" to session.username,
            "domain" to session.domain,
            "password" to password.orEmpty(),
        ).filter { it.second.isNotEmpty() }
        // Each attribute is name=s:value, names and values percent-encoded ("full%20address").
        val uri = "rdp://" + fields.joinToString("&") { (name, value) ->
            Uri.encode(name) + "=s:" + Uri.encode(value, ":[]")
        }
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            Log.i("rdp: the client app is started for $host:${grant.rdpPort}")
            null
        } catch (e: ActivityNotFoundException) {
            Log.w("rdp: no client app takes rdp:// URIs")
            "No RDP client app is installed to open $host:${grant.rdpPort}."
        }
    }
}
