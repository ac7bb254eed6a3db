package com.nordavex.rdpfido.fido

/**
 * The category carried by FidoException. Ok marks success; all the others are failure reasons
 * shown or handled by callers.
 */
enum class FidoStatus {
    /** Operation completed. */
    Ok,
    /** User cancelled. */
    Cancelled,
    /** Operation timed out. */
    TimedOut,
    /** No Security Key attached. */
    NoDevice,
    /** No credential on this token matches the allow-list. */
    NoMatchingKey,
    /** The key is already registered. */
    AlreadyRegistered,
    /** PIN required to proceed. */
    PinRequired,
    /** PIN attempt incorrect. */
    PinInvalid,
    /** PIN attempts exhausted on this token. */
    PinBlocked,
    /** User-verification blocked on this token. */
    UvBlocked,
    /** Authenticator unavailable. */
    Unavailable,
    /** Generic failure. */
    Failed,
}
