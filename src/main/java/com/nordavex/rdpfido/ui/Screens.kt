package com.nordavex.rdpfido.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.core.secureClear
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.lock.AppLock
import com.nordavex.rdpfido.lock.LockMethod
import com.nordavex.rdpfido.lock.PasswordCheck
import com.nordavex.rdpfido.lock.PasswordResult
import com.nordavex.rdpfido.sessions.Protocol
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.sessions.parseTarget
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/** The entry lock's master key, held while the lock settings screen needs it. */
class MasterKey(val bytes: ByteArray)

/** Clears the held master key's bytes and drops it. */
fun forgetKey(state: MutableState<MasterKey?>) {
    /**
     * The bytes are wiped before the reference is dropped, so the key does not stay readable in
     * memory after it is forgotten.
     */
    state.value?.bytes?.let { secureClear(it) }
    /**
     * Setting null also tells the lock screen that no key is held, so heldKey() gives null from
     * here on.
     */
    state.value = null
}

/** A tap on a session card: opens the key choice for connecting to [session]. */
class SessionConnectAction(
    private val session: Session,
    private val connectFor: MutableState<Session?>,
) : () -> Unit {
    override fun invoke() {
        // Setting this state is what opens ConnectDialog for the session; closing the dialog sets
        // it back to null.
        connectFor.value = session
    }
}

/** The text for a refused password: the wait the lock enforces, or plainly wrong. */
internal fun refusalText(context: Context, check: PasswordCheck): String =
    if (check.waitSeconds > 0) context.getString(R.string.lock_wait_fmt, check.waitSeconds)
    else context.getString(R.string.lock_wrong_password)

/** The bound key's kind as LockInfo names it ("phone", "nfc", "usb"). */
internal fun lockKeyKind(name: String): KeyKind =
    KeyKind.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: KeyKind.Phone

/** The kinds of key this phone can use now. */
private fun Flows.keyKinds(): List<KeyKind> = KeyKind.entries.filter {
    // Every KeyKind must have a branch here; without a branch the kind would never be offered.
    when (it) {
        KeyKind.Phone -> phoneKeyAvailable
        KeyKind.Nfc -> nfcAvailable
        KeyKind.Usb -> usbAvailable
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionListScreen(
    sessions: List<Session>,
    flows: Flows,
    onNew: () -> Unit,
    onEdit: (Session) -> Unit,
    onShowLog: () -> Unit,
    onShowLock: () -> Unit,
    onRefresh: () -> Unit,
) {
    val connectFor = remember { mutableStateOf<Session?>(null) }
    // A finished flow may have recorded a connection, an intent may have stored a session: the list takes it in.
    LaunchedEffect(flows.busyTitle, flows.intentsStored) { if (flows.busyTitle == null) onRefresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ScreenSlots.sessionsTitle,
                actions = {
                    IconButton(onShowLock, content = ScreenSlots.lockIcon)
                    IconButton(onShowLog, content = ScreenSlots.logIcon)
                },
            )
        },
        floatingActionButton = { FloatingActionButton(onNew, content = ScreenSlots.addIcon) },
    ) { pad ->
        if (sessions.isEmpty()) {
            Text(stringResource(R.string.sessions_empty), Modifier.padding(pad).padding(16.dp))
        } else {
            LazyColumn(Modifier.padding(pad).padding(horizontal = 12.dp)) {
                items(sessions.size) { i -> SessionListItem(this, i, sessions, connectFor, onEdit) }
            }
        }
    }
    // The dialog is placed after the Scaffold so it draws above the list.
    connectFor.value?.let { ConnectDialog(it, flows) { connectFor.value = null } }
}

@Composable
fun SessionCardContent(onEdit: (Session) -> Unit, session: Session) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(session.displayName, style = MaterialTheme.typography.titleMedium)
            Text(session.host)
            // A zero time stands for a session that has never connected.
            Text(
                if (session.lastConnectedAt == 0L) stringResource(R.string.never_connected)
                else stringResource(
                    R.string.last_connected,
                    DateFormat.getDateTimeInstance().format(Date(session.lastConnectedAt)),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton({ onEdit(session) }, content = ScreenSlots.editIcon)
    }
}

