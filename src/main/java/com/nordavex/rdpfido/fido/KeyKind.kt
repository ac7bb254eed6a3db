package com.nordavex.rdpfido.fido

/**
 * The kinds of authenticator a user can be offered.
 */
enum class KeyKind { Phone, Nfc, Usb }
