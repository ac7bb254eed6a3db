package com.nordavex.rdpfido.ui

import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.core.secureClear
import com.nordavex.rdpfido.fido.Authenticator
import com.nordavex.rdpfido.fido.FidoException
import com.nordavex.rdpfido.fido.FidoPrompt
import com.nordavex.rdpfido.fido.FidoStatus
import com.nordavex.rdpfido.fido.GetAssertionRequest
import com.nordavex.rdpfido.fido.KeyDiscovery
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.fido.KeystoreAuthenticator
import com.nordavex.rdpfido.fido.MakeCredentialRequest
import com.nordavex.rdpfido.fido.PinPrompt
import com.nordavex.rdpfido.gate.GateApi
import com.nordavex.rdpfido.gate.GateEndpoint
import com.nordavex.rdpfido.gate.GateException
import com.nordavex.rdpfido.gate.GateInfo
import com.nordavex.rdpfido.lock.AppLock
import com.nordavex.rdpfido.lock.KeyAssertion
import com.nordavex.rdpfido.lock.KeyRegistration
import com.nordavex.rdpfido.lock.PasswordCheck
import com.nordavex.rdpfido.rdp.RdpHandoff
import com.nordavex.rdpfido.sessions.Protocol
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.viewer.StreamActivity
import com.nordavex.rdpfido.viewer.StreamLauncher
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The FIDO and network flows behind the UI — enroll, connect, check the gate, the entry
 * lock — plus the prompts the authenticators ask mid-ceremony. Each flow runs off the UI
 * thread while this class owns the busy state.
 */
class Flows(private val activity: MainActivity) {
    /** What the window is showing right now: non-null title ⇒ a ceremony is running. */
    var busyTitle: String? by mutableStateOf(null)
    var busyStatus: String by mutableStateOf("")

    /** May the busy window be dismissed before the flow ends? */
    var busyCancellable: Boolean by mutableStateOf(true)
    var message: String? by mutableStateOf(null)

    /** The PIN dialog waiting on the UI; answered through the latch. */
    var pinRequest: PinRequest? by mutableStateOf(null)
    var certRequest: CertRequest? by mutableStateOf(null)

    private var currentKey: Authenticator? = null
    private var running = false

    /** The thread running the current flow. */
    private var worker: Thread? = null
    private val cancelled = AtomicBoolean(false)

    /** The gate's answer to "Check the gate", with the session it was asked for. */
    var gateInfo: Pair<Session, GateInfo>? by mutableStateOf(null)

    /** Counts the intents whose session [IntentActions] stored; the session list reloads on each. */
    var intentsStored: Int by mutableStateOf(0)

    /** A flow's result, delivered on the UI thread once the flow has finished (see [run]). */
    @Volatile
    private var afterwards: (() -> Unit)? = null

    private val prompt = FidoPrompt { status ->
        activity.runOnUiThread { busyStatus = status }
    }

    private val pinPrompt = PinPrompt { remaining ->
        val request = PinRequest(remaining, CountDownLatch(1))
        activity.runOnUiThread { pinRequest = request }
        // Polls every 200 ms instead of waiting forever, so a cancel reaches the worker thread
        // within about 200 ms even if the dialog is never answered.
        while (!request.latch.await(200, TimeUnit.MILLISECONDS)) {
            if (cancelled.get()) {
                activity.runOnUiThread { pinRequest = null }
                // A null answer means no PIN was given; the dialog is withdrawn first so it does
                // not outlive the flow.
                return@PinPrompt null
            }
        }
        activity.runOnUiThread { pinRequest = null }
        request.answer
    }

    /** Can this phone's own key do the job? */
    val phoneKeyAvailable: Boolean
        get() = KeystoreAuthenticator.available(activity)

    val nfcAvailable: Boolean get() = KeyDiscovery.nfcAvailable(activity)
    val usbAvailable: Boolean get() = KeyDiscovery.usbHostAvailable(activity)

