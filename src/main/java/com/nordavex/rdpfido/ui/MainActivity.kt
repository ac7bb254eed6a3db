package com.nordavex.rdpfido.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.nordavex.rdpfido.RdpFidoApp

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
