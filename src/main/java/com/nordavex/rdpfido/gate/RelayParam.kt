package com.nordavex.rdpfido.gate

/** Параметры реле для видеопотока. */
class RelayParam(
    val address: String,
    /** Токен реле в hex. */
    val tokenHex: String,
    val name: String
)
