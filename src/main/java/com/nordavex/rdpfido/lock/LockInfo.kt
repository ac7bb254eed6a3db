/*
 * Lock status reports locked when it is damaged or when its method is not None.
 */
package com.nordavex.rdpfido.lock

/** Read-only lock info. */
class LockInfo(val method: LockMethod, val damaged: Boolean, val keyLabel: String, val keyKind: String) {
    val locked: Boolean get() = damaged || method != LockMethod.None
}
