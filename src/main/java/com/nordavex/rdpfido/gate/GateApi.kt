/*
 * Drives the client side of each gate exchange: it builds JSON bodies, posts them through a fresh
 * GateClient per operation, and turns replies into GateInfo, AuthResult, EnrollResult or
 * StreamOpenResult. Authorisation and enrollment each take two posts. The begin reply supplies the
 * challenge and relying-party parameters. The security key then signs or registers over the
 * SHA-256 of a ClientDataJSON built locally, and the finish post carries those same bytes back.
 * Apart from revoke and the gate_expired case, a failed post goes through fail, which throws
 * GateException. FIDO errors are rewrapped as GateException too.
 */
package com.nordavex.rdpfido.gate

import com.nordavex.rdpfido.core.Base64Url
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.Assertion
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import com.nordavex.rdpfido.fido.Registration
import com.nordavex.rdpfido.fido.WebAuthn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * GateApi — the operations the gate speaks, translating between its JSON
 * fields and FIDO objects.
 */
object GateApi {

    // -- errors -----------------------------------------------------------

    /** Raise a [GateException] from a failed call, preferring the most specific message. */
    private fun fail(call: GateCallResult, fallback: String): Nothing {
        // Checks run in a fixed priority: a pin mismatch beats everything, then a transport
        // failure (its own text, or the fallback when that text is empty), then the gate's
        // errorMessage, then its errorCode. For example, a reply with errorCode set but an empty
        // errorMessage yields the code as the message.
        val message = when {
            call.pinMismatch ->
                "the gate's certificate does not match the pinned one"
            !call.transportOk ->
                call.transportError.ifEmpty { fallback }
            call.errorMessage.isNotEmpty() -> call.errorMessage
            call.errorCode.isNotEmpty() -> call.errorCode
            else -> fallback
        }
        // transportFailed is set only for a transport failure that is not a pin mismatch, so
        // callers can tell the two apart. The Nothing return type lets callers treat the post as
        // ok after their if.
        throw GateException(
            message,
            errorCode = call.errorCode,
            pinMismatch = call.pinMismatch,
            observedThumbprint = call.observedThumbprint,
            transportFailed = !call.transportOk && !call.pinMismatch,
        )
    }

    // -- hello ------------------------------------------------------------

    fun hello(endpoint: GateEndpoint): GateInfo {
        // Sends an empty body; like every operation here, it builds its own client for the
        // endpoint.
        val post = GateClient(endpoint).post(GatePaths.HELLO, JSONObject())
        if (!post.ok) {
            fail(post, "the gate did not answer")
        }
        // Past the ok check the reply is taken as present; the !! throws if it is not.
        val r = post.reply!!
        return GateInfo().apply {
            machine = r.optString("machine")
            clientIp = r.optString("clientIp")
            gateVersion = r.optString("gateVersion")
            platform = r.optString("platform")
            rdpServer = r.optString("rdpServer")
            rdpPort = r.optInt("rdpPort", 3389)
            grantSeconds = r.optInt("grantSeconds", 0)
            enrolledKeys = r.optInt("enrolledKeys", 0)
            enrollmentOpen = r.optBoolean("enrollmentOpen", false)
            requireUserVerification = r.optBoolean("requireUserVerification", false)
            // Missing fields default to armed, and the exposure state then
            // counts as unknown.
            protectionArmed = r.optBoolean("protectionArmed", true)
            // has() is checked separately because optBoolean alone cannot tell an absent key from
            // an explicit false.
            exposureKnown = r.has("exposed")
            exposed = r.optBoolean("exposed", false)
            exposureReason = r.optString("exposureReason")
            streamAvailable = r.optBoolean("stream", false)
            streamPort = r.optInt("streamPort", 0)
            supportExpired = r.optBoolean("supportExpired", false)
            supportDaysLeft = r.optInt("supportDaysLeft", 0)
            // The thumbprint comes from the connection result, not from the JSON reply.
            thumbprint = post.observedThumbprint
        }
    }

    // -- authorise --------------------------------------------------------

