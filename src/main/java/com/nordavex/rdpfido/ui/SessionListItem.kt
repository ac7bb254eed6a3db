/*
 * Shows one session of a list as a full-width clickable card; clicking runs an action built from
 * that session and the shared connectFor state, and SessionCardContent draws the body with the
 * edit callback.
 */
package com.nordavex.rdpfido.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordavex.rdpfido.sessions.Session

@Composable
fun SessionListItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Session>,
    connectFor: MutableState<Session?>,
    onEdit: (Session) -> Unit
) {
    // index must lie within items, or this lookup throws.
    val session = items[index]
    // The click handler is remembered per session, so it is rebuilt only when the session changes.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable(
                onClick = remember(session) { SessionConnectAction(session, connectFor) }
            )
    ) {
        SessionCardContent(onEdit, session)
    }
}
