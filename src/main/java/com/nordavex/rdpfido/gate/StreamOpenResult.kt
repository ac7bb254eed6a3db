package com.nordavex.rdpfido.gate

/**
 * Ответ `/v1/stream/open`.
 */
class StreamOpenResult {
    /**
     * Starts as an empty array, so an empty value means nothing has been assigned.
     */
    var ticket: ByteArray = ByteArray(0)
    /** Открытый ключ хоста. */
    var hostPublic: ByteArray = ByteArray(0)
    var connId: Long = 0
    /** UDP-порт сервиса. */
    var port: Int = 0
    /** Кандидаты хоста. */
    var hostCandidates: MutableList<String> = ArrayList()
    /**
     * Starts as an empty list, so having no relays is a valid state.
     */
    var relays: MutableList<RelayParam> = ArrayList()
    /** Версия сервиса. */
    var gateVersion: String = ""
}
