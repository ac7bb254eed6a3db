package com.nordavex.rdpfido.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.core.secureClear
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.lock.LockMethod
import com.nordavex.rdpfido.lock.PasswordResult

/**
 * The launcher's activity: the app's screens, behind the entry lock when one is set. Intents
 * (the launch intent and new ones) go to [IntentActions] once the lock is open.
 */
class MainActivity : ComponentActivity() {
    lateinit var flows: Flows

    /** No entry lock, or it was opened in this activity. */
    private var unlocked by mutableStateOf(false)

    /** The intent that waits for the lock to open. */
    private var waiting: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flows = Flows(this)
        // A recreated activity does not run its launch intent's action again.
        waiting = if (savedInstanceState == null) intent else null
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    if (unlocked) App(flows) else LockGate(flows) { opened() }
                }
            }
        }
        if (!RdpFidoApp.instance.lock.info().locked) opened()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        waiting = intent
        if (unlocked) opened()
    }

    /** The lock is open: the app shows and the waiting intent is handled. */
    private fun opened() {
        unlocked = true
        val next = waiting
        waiting = null
        if (IntentActions.handle(next, flows)) flows.intentsStored++
    }
}

/**
 * The entry lock's screen: the password (with the wait the lock enforces after repeated
 * failures), the bound key, or the reset offer when the lock file is damaged.
 */
@Composable
private fun LockGate(flows: Flows, onOpen: () -> Unit) {
    val context = LocalContext.current
    val lock = RdpFidoApp.instance.lock
    var info by remember { mutableStateOf(lock.info()) }
    var password by remember { mutableStateOf("") }
    var error by remember {
        mutableStateOf(lock.waitSeconds().takeIf { it > 0 }?.let { context.getString(R.string.lock_wait_fmt, it) })
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        when {
            info.damaged -> {
                Text(stringResource(R.string.lock_prompt_damaged))
                Button({
                    flows.resetLock { ok ->
                        if (ok) onOpen() else error = context.getString(R.string.lock_reset_failed)
                    }
                }) { Text(stringResource(R.string.btn_lock_reset_yes)) }
            }
            info.method == LockMethod.Key -> {
                val kind = lockKeyKind(info.keyKind)
                Text(stringResource(if (kind == KeyKind.Phone) R.string.lock_prompt_phone else R.string.lock_prompt_key))
                Button({
                    flows.askLockKey(kind) { ok ->
                        if (ok) onOpen() else error = context.getString(R.string.lock_key_rejected)
                    }
                }) { Text(stringResource(R.string.btn_lock_use_key)) }
            }
            else -> {
                Text(stringResource(R.string.lock_prompt_password))
                OutlinedTextField(
                    password, { password = it },
                    label = { Text(stringResource(R.string.dlg_lock_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Button({
                    flows.checkLockPassword(password) { check ->
                        password = ""
                        when (check.result) {
                            // The saved passwords become readable for this run.
                            PasswordResult.Ok -> {
                                val masterKey = check.masterKey!!
                                RdpFidoApp.instance.sessions.secrets.open(masterKey)
                                secureClear(masterKey)
                                onOpen()
                            }
                            // The lock changed under us (removed or damaged): show what it is now.
                            PasswordResult.NotSet -> {
                                info = lock.info()
                                if (!info.locked) onOpen()
                            }
                            else -> error = refusalText(context, check)
                        }
                    }
                }) { Text(stringResource(R.string.btn_lock_enter)) }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    FlowDialogs(flows)
}

@Composable
fun App(flows: Flows) {
    // Navigation across the four screens is local Compose state. The session list is
    // re-keyed off SessionStore.version, so it reflects the latest store contents
    // after an edit.
    var screen by remember { mutableStateOf<Screen>(Screen.List) }

    val sessions = RdpFidoApp.instance.sessions
    // sessionVersion starts from the store's current version; the list below is rebuilt only when
    // this value changes, so edits made elsewhere show up only after refresh copies the new
    // version in.
    var sessionVersion by remember { mutableStateOf(sessions.version) }
    // Keyed on sessionVersion, sessions.all() runs once per version rather than on every
    // recomposition.
    val sessionList = remember(sessionVersion) { sessions.all() }
    // Called on return from the editor and from the list's own refresh action; no change in
    // version means no reload.
    val refresh = { sessionVersion = sessions.version }

    // While a sub-screen is open, system Back returns to the list instead of
    // leaving the activity. On the list we leave Back handled by the system.
    BackHandler(enabled = screen != Screen.List) { screen = Screen.List }

    // Binding screen to s lets the Edit branch read s.session through a smart cast.
    when (val s = screen) {
        is Screen.List -> SessionListScreen(
            sessions = sessionList,
            flows = flows,
            onNew = { screen = Screen.Edit(null) },
            onEdit = { screen = Screen.Edit(it) },
            onShowLog = { screen = Screen.Log },
            onShowLock = { screen = Screen.Lock },
            onRefresh = refresh,
        )
        is Screen.Edit -> SessionEditScreen(
            editing = s.session,
            flows = flows,
            onDone = { refresh(); screen = Screen.List },
        )
        is Screen.Log -> LogScreen(onBack = { screen = Screen.List })
        is Screen.Lock -> LockSettingsScreen(flows = flows, onBack = { screen = Screen.List })
    }

    // Flow dialogs overlay whichever screen is active.
    FlowDialogs(flows)
}
