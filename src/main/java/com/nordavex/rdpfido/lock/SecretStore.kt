package com.nordavex.rdpfido.lock

import com.nordavex.rdpfido.core.Base64Url
import com.nordavex.rdpfido.core.secureClear
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * The saved session passwords, kept in one app-private file by session id. Without a
 * password lock they are stored plainly; while a password lock is set each one is sealed
 * under the master key ([MasterKey.aeadSeal], bound to its session id) and can be read or
 * added only after [open] (or a [reseal] to a key) has given this run the key.
 *
 * A damaged file is never overwritten: every change then fails until [wipe].
 */
class SecretStore(private val file: File) {
    /** The master key of this run, a copy owned here; null while plain or not opened. */
    private var key: ByteArray? = null

    private class Contents(val sealed: Boolean, val entries: Map<String, String>)

    /** A missing file is an empty plain store; a damaged one loads as null. */
    private fun load(): Contents? {
        if (!file.exists()) return Contents(false, emptyMap())
        return try {
            val o = JSONObject(file.readText(Charsets.UTF_8))
            val e = o.getJSONObject("entries")
            Contents(o.getBoolean("sealed"), e.keys().asSequence().associateWith { e.getString(it) })
        } catch (e: Exception) {
            null
        }
    }

    private fun save(c: Contents): Boolean {
        val o = JSONObject().put("v", 1).put("sealed", c.sealed).put("entries", JSONObject(c.entries))
        return writeAtomically(file, o.toString().toByteArray(Charsets.UTF_8))
    }

    private fun purpose(id: String) = "rdpfido.client.secrets.password.v1:$id"

    /** Keeps a copy of [masterKey] for this run, so sealed passwords can be read and added. */
    @Synchronized
    fun open(masterKey: ByteArray) {
        key?.let { secureClear(it) }
        key = masterKey.copyOf()
    }

    /**
     * Re-encrypts every saved password from [oldKey] to [newKey] (null = stored plainly) in one
     * atomic write; on failure nothing changes. On success [newKey] (copied) is the open key.
     * A plain file needs no old key.
     */
    @Synchronized
    fun reseal(oldKey: ByteArray?, newKey: ByteArray?): Boolean {
        val c = load() ?: return false
        val plain = LinkedHashMap<String, ByteArray>()
        try {
            for ((id, value) in c.entries) {
                plain[id] = if (c.sealed) {
                    val sealed = Base64Url.decode(value) ?: return false
                    MasterKey.aeadOpen(oldKey ?: return false, sealed, purpose(id)) ?: return false
                } else {
                    value.toByteArray(Charsets.UTF_8)
                }
            }
            val entries = plain.mapValues { (id, bytes) ->
                if (newKey != null) Base64Url.encode(MasterKey.aeadSeal(newKey, bytes, purpose(id)))
                else String(bytes, Charsets.UTF_8)
            }
            if (!save(Contents(newKey != null, entries))) return false
        } finally {
            plain.values.forEach { secureClear(it) }
        }
        key?.let { secureClear(it) }
        key = newKey?.copyOf()
        return true
    }

    /** Deletes every saved password and forgets the open key. */
    @Synchronized
    fun wipe(): Boolean {
        key?.let { secureClear(it) }
        key = null
        return file.delete() || !file.exists()
    }

    /**
     * Saves [password] for session [id]. False when it cannot be stored: the file is damaged
     * or unwritable, or the store is sealed and not opened (without the key it cannot seal,
     * and a password is never written plainly while a password lock is set).
     */
    @Synchronized
    fun put(id: String, password: String): Boolean {
        val c = load() ?: return false
        val value = if (c.sealed) {
            val k = key ?: return false
            val bytes = password.toByteArray(Charsets.UTF_8)
            Base64Url.encode(MasterKey.aeadSeal(k, bytes, purpose(id))).also { secureClear(bytes) }
        } else {
            password
        }
        return save(Contents(c.sealed, c.entries + (id to value)))
    }

    /** The saved password of [id]; null when there is none, or it is sealed and not opened. */
    @Synchronized
    fun reveal(id: String): String? {
        val c = load() ?: return null
        val value = c.entries[id] ?: return null
        if (!c.sealed) return value
        val k = key ?: return null
        val sealed = Base64Url.decode(value) ?: return null
        val bytes = MasterKey.aeadOpen(k, sealed, purpose(id)) ?: return null
        return String(bytes, Charsets.UTF_8).also { secureClear(bytes) }
    }

    @Synchronized
    fun has(id: String): Boolean = load()?.entries?.containsKey(id) == true

    @Synchronized
    fun drop(id: String) {
        val c = load() ?: return
        if (id in c.entries) save(Contents(c.sealed, c.entries - id))
    }
}

/**
 * Atomic write: temp file beside [file] + fsync + rename, so a torn write never leaves a
 * broken file.
 */
internal fun writeAtomically(file: File, data: ByteArray): Boolean {
    val tmp = File(file.parentFile, file.name + ".tmp")
    return try {
        file.parentFile?.mkdirs()
        FileOutputStream(tmp).use {
            it.write(data)
            it.flush()
            it.fd.sync()
        }
        java.nio.file.Files.move(
            tmp.toPath(),
            file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
        true
    } catch (e: Exception) {
        tmp.delete()
        false
    }
}
