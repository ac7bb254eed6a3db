package com.nordavex.rdpfido.ui

import com.nordavex.rdpfido.sessions.Session

/** Top-level navigation state. */
sealed class Screen {
    object List : Screen()
    /**
     * A null session opens the editor for a new session rather than an existing one.
     */
    class Edit(val session: Session?) : Screen() // null = add a new session
    object Log : Screen()
    object Lock : Screen()
}