    /**
     * Run the full authorisation: begin, sign, finish.
     *
     * Blocks for the whole flow, including the time the user spends touching
     * their security key. Call it from a worker thread, never the main thread.
     */
    fun authorize(
        endpoint: GateEndpoint,
        key: Authenticator,
        wantStreamToken: Boolean,
    ): AuthResult {
        val client = GateClient(endpoint)
        // This timestamp and tKey, tFinish and tDone split the flow into three timed phases,
        // subtracted near the end.
        val tBegin = System.currentTimeMillis()

        val begin = client.post(GatePaths.AUTH_BEGIN, JSONObject())
        if (!begin.ok) {
            fail(begin, "the gate did not answer")
        }
        val tKey = System.currentTimeMillis()

        // An absent or empty challenge is rejected before the key is ever asked to sign.
        val challenge = begin.bytesField("challenge")
        if (challenge == null || challenge.isEmpty()) {
            throw GateException("the gate sent no usable challenge")
        }
        // A blank rpId or origin falls back to the RP_ID and ORIGIN constants; the timeout
        // defaults to 120000 ms when the gate gives none.
        val rpId = begin.stringField("rpId").ifEmpty { RP_ID }
        val origin = begin.stringField("origin").ifEmpty { ORIGIN }
        val requireUv = begin.boolField("requireUserVerification", false)
        val timeoutMs = begin.intField("timeoutMs", 120_000).toInt()

        val br = begin.reply!!
        // idList drops entries that fail to decode, so a list holding only bad IDs also ends up
        // empty and raises NO_CREDENTIALS without touching the key.
        val allow = idList(br.optJSONArray("allowCredentials"))
        if (allow.isEmpty()) {
            throw GateException(
                "no FIDO key is enrolled on the target machine",
                errorCode = GateErrors.NO_CREDENTIALS,
            )
        }

        // The ClientDataJSON is built here: its SHA-256 is what the key signs,
        // and the same bytes go to the gate.
        val clientDataJson = WebAuthn.buildClientDataJson("webauthn.get", challenge, origin)

        val assertion: Assertion
        try {
            // Blocks until the user touches the key or the timeout passes; only FidoException is
            // translated, and other exceptions propagate unchanged.
            assertion = key.getAssertion(
                GetAssertionRequest(
                    rpId = rpId,
                    clientDataHash = Crypto.sha256(clientDataJson),
                    allowCredentialIds = allow,
                    requireUserVerification = requireUv,
                    timeoutMs = timeoutMs,
                )
            )
        } catch (e: FidoException) {
            // The message falls back to the status name when the exception has none, and the
            // cancelled flag lets callers treat a user cancel apart from a failure.
            throw GateException(
                e.message ?: e.status.name,
                cancelled = e.status == FidoStatus.Cancelled,
                status = e.status,
            )
        }
        val tFinish = System.currentTimeMillis()

        // All binary fields are base64url. clientDataJSON is the exact byte array whose hash was
        // signed, so it must not be rebuilt here.
        val finishBody = JSONObject()
            .put("credentialId", Base64Url.encode(assertion.credentialId))
            .put("authenticatorData", Base64Url.encode(assertion.authenticatorData))
            .put("clientDataJSON", Base64Url.encode(clientDataJson))
            .put("signature", Base64Url.encode(assertion.signature))
            .also {
                // Omit the field entirely when the key returned no userHandle.
                if (assertion.userHandle.isNotEmpty()) {
                    it.put("userHandle", Base64Url.encode(assertion.userHandle))
                }
            }
        // The flag is sent only when true; otherwise the field is absent from the body.
        if (wantStreamToken) {
            finishBody.put("wantStreamToken", true)
        }

        val done = client.post(GatePaths.AUTH_FINISH, finishBody)
        val tDone = System.currentTimeMillis()

        // An expired gate build is reported before the generic error path.
        if (!done.ok && done.errorCode == "gate_expired") {
            val expired = AuthResult()
            expired.gateExpired = true
            expired.gateVersion = done.stringField("gateVersion")
            expired.platform = done.stringField("platform")
            throw GateException(
                "the gate build is past its support year; update it on the target machine",
                errorCode = "gate_expired",
            )
        }

        if (!done.ok) {
            fail(done, "the gate rejected the confirmation")
        }

        val result = AuthResult().apply {
            // expiresAt keeps the full Long from intField, while the other numeric fields are
            // narrowed with toInt; rdpPort defaults to 3389 when missing.
            expiresAt = done.intField("expiresAt", 0)
            grantSeconds = done.intField("grantSeconds", 0).toInt()
            rdpPort = done.intField("rdpPort", 3389).toInt()
            machine = done.stringField("machine")
            clientIp = done.stringField("clientIp")
            credentialLabel = done.stringField("credentialLabel")
            gateVersion = done.stringField("gateVersion")
            streamToken = done.stringField("streamToken")
            platform = done.stringField("platform")
            rdpServer = done.stringField("rdpServer")
        }
        // Worked example: tBegin 1000, tKey 1150, tFinish 4150 and tDone 4300 give msBegin 150,
        // msKey 3000 and msFinish 150. msKey also includes challenge parsing and building the
        // ClientDataJSON.
        result.msBegin = (tKey - tBegin).toInt()
        result.msKey = (tFinish - tKey).toInt()
        result.msFinish = (tDone - tFinish).toInt()
        Log.i(
            "authorised by '${result.credentialLabel}' on ${result.machine} " +
                "(${result.platform}/${result.rdpServer}): " +
                "begin ${result.msBegin} ms, key ${result.msKey} ms, finish ${result.msFinish} ms"
        )
        return result
    }

