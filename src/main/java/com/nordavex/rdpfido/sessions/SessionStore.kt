package com.nordavex.rdpfido.sessions

import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.lock.SecretStore
import com.nordavex.rdpfido.lock.writeAtomically
import org.json.JSONArray
import java.io.File
import java.util.UUID

/**
 * Pure target parsing. Accepts these input forms: `host`, `host:port`, `[ipv6]:port` (an IPv6
 * literal with port, which bare `contains(":")` checks get wrong), and `rdp://host[:port]`.
 * Returns null when the input is empty or a given port is not a number.
 */
fun parseTarget(input: String, defaultPort: Int = 3389): Pair<String, Int>? {
    var s = input.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("rdp://", ignoreCase = true)) s = s.substring("rdp://".length)
    // UNC-style prefix: \\host
    if (s.startsWith("\\\\")) s = s.substring(2)
    s = s.trimEnd('/')
    if (s.startsWith("[")) {                      // [::1] or [::1]:3389
        val close = s.indexOf(']')
        if (close < 0) return null
        val host = s.substring(1, close)
        val rest = s.substring(close + 1)
        val port = when {
            // "[::1]:abc" returns null; "[::1]" with no port suffix takes the default port.
            rest.startsWith(":") -> rest.substring(1).toIntOrNull() ?: return null
            else -> defaultPort
        }
        return host to port
    }
    // Exactly one colon that is not part of an IPv6 literal => host:port.
    val colons = s.count { it == ':' }
    // A bare IPv6 literal such as "::1" has several colons, so it is kept whole with the default
    // port; "host:3390" gives ("host", 3390).
    return if (colons == 1) {
        val idx = s.indexOf(':')
        val port = s.substring(idx + 1).toIntOrNull() ?: return null
        s.substring(0, idx) to port
    } else {
        s to defaultPort
    }
}

/**
 * The saved sessions: a JSON array ([Session.toJson]) in one file of [dir], written atomically
 * on every change and read back by a new store over the same directory. Their passwords live
 * apart, in [secrets]. Callers get copies, with [Session.hasPassword] filled in.
 */
class SessionStore(dir: File, val secrets: SecretStore) {
    private val file = File(dir, "sessions.json")
    private val sessions = ArrayList<Session>()

    /** Bumps on every change, so the list screen knows when to reload. */
    @Volatile
    var version: Int = 0
        private set

    init {
        if (file.exists()) {
            try {
                val array = JSONArray(file.readText(Charsets.UTF_8))
                for (i in 0 until array.length()) sessions.add(Session.fromJson(array.getJSONObject(i)))
            } catch (e: Exception) {
                Log.e("sessions: ${file.name} cannot be read", e)
            }
        }
    }

    /** Writes the list; false (with the list as it was) when the file cannot be written. */
    private fun save(): Boolean {
        val array = JSONArray()
        sessions.forEach { array.put(it.toJson()) }
        if (!writeAtomically(file, array.toString().toByteArray(Charsets.UTF_8))) {
            Log.e("sessions: ${file.name} cannot be written")
            return false
        }
        version++
        return true
    }

    private fun copyOf(s: Session) = s.copy(hasPassword = secrets.has(s.id))

    private fun indexOf(id: String) = sessions.indexOfFirst { it.id == id }

    @Synchronized
    fun all(): List<Session> =
        sessions.sortedWith(compareBy({ it.sortOrder }, { it.label })).map { copyOf(it) }

    @Synchronized
    fun get(id: String): Session? = sessions.firstOrNull { it.id == id }?.let { copyOf(it) }

    /** Stores [session] under a new id with its creation time and [password] (none when null
     *  or empty); returns the id, or "" when it could not be stored. */
    @Synchronized
    fun add(session: Session, password: String?): String {
        val s = session.copy(id = UUID.randomUUID().toString(), createdAt = System.currentTimeMillis(), hasPassword = false)
        sessions.add(s)
        if (!save()) {
            sessions.removeAt(sessions.size - 1)
            return ""
        }
        if (!password.isNullOrEmpty()) savePassword(s.id, password)
        return s.id
    }

    /** Replaces the session of the same id; with [passwordChanged] the password is set, or
     *  dropped when [password] is null or empty. */
    @Synchronized
    fun update(session: Session, passwordChanged: Boolean, password: String?) {
        val i = indexOf(session.id)
        if (i < 0) return
        val old = sessions[i]
        sessions[i] = session.copy(hasPassword = false)
        if (!save()) {
            sessions[i] = old
            return
        }
        if (passwordChanged) {
            if (password.isNullOrEmpty()) secrets.drop(session.id) else savePassword(session.id, password)
        }
    }

    @Synchronized
    fun delete(id: String) {
        val i = indexOf(id)
        if (i < 0) return
        val old = sessions.removeAt(i)
        if (!save()) {
            sessions.add(i, old)
            return
        }
        secrets.drop(id)
    }

    /** Pins the gate's certificate thumbprint. */
    @Synchronized
    fun setThumbprint(id: String, thumbprint: String) = change(id) { it.gateThumbprint = thumbprint }

    /** Records a connection: the time (ms since the epoch), the count, the key kind and what the
     *  gate reported. */
    @Synchronized
    fun markConnected(id: String, keyKind: String, platform: String, rdpServer: String) = change(id) {
        it.lastConnectedAt = System.currentTimeMillis()
        it.connectCount++
        it.lastKeyKind = keyKind
        it.gatePlatform = platform
        it.rdpServer = rdpServer
    }

    /** The saved password of [id]; null when none, or sealed and the lock not opened. */
    fun revealPassword(id: String): String? = secrets.reveal(id)

    private fun change(id: String, edit: (Session) -> Unit) {
        val i = indexOf(id)
        if (i < 0) return
        val old = sessions[i]
        sessions[i] = old.copy().also(edit)
        if (!save()) sessions[i] = old
    }

    private fun savePassword(id: String, password: String) {
        if (secrets.put(id, password)) version++ else Log.w("sessions: the password cannot be saved")
    }
}