/** The key choice before connecting; the last key kind used is offered first. */
@Composable
private fun ConnectDialog(session: Session, flows: Flows, onClose: () -> Unit) {
    // Availability is read once while the dialog is open; a key plugged in later is not offered
    // until the dialog opens again.
    val kinds = remember { flows.keyKinds() }
    var kind by remember {
        // lastKeyKind is stored lowercase, so the kind's name is lowercased before comparing. If
        // the last kind is not available, the first available kind is used. With none available,
        // kind is null and Connect stays disabled.
        mutableStateOf(kinds.firstOrNull { it.name.lowercase() == session.lastKeyKind } ?: kinds.firstOrNull())
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                { kind?.let { flows.connect(session, it) }; onClose() },
                enabled = kind != null,
                content = ScreenSlots.connectLabel,
            )
        },
        dismissButton = { TextButton(onClose, content = ScreenSlots.connectCancelLabel) },
        title = { Text(session.displayName) },
        text = { KindChoice(kinds, kind) { kind = it } },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionEditScreen(editing: Session?, flows: Flows, onDone: () -> Unit) {
    val sessions = RdpFidoApp.instance.sessions
    var e by remember { mutableStateOf(editing ?: Session()) }
    var target by remember {
        mutableStateOf(
            editing?.let {
                // An IPv6 host is put in brackets so its colons are not read as a port. For
                // example, "fe80::1" with port 3390 shows as "[fe80::1]:3390".
                val host = if (':' in it.host) "[${it.host}]" else it.host
                // The default RDP port 3389 is left out of the text.
                if (it.rdpPort == 3389) host else "$host:${it.rdpPort}"
            } ?: "",
        )
    }
    var hostError by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var gatePort by remember { mutableStateOf(e.gatePort.toString()) }
    var maxFps by remember { mutableStateOf(e.streamMaxFps.toString()) }
    var askDelete by remember { mutableStateOf(false) }
    var enrolling by remember { mutableStateOf(false) }
    // A flow started here may pin the gate's thumbprint or note the key kind: take those in.
    LaunchedEffect(flows.busyTitle) {
        if (flows.busyTitle == null) {
            // Only these two fields are copied from the stored session, so edits not yet saved on
            // this screen are kept.
            sessions.get(e.id)?.let { e = e.copy(gateThumbprint = it.gateThumbprint, lastKeyKind = it.lastKeyKind) }
        }
    }

    // Stores the fields (an empty password keeps the saved one); null, and nothing stored, when
    // the host is empty or a port is not a number.
    fun store(): Session? {
        // A target that fails to parse and one with an empty host are both refused.
        val t = parseTarget(target)?.takeIf { it.first.isNotEmpty() }
        val gp = gatePort.toIntOrNull()
        // The host error is set before the port is checked, so a bad port alone does not mark the
        // host field.
        hostError = t == null
        if (t == null || gp == null) return null
        // An empty or non-numeric frame rate is stored as 0.
        val s = e.copy(host = t.first, rdpPort = t.second, gatePort = gp, streamMaxFps = maxFps.toIntOrNull() ?: 0)
        // An empty field means "keep the saved password", so null is passed and update is told not
        // to change it.
        val pw = password.ifEmpty { null }
        // An empty id marks a session not stored yet; add gives back its new id. An existing
        // session is updated in place under its id.
        val id = if (s.id.isEmpty()) sessions.add(s, pw) else s.id.also { sessions.update(s, pw != null, pw) }
        // The stored copy is read back into e, so later saves use its id and never add a second
        // copy.
        return sessions.get(id)?.also { e = it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (editing == null) R.string.add_session else R.string.edit_session)) },
                navigationIcon = { IconButton(onDone, content = ScreenSlots.editBackIcon) },
                actions = {
                    if (e.id.isNotEmpty()) TextButton({ askDelete = true }, content = ScreenSlots.deleteLabel)
                    TextButton({ if (store() != null) onDone() }, content = ScreenSlots.saveLabel)
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Field(e.label, { e = e.copy(label = it) }, ScreenSlots.labelField)
            Field(target, { target = it; hostError = false }, ScreenSlots.hostField, isError = hostError)
            Field(e.username, { e = e.copy(username = it) }, ScreenSlots.usernameField)
            PasswordField(
                password, R.string.password,
                hint = if (e.hasPassword) stringResource(R.string.password_keep) else null,
            ) { password = it }
            Field(e.domain, { e = e.copy(domain = it) }, ScreenSlots.domainField)
            Choice(
                stringResource(R.string.protocol),
                listOf(stringResource(R.string.protocol_rdp), stringResource(R.string.protocol_stream)),
                e.protocol.ordinal,
            ) { e = e.copy(protocol = Protocol.entries[it]) }

            Text(stringResource(R.string.gate_section), style = MaterialTheme.typography.titleMedium)
            Field(e.gateHost, { e = e.copy(gateHost = it) }, ScreenSlots.gateHostField)
            // The port error shows while typing, but the value is checked again only in store().
            Field(gatePort, { gatePort = it }, ScreenSlots.gatePortField, isError = gatePort.toIntOrNull() == null)
            Field(e.gateThumbprint, { e = e.copy(gateThumbprint = it) }, ScreenSlots.gateThumbprintField)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ enrolling = true }, content = ScreenSlots.enrollKeyLabel)
                // The session is saved first, so the gate check uses the fields as shown, and only
                // when they are valid.
                OutlinedButton({ store()?.let { flows.checkGate(it) } }, content = ScreenSlots.checkGateLabel)
            }

            if (e.protocol == Protocol.Stream) {
                Text(stringResource(R.string.stream_section), style = MaterialTheme.typography.titleMedium)
                Text("${stringResource(R.string.bias)}: ${e.streamBias}")
                // The slider gives a float in 0..100, which is rounded to the nearest whole
                // number.
                Slider(e.streamBias.toFloat(), { e = e.copy(streamBias = it.roundToInt()) }, valueRange = 0f..100f)
                Toggle(stringResource(R.string.bias_auto), e.streamAuto) { e = e.copy(streamAuto = it) }
                Toggle(stringResource(R.string.audio), e.streamAudio) { e = e.copy(streamAudio = it) }
                Toggle(stringResource(R.string.microphone), e.streamMicrophone) { e = e.copy(streamMicrophone = it) }
                Toggle(stringResource(R.string.opus), e.streamOpus) { e = e.copy(streamOpus = it) }
                Choice(
                    stringResource(R.string.direction),
                    listOf(
                        stringResource(R.string.direction_auto),
                        stringResource(R.string.direction_host),
                        stringResource(R.string.direction_viewer),
                    ),
                    e.streamDirection,
                ) { e = e.copy(streamDirection = it) }
                // Each option's name comes from a copy of the session set to that index, so the
                // chip count here must match the number of names encoderName knows. The same holds
                // for the decoder, codec and color lists below.
                Choice(stringResource(R.string.encoder), List(4) { e.copy(streamEncoder = it).encoderName() }, e.streamEncoder) {
                    e = e.copy(streamEncoder = it)
                }
                Choice(stringResource(R.string.decoder), List(3) { e.copy(streamDecoder = it).decoderName() }, e.streamDecoder) {
                    e = e.copy(streamDecoder = it)
                }
                Choice(stringResource(R.string.codec), List(4) { e.copy(streamCodec = it).codecName() }, e.streamCodec) {
                    e = e.copy(streamCodec = it)
                }
                Choice(stringResource(R.string.color), List(5) { e.copy(streamColor = it).colorName() }, e.streamColor) {
                    e = e.copy(streamColor = it)
                }
                // Only digits are kept, so the value is either empty or a non-negative number.
                Field(maxFps, { maxFps = it.filter(Char::isDigit) }, ScreenSlots.maxFpsField)
                Toggle("Stats overlay", e.streamOverlay) { e = e.copy(streamOverlay = it) }
                Toggle(stringResource(R.string.capture_mouse), e.streamCaptureMouse) { e = e.copy(streamCaptureMouse = it) }
                Toggle(stringResource(R.string.fit_display), e.streamFitDisplay) { e = e.copy(streamFitDisplay = it) }
                Choice(
                    stringResource(R.string.touch_mode),
                    listOf(
                        stringResource(R.string.touch_touchpad),
                        stringResource(R.string.touch_direct),
                        stringResource(R.string.touch_gamepad),
                    ),
                    e.touchMode,
                ) { e = e.copy(touchMode = it) }
            }
            Field(e.notes, { e = e.copy(notes = it) }, ScreenSlots.notesField, singleLine = false)
        }
    }

    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            confirmButton = {
                TextButton({ askDelete = false; sessions.delete(e.id); onDone() }, content = ScreenSlots.deleteConfirmLabel)
            },
            dismissButton = { TextButton({ askDelete = false }, content = ScreenSlots.deleteCancelLabel) },
            title = ScreenSlots.deleteTitle,
            text = { Text(e.displayName) },
        )
    }
    if (enrolling) {
        // These remembers sit inside the if, so the fields start fresh each time the dialog opens.
        val kinds = remember { flows.keyKinds() }
        var code by remember { mutableStateOf("") }
        // The device model is the default label, and empty when the platform gives none.
        var keyLabel by remember { mutableStateOf(Build.MODEL ?: "") }
        var kind by remember { mutableStateOf(kinds.firstOrNull()) }
        AlertDialog(
            onDismissRequest = { enrolling = false },
            confirmButton = {
                TextButton(
                    {
                        // The dialog closes before saving. If store() refuses the fields, no
                        // enrolment starts and the field errors show on the screen.
                        enrolling = false
                        val k = kind
                        // Enrolment runs with the session as stored, not with e.
                        if (k != null) store()?.let { flows.enroll(it, k, code.trim(), keyLabel) {} }
                    },
                    enabled = kind != null,
                    content = ScreenSlots.enrollOkLabel,
                )
            },
            dismissButton = { TextButton({ enrolling = false }, content = ScreenSlots.enrollCancelLabel) },
            title = ScreenSlots.enrollTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.enroll_hint))
                    Field(code, { code = it }, ScreenSlots.enrollCodeField)
                    Field(keyLabel, { keyLabel = it }, ScreenSlots.enrollLabelField)
                    KindChoice(kinds, kind) { kind = it }
                }
            },
        )
    }
}

