package com.nordavex.rdpfido.lock

/** How the entry lock is opened: not at all, with the master password, or with a bound key. */
enum class LockMethod { None, Password, Key }