    /**
     * Abandon the wait. The worker thread is not killed, but its answer is no longer
     * wanted, and the busy window closes at once.
     */
    fun cancel() {
        // The flag is set first, so the PIN and certificate waits and key discovery see it; the
        // key is then asked to stop any blocking exchange.
        cancelled.set(true)
        currentKey?.cancel()
        activity.runOnUiThread {
            busyTitle = null
            pinRequest = null
        }
    }

    private fun openKey(
        kind: KeyKind,
        phoneTitle: String? = null,
        phoneSubtitle: String? = null,
    ): Authenticator {
        val key: Authenticator = when (kind) {
            KeyKind.Phone -> {
                if (!phoneKeyAvailable) {
                    throw FidoException(
                        FidoStatus.Unavailable,
                        activity.getString(R.string.platform_key_missing),
                    )
                }
                KeystoreAuthenticator(activity, { activity }, prompt, phoneTitle, phoneSubtitle)
            }
            KeyKind.Nfc -> KeyDiscovery.awaitNfcKey(activity, prompt, pinPrompt) { cancelled.get() }
            KeyKind.Usb -> KeyDiscovery.openUsbKey(activity, prompt, pinPrompt) { cancelled.get() }
        }
        currentKey = key
        return key
    }

    /**
     * Runs one flow's ceremony on a background thread, showing the busy window.
     *
     * When the body is done, the worker closes the key it opened, and only then does the
     * result ([afterwards]) reach the UI and the busy window close.
     */
    private fun run(title: String, cancellable: Boolean = true, body: () -> Unit) {
        // A second request while a flow is running is dropped, not queued; the caller gets no
        // result and onDone is never called.
        if (running) return
        running = true
        // Cleared before the new body runs, so a result left by an earlier flow cannot be
        // delivered with this one.
        afterwards = null
        cancelled.set(false)
        busyTitle = title
        busyStatus = ""
        busyCancellable = cancellable

        // Runs on the worker thread: the key is closed before the UI is told the flow ended, so a
        // new flow can never open a key while the old one is still held. The result is taken and
        // cleared here, so it is delivered at most once.
        val finish: () -> Unit = {
            try { currentKey?.close() } catch (_: Exception) {}
            currentKey = null
            val done = afterwards
            afterwards = null
            activity.runOnUiThread {
                // Cleared on the UI thread, the same thread that checks it at the start of run, so
                // a second flow cannot start until this one has fully finished.
                running = false
                busyTitle = null
                done?.invoke()
            }
        }
        val thread = Thread {
            try {
                body()
            } catch (e: GateException) {
                Log.w("$title failed: ${e.message}")
                // A cancelled gate exception is the viewer's own choice and shows no message;
                // every other failure is both logged and shown.
                if (!e.cancelled) {
                    show(e.message ?: "failed")
                }
            } catch (e: FidoException) {
                Log.w("$title failed: ${e.message}")
                // A cancelled ceremony is not reported as an error.
                if (e.status != FidoStatus.Cancelled) {
                    show(e.message ?: e.status.name)
                }
            } catch (e: Exception) {
                Log.e("$title failed", e)
                show("${e.javaClass.simpleName}: ${e.message}")
            } finally {
                finish()
            }
        }
        thread.start()
        worker = thread
    }

    private fun show(text: String) {
        activity.runOnUiThread { message = text }
    }

    private fun askCertificate(text: String, thumbprint: String): Boolean {
        val request = CertRequest(text, thumbprint, CountDownLatch(1))
        activity.runOnUiThread { certRequest = request }
        // Same 200 ms poll as the PIN prompt; a cancel counts as refusing the certificate.
        while (!request.latch.await(200, TimeUnit.MILLISECONDS)) {
            if (cancelled.get()) {
                activity.runOnUiThread { certRequest = null }
                return false
            }
        }
        activity.runOnUiThread { certRequest = null }
        return request.accepted
    }