/** The dialogs a running flow shows over any screen. */
@Composable
fun FlowDialogs(flows: Flows) {
    // The empty dismiss handler keeps the busy dialog open against taps outside; only the flow
    // ending, or Cancel when allowed, removes it.
    flows.busyTitle?.let { title ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (flows.busyCancellable) TextButton(flows::cancel, content = ScreenSlots.busyCancelLabel)
            },
            title = { Text(title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(flows.busyStatus)
                }
            },
        )
    }
    flows.pinRequest?.let { request ->
        var pin by remember(request) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton({ request.answer = pin; request.latch.countDown() }, content = ScreenSlots.pinOkLabel)
            },
            // No answer means the PIN was refused.
            dismissButton = { TextButton({ request.latch.countDown() }, content = ScreenSlots.pinCancelLabel) },
            title = ScreenSlots.pinTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The attempts line shows only when the key reports a count.
                    request.attemptsLeft?.let { Text(stringResource(R.string.pin_attempts, it)) }
                    PasswordField(pin, R.string.pin_title) { pin = it }
                }
            },
        )
    }
    flows.certRequest?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton({ request.accepted = true; request.latch.countDown() }, content = ScreenSlots.trustAnywayLabel)
            },
            dismissButton = { TextButton({ request.latch.countDown() }, content = ScreenSlots.trustCancelLabel) },
            text = { Text("${request.message}\n\n${request.thumbprint}") },
        )
    }
    // Only the second part of the pair is shown here.
    flows.gateInfo?.let { (_, info) ->
        fun yesNo(b: Boolean) = if (b) "yes" else "no"
        AlertDialog(
            onDismissRequest = { flows.gateInfo = null },
            title = ScreenSlots.gateInfoTitle,
            text = {
                Text(
                    stringResource(
                        R.string.gate_info, info.machine, info.gateVersion, info.platform, info.rdpServer,
                        info.rdpPort, info.grantSeconds, info.enrolledKeys, yesNo(info.enrollmentOpen),
                        yesNo(info.requireUserVerification),
                        if (info.streamAvailable) "UDP ${info.streamPort}" else "no",
                    ),
                )
            },
            confirmButton = { TextButton({ flows.gateInfo = null }, content = ScreenSlots.gateInfoOkLabel) },
        )
    }
    flows.message?.let { text ->
        AlertDialog(
            onDismissRequest = { flows.message = null },
            confirmButton = { TextButton({ flows.message = null }, content = ScreenSlots.messageOkLabel) },
            text = { Text(text) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The log is read once; it changes on screen only through Refresh or Clear.
    var lines by remember { mutableStateOf(Log.lines()) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ScreenSlots.logTitle,
                navigationIcon = { IconButton(onBack, content = ScreenSlots.logBackIcon) },
                actions = {
                    TextButton({ lines = Log.lines() }, content = ScreenSlots.refreshLabel)
                    TextButton({
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, lines.joinToString("\n"))
                        // The chooser lets the user pick the app to share with; no title is given.
                        context.startActivity(Intent.createChooser(send, null))
                    }, content = ScreenSlots.shareLabel)
                    TextButton({ Log.clear(); lines = Log.lines() }, content = ScreenSlots.clearLabel)
                },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).padding(horizontal = 8.dp)) {
            items(lines.size) { i -> Text(lines[i], fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
        }
    }
}

/**
 * The entry lock's settings. A change to a lock in place is confirmed first (the password,
 * which gives the master key, or the bound key); the master key is forgotten after each
 * change and when the screen leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LockSettingsScreen(flows: Flows, onBack: () -> Unit) {
    val context = LocalContext.current
    val lock = RdpFidoApp.instance.lock
    var info by remember { mutableStateOf(lock.info()) }
    val masterKey = remember { mutableStateOf<MasterKey?>(null) }
    // This runs once for the screen. Per the screen's rule, the held key is forgotten when the
    // screen leaves.
    DisposableEffect(Unit) { ForgetKeyEffect(masterKey) }
    // The change the confirm step leads to, and the change whose own dialog is open.
    var confirm by remember { mutableStateOf<LockChange?>(null) }
    var change by remember { mutableStateOf<LockChange?>(null) }
    var askReset by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Flows clears the key it is given, so each call gets a copy of the held one.
    fun heldKey() = masterKey.value?.bytes?.copyOf()
    // Every change ends here: the key is forgotten, the state is re-read from the lock, and every
    // change dialog is closed. A failure shows the given message.
    fun finished(ok: Boolean, failed: Int) {
        forgetKey(masterKey)
        info = lock.info()
        change = null
        askReset = false
        error = if (ok) null else context.getString(failed)
    }
    // Remove has no dialog of its own and runs straight away. The other changes open their dialog,
    // with the key from the confirm step held.
    fun proceed(c: LockChange) {
        confirm = null
        error = null
        if (c == LockChange.Remove) flows.removeLock(heldKey()) { finished(it, R.string.lock_change_failed) } else change = c
    }
    fun start(c: LockChange) {
        error = null
        // Without a lock nothing needs confirming, and heldKey() gives null to the change.
        if (info.method == LockMethod.None) proceed(c) else confirm = c
    }

    val title = stringResource(R.string.lock_group)
    val close = stringResource(R.string.close)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, close) } },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.lock_note))
            Text(
                when {
                    info.damaged -> stringResource(R.string.lock_state_damaged)
                    info.method == LockMethod.Password -> stringResource(R.string.lock_state_password)
                    info.method == LockMethod.Key -> stringResource(R.string.lock_state_key_fmt, info.keyLabel)
                    else -> stringResource(R.string.lock_state_none)
                },
                style = MaterialTheme.typography.titleMedium,
            )
            // A damaged lock can't be replaced from here; only remove, or reset when locked, stay
            // offered.
            if (!info.damaged) {
                LockButton(R.string.btn_lock_password) { start(LockChange.Password) }
                LockButton(R.string.btn_lock_key) { start(LockChange.Key) }
            }
            if (info.method != LockMethod.None) LockButton(R.string.btn_lock_remove) { start(LockChange.Remove) }
            // Reset is offered only while the lock is locked.
            if (info.locked) LockButton(R.string.btn_lock_reset) { error = null; askReset = true }
            // While a dialog is open, it shows the error itself.
            if (confirm == null && change == null && !askReset) error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    // The confirm step follows the current lock: its password, or its bound key.
    confirm?.let { next ->
        if (info.method == LockMethod.Password) {
            var pw by remember { mutableStateOf("") }
            LockDialog(R.string.lock_prompt_confirm, R.string.btn_lock_enter, error, { confirm = null }, {
                flows.checkLockPassword(pw) { check ->
                    pw = ""
                    if (check.result == PasswordResult.Ok) {
                        // An Ok result carries the master key. It is held before proceed so the
                        // change can copy it.
                        masterKey.value = MasterKey(check.masterKey!!)
                        proceed(next)
                    } else {
                        error = refusalText(context, check)
                    }
                }
            }) { PasswordField(pw, R.string.dlg_lock_password) { pw = it } }
        } else {
            LockDialog(R.string.lock_prompt_confirm, R.string.btn_lock_use_key, error, { confirm = null }, {
                // The key is asked for by the kind named in the lock's info, not by what this
                // phone offers now.
                flows.askLockKey(lockKeyKind(info.keyKind)) { ok ->
                    if (ok) proceed(next) else error = context.getString(R.string.lock_key_rejected)
                }
            }, message = if (lockKeyKind(info.keyKind) == KeyKind.Phone) R.string.lock_prompt_phone else R.string.lock_prompt_key)
        }
    }
    if (change == LockChange.Password) {
        var pw by remember { mutableStateOf("") }
        var repeat by remember { mutableStateOf("") }
        // Cancelling drops the key fetched for this change, so a later change must confirm again.
        LockDialog(R.string.dlg_lock_password, R.string.save, error, { change = null; forgetKey(masterKey) }, {
            error = when {
                // Length is checked before the match, so a short password reports its length even
                // when the two fields differ.
                pw.length < AppLock.MIN_PASSWORD_LENGTH ->
                    context.getString(R.string.lock_pw_short_fmt, AppLock.MIN_PASSWORD_LENGTH)
                pw != repeat -> context.getString(R.string.lock_pw_mismatch)
                else -> {
                    flows.setLockPassword(pw, heldKey()) { finished(it, R.string.lock_save_failed) }
                    // A null error clears any old message while the save runs; finished sets the
                    // result.
                    null
                }
            }
        }, message = R.string.lock_pw_intro) {
            PasswordField(pw, R.string.lbl_lock_pw_new) { pw = it }
            PasswordField(repeat, R.string.lbl_lock_pw_repeat) { repeat = it }
        }
    }
    if (change == LockChange.Key) {
        val kinds = remember { flows.keyKinds() }
        var kind by remember { mutableStateOf(kinds.firstOrNull()) }
        LockDialog(R.string.dlg_lock_key, R.string.btn_lock_bind, error, { change = null; forgetKey(masterKey) }, {
            // With no kind available, nothing happens and the dialog stays open.
            kind?.let { flows.bindLockKey(it, heldKey()) { ok -> finished(ok, R.string.lock_bind_failed) } }
        }, message = R.string.lock_key_intro) { KindChoice(kinds, kind, lock = true) { kind = it } }
    }
    if (askReset) {
        // Reset takes no master key, unlike the other changes.
        LockDialog(R.string.lock_reset_title, R.string.btn_lock_reset_yes, error, { askReset = false }, {
            flows.resetLock { finished(it, R.string.lock_reset_failed) }
        }, message = R.string.lock_reset_confirm)
    }
}

// --- Small parts the screens share ---------------------------------------------------------

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: @Composable () -> Unit,
    isError: Boolean = false,
    singleLine: Boolean = true,
) = OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = label, isError = isError, singleLine = singleLine)

@Composable
private fun PasswordField(value: String, label: Int, hint: String? = null, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = hint?.let { { Text(it) } },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )

@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** One of [options], as a row of chips under [title]. */
@Composable
private fun Choice(title: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEachIndexed { i, option -> FilterChip(i == selected, { onSelect(i) }, label = { Text(option) }) }
    }
}

