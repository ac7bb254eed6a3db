package com.nordavex.rdpfido.lock

/** The outcome of a master password check. */
enum class PasswordResult {
    /** The password opened the master key. */
    Ok,

    /** Not the password; the failure is counted. */
    Wrong,

    /** Too many failures: no try is allowed before the wait is over. */
    Wait,

    /** There is no password lock (none, a key lock, or a damaged lock file). */
    NotSet,
}