    /**
     * Reads the gate's certificate thumbprint and compares it with the pinned one. A new
     * or changed thumbprint is pinned only if the viewer accepts it; any other
     * [GateException] aborts the ceremony.
     */
    private fun ensureThumbprint(session: Session): Session {
        val endpoint = GateEndpoint(session.effectiveGateHost, session.gatePort, session.gateThumbprint)
        return try {
            val info = GateApi.hello(endpoint)
            // Only an empty pin with a non-empty presented thumbprint counts as first use; a
            // pinned session whose thumbprint matches falls through unchanged.
            if (session.gateThumbprint.isEmpty() && info.thumbprint.isNotEmpty()) {
                // First use: the viewer is asked whether to trust what the gate presented,
                // and only a yes pins it.
                if (!askCertificate(activity.getString(R.string.thumbprint_new), info.thumbprint)) {
                    throw GateException("cancelled", cancelled = true)
                }
                RdpFidoApp.instance.sessions.setThumbprint(session.id, info.thumbprint)
                session.copy(gateThumbprint = info.thumbprint)
            } else {
                session
            }
        } catch (e: GateException) {
            // Only a pin mismatch is offered to the viewer; any other gate failure propagates and
            // ends the flow.
            if (!e.pinMismatch) throw e
            if (!askCertificate(
                    activity.getString(R.string.thumbprint_mismatch),
                    e.observedThumbprint,
                )
            ) {
                throw GateException("cancelled", cancelled = true)
            }
            // The new thumbprint replaces the old one only after an explicit yes.
            RdpFidoApp.instance.sessions.setThumbprint(session.id, e.observedThumbprint)
            session.copy(gateThumbprint = e.observedThumbprint)
        }
    }

    fun checkGate(session: Session) {
        run(activity.getString(R.string.check_gate)) {
            val current = ensureThumbprint(session)
            // A second hello, now with the thumbprint that ensureThumbprint may have just pinned,
            // so the shown info comes from a checked connection.
            val info = GateApi.hello(
                GateEndpoint(current.effectiveGateHost, current.gatePort, current.gateThumbprint),
            )
            activity.runOnUiThread { gateInfo = current to info }
        }
    }

    /** Registers a key of the chosen kind with the gate. */
    fun enroll(session: Session, kind: KeyKind, code: String, keyLabel: String, onDone: () -> Unit) {
        run(activity.getString(R.string.enroll_title)) {
            val current = ensureThumbprint(session)
            val key = openKey(kind)
            activity.runOnUiThread { busyStatus = activity.getString(R.string.connecting) }
            val result = GateApi.enroll(
                GateEndpoint(current.effectiveGateHost, current.gatePort, current.gateThumbprint),
                key, code, keyLabel,
            )
            // The thumbprint from the enroll result is saved only when the gate returned one; an
            // empty value leaves the pinned one as it was.
            if (result.thumbprint.isNotEmpty()) {
                RdpFidoApp.instance.sessions.setThumbprint(current.id, result.thumbprint)
            }
            RdpFidoApp.instance.sessions.get(current.id)?.let {
                it.lastKeyKind = kind.name.lowercase()
                RdpFidoApp.instance.sessions.update(it, false, null)
            }
            show(activity.getString(R.string.enrolled, result.machine, result.enrolledKeys))
            activity.runOnUiThread(onDone)
        }
    }

