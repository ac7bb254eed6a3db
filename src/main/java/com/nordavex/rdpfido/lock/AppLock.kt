package com.nordavex.rdpfido.lock

import com.nordavex.rdpfido.core.Base64Url
import com.nordavex.rdpfido.core.Crypto
import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.core.secureClear
import java.io.File
import java.io.FileOutputStream

/**
 * The client's own lock: the master key the saved passwords are sealed under is unlocked
 * either by a master password (PBKDF2-HMAC-SHA256 with a failure backoff) or by a bound FIDO2
 * key. The lock file holds only the password parameters with the wrapped master key, or the
 * public half of a key.
 *
 * Sequencing rules shared with [SecretStore]:
 *   - setPassword and finishBind reseal the saved passwords as the lock changes;
 *   - remove needs the master key of a password lock and unseals the saved passwords first;
 *     if that fails nothing is removed and the lock stays intact;
 *   - checkPassword backoff: [FREE_ATTEMPTS] free failures, then 30 s doubling to a 15
 *     minute ceiling; waiting does not forgive failures.
 */
class AppLock(
    /** The lock file. */
    private val file: File,
    private val secrets: SecretStore,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val iterations: Long = PASSWORD_ITERATIONS,
) {

    /** Appends the reason for a refusal to [why] and returns false. */
    private fun refuse(why: StringBuilder?, reason: String): Boolean {
        why?.append(reason)
        return false
    }

    /**
     * The on-disk record. A damaged or unrecognizable file loads as null, never as "no lock",
     * so a tampered file cannot silently lift the lock.
     */
    private class Record(
        var method: LockMethod = LockMethod.None,
        var salt: ByteArray = ByteArray(0),
        var iterations: Long = 0,
        var wrap: ByteArray = ByteArray(0),
        var failed: Int = 0,
        var retryAt: Long = 0,
        var credentialId: ByteArray = ByteArray(0),
        var publicKey: String = "",
        var label: String = "",
        var kind: String = "",
    )

    private fun load(): Record? {
        /**
         * A missing file is the only case that loads as an empty record with method None, meaning
         * no lock.
         */
        if (!file.exists()) return Record()
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }
        val t = LockJson.parseObject(text) ?: return null
        val r = Record()
        /**
         * An unknown or missing method loads as damaged (null), not as None.
         */
        when (t["method"]) {
            "password" -> {
                r.method = LockMethod.Password
                r.iterations = (t["iterations"] as? Long) ?: 0
                // The failure count is clamped to 0..1000 so a huge or negative stored value
                // cannot overflow the count or cancel the backoff.
                r.failed = ((t["failed"] as? Long) ?: 0L).coerceIn(0L, 1000L).toInt()
                r.retryAt = (t["retryAt"] as? Long) ?: 0
                r.salt = (t["salt"] as? String)?.let { Hex.decode(it) } ?: return null
                r.wrap = (t["wrap"] as? String)?.let { Base64Url.decode(it) } ?: return null
                // Only this KDF name, an iteration count in 1000..100,000,000, a non-empty salt
                // and a wrap of exactly WRAP_SIZE bytes are accepted; anything else makes the
                // whole file load as damaged.
                if (t["kdf"] != KDF || r.iterations !in 1000L..100_000_000L ||
                    r.salt.isEmpty() || r.wrap.size != WRAP_SIZE
                ) {
                    return null
                }
            }
            "key" -> {
                r.method = LockMethod.Key
                r.credentialId = (t["credentialId"] as? String)?.let { Base64Url.decode(it) }
                    ?: return null
                r.publicKey = (t["publicKey"] as? String) ?: return null
                r.label = (t["label"] as? String) ?: ""
                r.kind = (t["kind"] as? String) ?: ""
                // The stored public key must parse now, so a key lock that could never verify a
                // signature loads as damaged, not as unlocked.
                if (r.credentialId.isEmpty() || KeyProof.deserializePublicKey(r.publicKey) == null) {
                    return null
                }
            }
            else -> return null
        }
        return r
    }

    /** Atomic write: temp file + fsync + rename, so a torn write never leaves a broken lock file. */
    private fun save(r: Record): Boolean {
        val t = LinkedHashMap<String, Any?>()
        t["v"] = 2
        when (r.method) {
            LockMethod.Password -> {
                t["method"] = "password"
                t["kdf"] = KDF
                t["iterations"] = r.iterations
                t["salt"] = Hex.encode(r.salt)
                t["wrap"] = Base64Url.encode(r.wrap)
                t["failed"] = r.failed
                t["retryAt"] = r.retryAt
            }
            LockMethod.Key -> {
                t["method"] = "key"
                t["credentialId"] = Base64Url.encode(r.credentialId)
                t["publicKey"] = r.publicKey
                t["label"] = r.label
                t["kind"] = r.kind
            }
            // A None record is never written, so an empty lock is only ever represented by a
            // missing file.
            LockMethod.None -> return false
        }
        // The temp file sits beside the lock file so the rename stays on one file system, which
        // ATOMIC_MOVE needs.
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(tmp).use {
                it.write(LockJson.write(t).toByteArray(Charsets.UTF_8))
                it.flush()
                // The data is synced to disk before the rename so the renamed file cannot point at
                // unwritten bytes after a crash.
                it.fd.sync()
            }
        } catch (e: Exception) {
            tmp.delete()
            return false
        }
        return try {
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

    // This also succeeds when the file was already gone.
    private fun removeFile(): Boolean = file.delete() || !file.exists()

    // ---- status ---------------------------------------------------------------------------

    /** The current lock state; a damaged lock file reports no method with the flag set. */
    fun info(): LockInfo {
        // A damaged file reports None with the damaged flag set, so callers can tell it apart from
        // no lock.
        val r = load() ?: return LockInfo(LockMethod.None, true, "", "")
        return LockInfo(r.method, false, r.label, r.kind)
    }

    // ---- first setup ----------------------------------------------------------------------

    /**
     * Set or replace the master password: derive a key under a fresh salt, wrap the master
     * key with it and store the lock. On first setup a new master key is made and the saved
     * passwords are sealed under it; replacing a password keeps the master key, which the
     * caller must supply in [currentKey].
     */
    @Synchronized
    fun setPassword(password: String, currentKey: ByteArray?, why: StringBuilder? = null): ByteArray? {
        if (password.length < MIN_PASSWORD_LENGTH) {
            refuse(why, "the password is too short")
            return null
        }
        val existing = load() ?: run {
            refuse(why, "the lock file is damaged")
            return null
        }
        // The first setup needs no current key; replacing a password lock needs its 32-byte master key.
        val replacing = currentKey != null
        // Without a current key this is first setup, which a password lock already in place
        // forbids. A key lock may still be replaced this way.
        if (!replacing && existing.method == LockMethod.Password) {
            refuse(why, "the lock already has a master key")
            return null
        }
        // Replacing needs an existing password lock and a 32-byte key, which is the size
        // setPassword creates.
        if (replacing && (existing.method != LockMethod.Password || currentKey.size != 32)) {
            refuse(why, "there is no password lock with this master key")
            return null
        }
        // The caller's array is copied, so the returned key is separate from the one passed in.
        val masterKey = if (replacing) currentKey.copyOf() else Crypto.randomBytes(32)
        val r = Record(
            method = LockMethod.Password,
            salt = Crypto.randomBytes(16),
            iterations = iterations,
        )
        val derived = deriveKey(password, r.salt, r.iterations)
        val wrapped = MasterKey.aeadSeal(derived, masterKey, WRAP_PURPOSE)
        secureClear(derived)
        r.wrap = wrapped
        // The lock file is written before the passwords are resealed. If resealing fails, the
        // rollback below restores the previous state.
        if (!save(r)) {
            refuse(why, "the lock file cannot be written")
            return null
        }
        if (replacing) {
            // The master key is unchanged, so the saved passwords need no resealing.
            return masterKey
        }
        // First setup: seal the saved passwords under the new master key. If that fails, put
        // the previous lock back so no lock file is left that the saved passwords do not match.
        if (!secrets.reseal(null, masterKey)) {
            // A previous key lock is written back. When there was no lock before, the new file is
            // deleted.
            if (existing.method == LockMethod.Key) {
                save(existing)
            } else {
                removeFile()
            }
            refuse(why, "the saved passwords cannot be written")
            return null
        }
        return masterKey
    }

    /**
     * Check the master password: on success return the master key that opens the saved
     * passwords.
     */
    @Synchronized
    fun checkPassword(password: String): PasswordCheck {
        val r = load()
        if (r == null || r.method != LockMethod.Password) {
            return PasswordCheck(PasswordResult.NotSet, 0, null)
        }
        val now = clock()
        // A stored retry time further ahead than the longest wait is capped at it.
        val retryAt = minOf(r.retryAt, now + MAX_WAIT_SECONDS)
        if (retryAt > now) {
            return PasswordCheck(PasswordResult.Wait, (retryAt - now).toInt(), null)
        }
        val derived = deriveKey(password, r.salt, r.iterations)
        val masterKey = MasterKey.aeadOpen(derived, r.wrap, WRAP_PURPOSE)
        secureClear(derived)
        if (masterKey == null || masterKey.size != 32) {
            r.failed += 1
            var wait = 0
            // Failures below FREE_ATTEMPTS set no retry time, so the first four wrong passwords
            // return a wait of 0.
            if (r.failed >= FREE_ATTEMPTS) {
                val steps = r.failed - FREE_ATTEMPTS
                // Worked numbers: the fifth failure gives steps 0 and a 30 s wait, the sixth 60 s,
                // then 120, 240 and 480, and the tenth would be 960 s, so it is capped at 900. The
                // shift is limited to 10 (30 shl 10 = 30720) so a large failure count cannot shift
                // the value out of range before the cap applies.
                wait = minOf(FIRST_WAIT_SECONDS.toLong() shl minOf(steps, 10), MAX_WAIT_SECONDS.toLong()).toInt()
                r.retryAt = now + wait
            }
            // A failed save is ignored here, and the Wrong result is still returned.
            save(r)
            return PasswordCheck(PasswordResult.Wrong, wait, null)
        }
        // The record is rewritten only when a success clears state, so a plain correct check does
        // not touch the file.
        if (r.failed != 0 || r.retryAt != 0L) {
            r.failed = 0
            r.retryAt = 0
            save(r)
        }
        return PasswordCheck(PasswordResult.Ok, 0, masterKey)
    }

    /** Remaining wait in seconds before the next password try, 0 if one may try now;
     *  capped at [MAX_WAIT_SECONDS]. */
    fun waitSeconds(): Int {
        // A damaged file reports no wait; checkPassword then reports NotSet for it.
        val r = load() ?: return 0
        if (r.method != LockMethod.Password) return 0
        val now = clock()
        if (r.retryAt <= now) return 0
        return minOf(r.retryAt - now, MAX_WAIT_SECONDS.toLong()).toInt()
    }

    // ---- first setup / replacement: a FIDO2 key -------------------------------------------

    /**
     * A bind challenge: a fresh challenge, the registration clientDataJSON built for it and a
     * fresh user id. [finishBind] accepts only a registration over this challenge.
     */
    fun beginBind(): LockChallenge {
        val challenge = Crypto.randomBytes(32)
        return LockChallenge(
            challenge = challenge,
            clientDataJson =
                KeyProof.buildClientDataJson("webauthn.create", challenge, ORIGIN),
            credentialId = ByteArray(0),
            userId = Crypto.randomBytes(16),
        )
    }

    /**
     * Finish a bind with the shell's registration result: check the client data, the relying
     * party, the credential id, the ES256 key and the user flags, then store the key lock.
     * Coming from a password lock, [currentKey] must open the saved passwords, which are
     * unsealed before the lock file changes.
     */
    @Synchronized
    fun finishBind(
        challenge: LockChallenge,
        registration: KeyRegistration,
        label: String,
        kind: String,
        currentKey: ByteArray?,
        why: StringBuilder? = null,
    ): Boolean {
        // clientDataJSON: type 'webauthn.create', this challenge, the fixed origin.
        val cd = KeyProof.checkClientDataJson(
            registration.clientDataJson,
            "webauthn.create",
            challenge.challenge,
            ORIGIN,
        )
        if (cd != null) return refuse(why, "client data: $cd")
        val ad = KeyProof.authDataOfAttestation(registration.attestationObject)
            ?: return refuse(why, "the attestation cannot be read")
        val parsed = KeyProof.parseAuthenticatorData(ad) ?: return refuse(why, "the attestation cannot be read")
        if (!parsed.rpIdHash.contentEquals(Crypto.sha256(RP_ID))) {
            return refuse(why, "the credential is for another relying party")
        }
        val credentialId = parsed.credentialId ?: return refuse(why, "no ES256 public key in the attestation")
        val publicKey = parsed.coseKey ?: return refuse(why, "no ES256 public key in the attestation")
        val storedKey = KeyProof.serializeCoseKey(publicKey)
            ?: return refuse(why, "no ES256 public key in the attestation")
        // A credential id reported by the shell must match the one in the attestation.
        if (registration.credentialId.isNotEmpty() &&
            !registration.credentialId.contentEquals(credentialId)
        ) {
            return refuse(why, "credential ids differ")
        }
        // Both user presence and user verification are required, so presence alone cannot bind a
        // key.
        if (!parsed.userPresent || !parsed.userVerified) {
            return refuse(why, "the key did not verify its user")
        }
        // Every check of the registration is done before the lock file is read or the saved
        // passwords are touched.
        val existing = load() ?: return refuse(why, "the lock file is damaged")
        // Leaving a password lock: unseal the saved passwords first.
        if (existing.method == LockMethod.Password) {
            if (currentKey == null) return refuse(why, "the master key is needed to replace a password lock")
            // The passwords are unsealed before the key record is saved, because a key lock holds
            // no master key to open them later.
            if (!secrets.reseal(currentKey, null)) return refuse(why, "the saved passwords cannot be written")
        }
        val record = Record(
            method = LockMethod.Key,
            credentialId = credentialId,
            publicKey = storedKey,
            label = label,
            kind = kind,
        )
        if (!save(record)) {
            if (existing.method == LockMethod.Password) {
                // This resealing restores the password sealing so it matches the password lock
                // file, which was left unchanged.
                secrets.reseal(null, currentKey) // undo the unsealing we just did
            }
            return refuse(why, "the lock file cannot be written")
        }
        return true
    }

    // ---- unlock with a key ----------------------------------------------------------------

    /**
     * An unlock challenge: a fresh challenge, the assertion clientDataJSON built for it and
     * the bound credential id; null when no key is bound.
     */
    fun beginUnlock(): LockChallenge? {
        val r = load()
        if (r == null || r.method != LockMethod.Key) return null
        val challenge = Crypto.randomBytes(32)
        return LockChallenge(
            challenge = challenge,
            clientDataJson =
                KeyProof.buildClientDataJson("webauthn.get", challenge, ORIGIN),
            credentialId = r.credentialId,
            userId = ByteArray(0), // an unlock (get) carries no user id
        )
    }

    /**
     * Finish an unlock with the shell's assertion: the credential id, the client data, the
     * relying-party hash, the user flags and the signature under the bound key are checked.
     */
    fun finishUnlock(challenge: LockChallenge, assertion: KeyAssertion, why: StringBuilder? = null): Boolean {
        val r = load()
        if (r == null || r.method != LockMethod.Key) return refuse(why, "no key is bound")
        // The assertion must come from the bound credential; any other key is refused before its
        // signature is checked.
        if (!assertion.credentialId.contentEquals(r.credentialId)) {
            return refuse(why, "another key")
        }
        // The signed client data must be exactly the bytes handed out with this challenge.
        if (!assertion.clientDataJson.contentEquals(challenge.clientDataJson)) {
            return refuse(why, "client data: not what was asked")
        }
        val cd = KeyProof.checkClientDataJson(
            assertion.clientDataJson,
            "webauthn.get",
            challenge.challenge,
            ORIGIN,
        )
        if (cd != null) return refuse(why, "client data: $cd")
        val parsed = KeyProof.parseAuthenticatorData(assertion.authenticatorData)
            ?: return refuse(why, "the answer is for another relying party")
        if (!parsed.rpIdHash.contentEquals(Crypto.sha256(RP_ID))) {
            return refuse(why, "the answer is for another relying party")
        }
        if (!parsed.userPresent || !parsed.userVerified) {
            return refuse(why, "the key did not verify its user")
        }
        val publicKey = KeyProof.deserializePublicKey(r.publicKey)
            ?: return refuse(why, "the signature does not match the bound key")
        // The signature covers the authenticator data together with the client data, so changing
        // either one fails here.
        if (!KeyProof.verify(
                publicKey,
                assertion.authenticatorData,
                assertion.clientDataJson,
                assertion.signature,
            )
        ) {
            return refuse(why, "the signature does not match the bound key")
        }
        return true
    }

    // ---- removal ---------------------------------------------------------------------------

    /**
     * Remove the lock: for a password lock, unseal the saved passwords with [currentKey]
     * first; only after that is the lock file deleted. If either step fails, nothing is
     * removed and the lock stays intact.
     */
    @Synchronized
    fun remove(currentKey: ByteArray?, why: StringBuilder? = null): Boolean {
        val r = load() ?: return refuse(why, "the lock file is damaged")
        if (r.method == LockMethod.Password) {
            if (currentKey == null) return refuse(why, "the master key is needed to take a password lock off")
            // For a password lock the passwords are unsealed first; the file is deleted only after
            // that succeeds.
            if (!secrets.reseal(currentKey, null)) return refuse(why, "the saved passwords cannot be written")
        }
        if (!removeFile()) {
            if (r.method == LockMethod.Password) {
                // If deletion fails, the passwords are sealed again with the same key, so the file
                // and the sealing stay consistent.
                secrets.reseal(null, currentKey) // undo, so the lock file and the sealing agree
            }
            return refuse(why, "the lock file cannot be removed")
        }
        return true
    }

    /**
     * Reset without unlocking: destroy the saved passwords, then remove the lock file.
     */
    @Synchronized
    fun resetAndWipe(why: StringBuilder? = null): Boolean {
        // The passwords are wiped before the file is removed, so a failure part way can never
        // leave unlocked passwords without a lock.
        if (!secrets.wipe()) return refuse(why, "the saved passwords cannot be removed")
        if (!removeFile()) return refuse(why, "the lock file cannot be removed")
        return true
    }

    companion object {
        /** The relying party id a lock key is bound to. */
        const val RP_ID = "unlock.keyservice.example"

        /** The origin the client data must name: HTTPS on [RP_ID]. */
        const val ORIGIN = "https://$RP_ID"

        /** New passwords are derived at this many PBKDF2 iterations. */
        const val PASSWORD_ITERATIONS = 600_000L

        /** The shortest password accepted. */
        const val MIN_PASSWORD_LENGTH = 4

        /** Failures that cost nothing; then 30 s, doubling, to a 15-minute ceiling. */
        const val FREE_ATTEMPTS = 5
        const val FIRST_WAIT_SECONDS = 30
        const val MAX_WAIT_SECONDS = 900

        private const val KDF = "pbkdf2_sha256"
        private const val WRAP_PURPOSE = "rdpfido.client.applock.masterkey.v1"
        private const val WRAP_SIZE = 60

        /** PBKDF2-HMAC-SHA256 key from a password — the only KDF the lock file may name. */
        fun deriveKey(password: String, salt: ByteArray, iterations: Long): ByteArray {
            // The UTF-8 copy of the password is cleared once it has been used.
            val pw = password.toByteArray(Charsets.UTF_8)
            // Callers must pass a non-empty salt; the stored iteration count is used as-is so old
            // locks keep opening after PASSWORD_ITERATIONS changes.
            val out = Pbkdf2.deriveKey(pw, salt, iterations)
            secureClear(pw)
            return out
        }
    }
}