    // -- enroll -----------------------------------------------------------

    /** Enroll a new key with the given enrollment code. */
    fun enroll(
        endpoint: GateEndpoint,
        key: Authenticator,
        code: String,
        label: String,
    ): EnrollResult {
        val client = GateClient(endpoint)

        // The enrollment code goes into both the begin and the finish bodies.
        val begin = client.post(GatePaths.ENROLL_BEGIN, JSONObject().put("code", code))
        val result = EnrollResult()
        result.thumbprint = begin.observedThumbprint
        if (!begin.ok) {
            fail(begin, "the gate did not answer")
        }

        val challenge = begin.bytesField("challenge")
        val userId = begin.bytesField("userId")
        // Both challenge and userId must be present and non-empty; if either is missing,
        // enrollment aborts before the key is used.
        if (challenge == null || challenge.isEmpty() || userId == null || userId.isEmpty()) {
            throw GateException("the gate sent bad enrollment parameters")
        }
        val rpId = begin.stringField("rpId").ifEmpty { RP_ID }
        // rpName falls back to a fixed name, while userName and userDisplayName pass through even
        // when empty.
        val rpName = begin.stringField("rpName").ifEmpty { "RDP FIDO Gate" }
        val origin = begin.stringField("origin").ifEmpty { ORIGIN }
        val userName = begin.stringField("userName")
        val userDisplayName = begin.stringField("userDisplayName")
        val requireUv = begin.boolField("requireUserVerification", false)
        val timeoutMs = begin.intField("timeoutMs", 120_000).toInt()

        val br = begin.reply!!
        // Unlike authorize, an empty exclude list is allowed and simply excludes nothing.
        val exclude = idList(br.optJSONArray("excludeCredentials"))

        // The type webauthn.create marks this as registration client data, as opposed to the
        // webauthn.get used in authorize.
        val clientDataJson = WebAuthn.buildClientDataJson("webauthn.create", challenge, origin)

        val registration: Registration
        try {
            registration = key.makeCredential(
                MakeCredentialRequest(
                    rpId = rpId,
                    rpName = rpName,
                    userId = userId,
                    userName = userName,
                    userDisplayName = userDisplayName,
                    clientDataHash = Crypto.sha256(clientDataJson),
                    requireUserVerification = requireUv,
                    excludeCredentialIds = exclude,
                    timeoutMs = timeoutMs,
                )
            )
        } catch (e: FidoException) {
            // An already-registered key gets its own message and status, without the cancelled
            // flag.
            if (e.status == FidoStatus.AlreadyRegistered) {
                result.alreadyRegistered = true
                throw GateException(
                    "this key is already registered on the gate",
                    status = e.status,
                )
            }
            throw GateException(
                e.message ?: e.status.name,
                cancelled = e.status == FidoStatus.Cancelled,
                status = e.status,
            )
        }

        // The label is sent only at finish, and the code is repeated alongside the registration
        // data.
        val finishBody = JSONObject()
            .put("code", code)
            .put("credentialId", Base64Url.encode(registration.credentialId))
            .put("attestationObject", Base64Url.encode(registration.attestationObject))
            .put("clientDataJSON", Base64Url.encode(clientDataJson))
            .put("label", label)

        val finish = client.post(GatePaths.ENROLL_FINISH, finishBody)
        if (!finish.ok) {
            fail(finish, "the gate rejected the registration")
        }

        result.credentialId = finish.stringField("credentialId")
        result.machine = finish.stringField("machine")
        result.rdpPort = finish.intField("rdpPort", 3389).toInt()
        result.enrolledKeys = finish.intField("enrolledKeys", 0).toInt()
        // The thumbprint from the finish connection replaces the one from begin only when it is
        // non-empty, so a blank one keeps the earlier value.
        if (finish.observedThumbprint.isNotEmpty()) {
            result.thumbprint = finish.observedThumbprint
        }
        Log.i("enrolled key '$label' on ${result.machine}; gate thumbprint ${result.thumbprint}")
        return result
    }