    /**
     * One tap from the list to a grant: either plays the desktop into a window of its
     * own or authorizes the handoff to the RDP client.
     */
    fun connect(session: Session, kind: KeyKind) {
        run(activity.getString(R.string.connecting)) {
            val current = ensureThumbprint(session)
            val key = openKey(kind)
            val repo = RdpFidoApp.instance.sessions
            if (current.protocol == Protocol.Stream) {
                // The viewer asks for this display's refresh rate (in millihertz), at least 30 Hz.
                @Suppress("DEPRECATION")
                val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else activity.windowManager.defaultDisplay
                // For example, a 90 Hz display gives 90000; a missing display counts as 60 Hz, and
                // anything below 30 Hz is raised to 30000.
                val fpsMilli = ((display?.refreshRate ?: 60f) * 1000L).toLong().coerceAtLeast(30_000)

                val metrics = activity.resources.displayMetrics
                // Long and short sides are passed rather than width and height, so the request
                // does not depend on how the phone is held.
                val long = maxOf(metrics.widthPixels, metrics.heightPixels)
                val short = minOf(metrics.widthPixels, metrics.heightPixels)

                val launch = StreamLauncher.prepare(current, key, long, short, fpsMilli) { status ->
                    activity.runOnUiThread { busyStatus = status }
                }
                // A cancel while the gate was still answering discards the grant: nothing is launched.
                if (cancelled.get()) throw GateException("cancelled", cancelled = true)
                repo.markConnected(current.id, kind.name.lowercase(), launch.auth.platform, launch.auth.rdpServer)
                // The prepared launch is handed over before the activity starts, so the stream
                // activity finds it waiting when it opens.
                StreamLauncher.pending = launch
                activity.startActivity(
                    Intent(activity, StreamActivity::class.java),
                )
            } else {
            val result = RdpHandoff.authorize(current, key) { status ->
                activity.runOnUiThread { busyStatus = status }
            }
                if (cancelled.get()) throw GateException("cancelled", cancelled = true)
                repo.markConnected(current.id, kind.name.lowercase(), result.platform, result.rdpServer)

                // The saved password is revealed here, on demand, for the client being launched.
                val secret = repo.revealPassword(current.id)
                activity.runOnUiThread {
                    // A non-null result from launch is shown as the message; otherwise the hint
                    // with the grant's lifetime in seconds is shown.
                    message = RdpHandoff.launch(activity, current, result, secret)
                        ?: activity.getString(R.string.rdp_handoff_hint, result.grantSeconds)
                }
            }
        }
    }

    // --- The entry lock -----------------------------------------------------

    private val appLock: AppLock get() = RdpFidoApp.instance.lock

    private fun text(id: Int): String = activity.getString(id)

    /** Checks the password behind the lock, logging how long the check took. */
    fun checkLockPassword(password: String, onDone: (PasswordCheck) -> Unit) {
        // Not cancellable, because the password check is not interrupted by cancel and its result
        // must still be delivered.
        run(text(R.string.dlg_lock_unlock), cancellable = false) {
            activity.runOnUiThread { busyStatus = text(R.string.lock_checking) }
            val before = System.currentTimeMillis()
            val check = appLock.checkPassword(password)
            val spent = System.currentTimeMillis() - before
            Log.i("entry lock: password ${check.result.name.lowercase()}, ${spent} ms")
            // The result is delivered through afterwards, so onDone runs on the UI thread only
            // after the busy window has closed.
            afterwards = { onDone(check) }
        }
    }

    /**
     * Confirms the lock with the bound key. A key that is not the bound one reads the same
     * as a refused answer: not confirmed.
     */
    fun askLockKey(kind: KeyKind, onDone: (Boolean) -> Unit) {
        run(text(R.string.dlg_lock_unlock)) {
            // A null prepared state means the lock cannot be checked at all, and this is reported
            // as a failure instead of as not confirmed.
            val prepared = appLock.beginUnlock()
                ?: throw FidoException(FidoStatus.Failed, text(R.string.lock_state_damaged))
            var confirmed = false
            try {
                val key = openKey(kind, text(R.string.dlg_lock_unlock), text(R.string.lock_confirm_you))
                // The assertion is limited to the one bound credential and requires user
                // verification, so any other key on the authenticator cannot answer.
                val assertion = key.getAssertion(
                    GetAssertionRequest(
                        rpId = AppLock.RP_ID,
                        clientDataHash = Crypto.sha256(prepared.clientDataJson),
                        allowCredentialIds = listOf(prepared.credentialId),
                        requireUserVerification = true,
                    ),
                )
                val detail = StringBuilder()
                confirmed = appLock.finishUnlock(
                    prepared,
                    KeyAssertion(
                        credentialId = assertion.credentialId,
                        authenticatorData = assertion.authenticatorData,
                        signature = assertion.signature,
                        clientDataJson = prepared.clientDataJson,
                    ),
                    detail,
                )
                // The refusal reason goes to the log only; the caller just sees not confirmed.
                if (!confirmed) Log.w("entry lock: the key's answer was refused: $detail")
            } catch (e: FidoException) {
                // A key that is not the bound one is simply not confirmed.
                if (e.status == FidoStatus.NoMatchingKey) {
                    Log.w("entry lock: this is not the bound key")
                } else {
                    // Other FIDO failures end the flow and onDone is never called; a cancel
                    // therefore gives no answer at all.
                    throw e
                }
            }
            if (confirmed) Log.i("entry lock: confirmed with the key ($kind)")
            afterwards = { onDone(confirmed) }
        }
    }

