/*
 * Collects the options for a /v1/stream/open request in mutable properties that start at defaults,
 * with audio and Opus on, the microphone off and bias at 50.
 */
package com.nordavex.rdpfido.gate

/**
 * Параметры запроса `/v1/stream/open`.
 */
class StreamOpenRequest {
    var token: String = ""
    /** Открытый ключ клиента. */
    var viewerPublic: ByteArray = ByteArray(0)
    /** Кандидаты клиента. */
    var candidates: MutableList<String> = ArrayList()
    var viewerPort: Int = 0
    var direction: Int = 0
    var bias: Int = 50
    var automatic: Boolean = true
    var maxFps: Int = 0
    var audio: Boolean = true
    var microphone: Boolean = false
    var opus: Boolean = true
    /**
     * Encoder, codec and color all start as the string "auto".
     */
    var encoder: String = "auto"
    var codec: String = "auto"
    var color: String = "auto"
    var credentialLabel: String = ""
}