/** The key kinds this phone can use, or no_keys when it has none. */
@Composable
private fun KindChoice(kinds: List<KeyKind>, selected: KeyKind?, lock: Boolean = false, onSelect: (KeyKind) -> Unit) {
    // Both lists are indexed by KeyKind ordinal, so they must keep the order Phone, Nfc, Usb.
    val names = if (lock) {
        listOf(R.string.lock_key_kind_phone, R.string.lock_key_kind_nfc, R.string.lock_key_kind_usb)
    } else {
        listOf(R.string.key_phone, R.string.key_nfc, R.string.key_usb)
    }
    if (kinds.isEmpty()) {
        Text(stringResource(R.string.no_keys))
    } else {
        // With no selection, indexOf gives -1 and no chip is shown as picked.
        Choice(stringResource(R.string.key_kind), kinds.map { stringResource(names[it.ordinal]) }, kinds.indexOf(selected)) {
            onSelect(kinds[it])
        }
    }
}

@Composable
private fun LockButton(text: Int, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(text)) }

/** A lock dialog: [title], an optional [message], the [fields], the [error] and yes / cancel. */
@Composable
private fun LockDialog(
    title: Int,
    yes: Int,
    error: String?,
    onNo: () -> Unit,
    onYes: () -> Unit,
    message: Int? = null,
    fields: (@Composable () -> Unit)? = null,
) {
    val cancel = stringResource(R.string.cancel)
    // Dismissing the dialog acts as Cancel.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onYes) { Text(stringResource(yes)) } },
        dismissButton = { TextButton(onNo) { Text(cancel) } },
        title = { Text(stringResource(title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                message?.let { Text(stringResource(it)) }
                fields?.invoke()
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