    /** Binds one key to the lock, with [masterKey] if one is given. */
    fun bindLockKey(kind: KeyKind, masterKey: ByteArray?, onDone: (Boolean) -> Unit) {
        run(text(R.string.dlg_lock_key)) {
            // An empty exclude list lets a key that already holds a lock credential register
            // another one.
            val prepared = appLock.beginBind()
            val registration = openKey(
                kind, text(R.string.dlg_lock_key), text(R.string.lock_confirm_you),
            ).makeCredential(
                MakeCredentialRequest(
                    rpId = AppLock.RP_ID,
                    rpName = "RDP FIDO",
                    userId = prepared.userId,
                    userName = Build.MODEL ?: "phone",
                    userDisplayName = "RDP FIDO",
                    clientDataHash = Crypto.sha256(prepared.clientDataJson),
                    requireUserVerification = true,
                    excludeCredentialIds = emptyList(),
                ),
            )
            val label = text(
                when (kind) {
                    KeyKind.Phone -> R.string.lock_key_kind_phone
                    KeyKind.Nfc -> R.string.lock_key_kind_nfc
                    KeyKind.Usb -> R.string.lock_key_kind_usb
                },
            )
            val detail = StringBuilder()
            val bound = appLock.finishBind(
                prepared,
                KeyRegistration(
                    credentialId = registration.credentialId,
                    attestationObject = registration.attestationObject,
                    clientDataJson = prepared.clientDataJson,
                ),
                label,
                kind.name.lowercase(),
                masterKey,
                detail,
            )
            // The master key is cleared whether or not the bind took.
            if (masterKey != null) secureClear(masterKey)
            if (bound) Log.i("entry lock: a key is bound ($kind)") else Log.w("entry key was not bound: $detail")
            afterwards = { onDone(bound) }
        }
    }

    /** Sets, or changes, the lock's password — with [masterKey], once a key is bound. */
    fun setLockPassword(password: String, masterKey: ByteArray?, onDone: (Boolean) -> Unit) {
        run(text(R.string.dlg_lock_password), cancellable = false) {
            activity.runOnUiThread { busyStatus = text(R.string.lock_saving) }
            val detail = StringBuilder()
            val derived = appLock.setPassword(password, masterKey, detail)
            if (derived != null) Log.i("entry lock: a password is set") else Log.w("entry password was not set: $detail")
            // The derived value is cleared as soon as its presence is known; the caller only
            // receives success or failure.
            if (derived != null) secureClear(derived)
            // Both buffers are cleared after setPassword returns, so the caller's master key array
            // is zeroed once this flow has used it.
            if (masterKey != null) secureClear(masterKey)
            afterwards = { onDone(derived != null) }
        }
    }

    /** Takes the lock off, using [masterKey]. */
    fun removeLock(masterKey: ByteArray?, onDone: (Boolean) -> Unit) {
        run(text(R.string.lock_group), cancellable = false) {
            val detail = StringBuilder()
            val removed = appLock.remove(masterKey, detail)
            // The master key is cleared before the result is logged and reported, whatever the
            // outcome.
            if (masterKey != null) secureClear(masterKey)
            if (removed) Log.i("entry lock: taken off") else Log.w("entry lock was not taken off: $detail")
            afterwards = { onDone(removed) }
        }
    }

    /** Resets the lock and deletes every saved password. */
    fun resetLock(onDone: (Boolean) -> Unit) {
        run(text(R.string.lock_reset_title), cancellable = false) {
            val detail = StringBuilder()
            // Not cancellable: a reset that has started must run to the end and report whether the
            // wipe took.
            val wiped = appLock.resetAndWipe(detail)
            if (wiped) Log.i("entry lock: reset, the saved passwords are deleted")
            else Log.w("entry lock reset failed: $detail")
            afterwards = { onDone(wiped) }
        }
    }
}