    // -- revoke -----------------------------------------------------------

    /**
     * Ask the gate to drop our grant. Best effort: the grant expires on its own
     * anyway, so failures are only logged.
     */
    fun revoke(endpoint: GateEndpoint) {
        // Any Exception is caught here, including a GateException from the client, so revoke never
        // throws an Exception to its caller.
        try {
            val post = GateClient(endpoint).post(GatePaths.REVOKE, JSONObject())
            if (!post.ok) {
                Log.d("revoke did not succeed (harmless; the grant expires on its own)")
            }
        } catch (e: Exception) {
            Log.d("revoke failed: ${e.message}")
        }
    }

    // -- streaming (remote desktop) ----------------------------------------

    /** Open a stream with the viewer's settings. */
    @Throws(GateException::class, JSONException::class)
    fun openStream(endpoint: GateEndpoint, request: StreamOpenRequest): StreamOpenResult {
        val body = JSONObject()
            .put("token", request.token)
            .put("viewerKey", Base64Url.encode(request.viewerPublic))
            .put("candidates", JSONArray(request.candidates))
            .put("viewerPort", request.viewerPort)
            .put("direction", request.direction)
            .put("bias", request.bias)
            .put("automatic", request.automatic)
            .put("maxFps", request.maxFps)
            .put("audio", request.audio)
            .put("microphone", request.microphone)
            .put("opus", request.opus)
            .put("encoder", request.encoder)
            .put("codec", request.codec)
            .put("color", request.color)
            .put("credentialLabel", request.credentialLabel)

        val client = GateClient(endpoint)
        val post = client.post(GatePaths.STREAM_OPEN, body)
        if (!post.ok) {
            fail(post, "the stream could not be opened")
        }

        val result = StreamOpenResult()
        result.ticket = post.bytesField("ticket") ?: ByteArray(0)
        result.hostPublic = post.bytesField("hostKey") ?: ByteArray(0)
        // Exact sizes are required: the ticket must be 32 bytes and hostKey 65 bytes. A missing
        // field becomes an empty array, so it fails this check too.
        if (result.ticket.size != 32 || result.hostPublic.size != 65) {
            throw GateException("the gate sent bad stream parameters")
        }
        // Masks the value to an unsigned 32-bit number: a connId read as -1 becomes 4294967295,
        // which the log below prints as FFFFFFFF.
        result.connId = post.intField("connId", 0) and 0xFFFFFFFFL
        result.port = post.intField("port", 0).toInt()
        result.gateVersion = post.stringField("gateVersion")
        // Host candidates, in the order the gate lists them.
        val reply = post.reply!!
        reply.optJSONArray("hostCandidates")?.let { array ->
            for (i in 0 until array.length()) {
                // Empty entries are skipped; the rest keep the gate's order.
                val candidate = array.optString(i, "")
                if (candidate.isNotEmpty()) result.hostCandidates.add(candidate)
            }
        }
        // Relay parameters, at most eight.
        reply.optJSONArray("relays")?.let { array ->
            for (i in 0 until minOf(array.length(), 8)) {
                val o = array.optJSONObject(i) ?: continue
                val address = o.optString("address")
                val rtoken = o.optString("token")
                // A relay needs a non-empty address and a token of exactly 32 characters; its name
                // may be empty.
                if (address.isNotEmpty() && rtoken.length == 32) {
                    result.relays.add(RelayParam(address, rtoken, o.optString("name")))
                }
            }
        }
        Log.i(
            "stream/open: conn ${String.format("%08X", result.connId)}, " +
                "host port ${result.port}, ${result.hostCandidates.size} host candidate(s), " +
                "${result.relays.size} relay(s)"
        )
        return result
    }

    // -- helpers ----------------------------------------------------------

    /** Decode the base64url allow/exclude lists, dropping anything that decodes to nothing. */
    private fun idList(array: JSONArray?): MutableList<ByteArray> {
        // A null array yields an empty list. Entries that decode to null or zero bytes are
        // dropped, so the result holds only non-empty IDs, in input order.
        val out = ArrayList<ByteArray>()
        array?.let {
            for (i in 0 until it.length()) {
                val bytes = Base64Url.decode(it.optString(i, ""))
                if (bytes != null && bytes.isNotEmpty()) {
                    out.add(bytes)
                }
            }
        }
        return out
    }
}
