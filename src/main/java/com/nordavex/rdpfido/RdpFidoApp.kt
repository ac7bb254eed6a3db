package com.nordavex.rdpfido

import android.app.Application
import com.nordavex.rdpfido.lock.AppLock
import com.nordavex.rdpfido.lock.SecretStore
import com.nordavex.rdpfido.sessions.SessionStore
import java.io.File

/**
 * The application: opens the saved passwords, the sessions and the entry lock, all in files
 * under filesDir, once per process.
 */
class RdpFidoApp : Application() {
    lateinit var secrets: SecretStore
    lateinit var sessions: SessionStore
    lateinit var lock: AppLock

    override fun onCreate() {
        super.onCreate()
        instance = this
        secrets = SecretStore(File(filesDir, "secrets.json"))
        sessions = SessionStore(filesDir, secrets)
        lock = AppLock(File(filesDir, "applock.json"), secrets)
    }

    companion object {
        lateinit var instance: RdpFidoApp
    }
}
