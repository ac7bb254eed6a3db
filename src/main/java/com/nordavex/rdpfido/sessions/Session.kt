package com.nordavex.rdpfido.sessions

import com.nordavex.rdpfido.gate.DEFAULT_GATE_PORT
import org.json.JSONObject

/**
 * A saved connection: which host to reach, how to log in, which protocol (RDP or
 * Stream) and all their per-connection settings. The password itself is not part of
 * the serialized form; only [hasPassword] is kept in memory.
 *
 * Serialized with [toJson] / [fromJson]. Unknown JSON keys are ignored on read.
 */
data class Session(
    var id: String = "",
    var label: String = "",
    var host: String = "",
    var rdpPort: Int = 3389,
    var username: String = "",
    var domain: String = "",
    /** Whether this session requires the FIDO gate. */
    var fidoRequired: Boolean = true,
    // Optional FIDO2 gate override. When empty the endpoint in [host] is used as the gate.
    var gateHost: String = "",
    var gatePort: Int = DEFAULT_GATE_PORT,
    var gateThumbprint: String = "",
    // Server platform label.
    var gatePlatform: String = "",
    // RDP target server.
    var rdpServer: String = "",
    var protocol: Protocol = Protocol.Stream,
    // Stream bias, plus the auto-tune and feature flags.
    var streamBias: Int = 50,
    var streamAuto: Boolean = true,
    var streamAudio: Boolean = true,
    var streamMicrophone: Boolean = false,
    var streamOpus: Boolean = false,
    // Preferred direction when entering the session.
    var streamDirection: Int = 0,
    var streamCaptureMouse: Boolean = false,
    var streamFitDisplay: Boolean = false,
    // Advanced flags (0 = auto/default). Encoder: auto/nvenc/mf-hw/mf-sw. Decoder: auto/hardware/software.
    var streamEncoder: Int = 0,
    var streamDecoder: Int = 0,
    // Codec: 0 auto / 1 h264 / 2 h265 / 3 av1. Color: 0 auto / 1 8-bit / 2 10-bit / 3 4:4:4 / 4 hdr.
    var streamCodec: Int = 0,
    var streamColor: Int = 0,
    // Max FPS for the stream.
    var streamMaxFps: Int = 0,
    // Show the stream overlay.
    var streamOverlay: Boolean = false,
    // Touch input mode.
    var touchMode: Int = 0,
    // Gamepad layout name ("" = default layout).
    var gamepadLayout: String = "",
    // RDP display size and color depth.
    var rdpWidth: Int = 0,
    var rdpHeight: Int = 0,
    var rdpColorDepth: Int = 16,
    var rdpSound: Boolean = false,
    var rdpScale: Int = 100,
    var notes: String = "",
    var createdAt: Long = 0L,
    var lastConnectedAt: Long = 0L,
    var connectCount: Long = 0L,
    var sortOrder: Int = 0,
    // Whether a password is set for this session (not written to JSON).
    var hasPassword: Boolean = false,
    // The key kind that last opened this connection ("" = never).
    var lastKeyKind: String = "",
) {
    /**
     * An empty gateHost means the gate lives on the connection host itself; for example gateHost
     * "" and host "pc1" gives "pc1". gatePort is not defaulted the same way and stays as stored.
     */
    val effectiveGateHost: String get() = gateHost.ifEmpty { host }
    /**
     * Falls back to host so an unlabeled session still shows something; both empty gives "".
     */
    val displayName: String get() = label.ifEmpty { host }

    /**
     * Maps the stored index to the name passed on; any value outside 1..3, including negatives
     * from hand-edited JSON, reads as "auto" rather than failing.
     */
    fun encoderName(): String = when (streamEncoder) {
        1 -> "nvenc"; 2 -> "mf-hw"; 3 -> "mf-sw"; else -> "auto"
    }
    fun decoderName(): String = when (streamDecoder) {
        1 -> "hardware"; 2 -> "software"; else -> "auto"
    }
    /**
     * The stored value 2 is named "hevc" here, though the field comment calls it h265; both mean
     * the same codec.
     */
    fun codecName(): String = when (streamCodec) {
        1 -> "h264"; 2 -> "hevc"; 3 -> "av1"; else -> "auto"
    }
    /**
     * Values outside 1..4 give "auto", so 0 and unknown values behave the same.
     */
    fun colorName(): String = when (streamColor) {
        1 -> "8bit"; 2 -> "10bit"; 3 -> "444"; 4 -> "hdr"; else -> "auto"
    }

    /**
     * Writes every persisted field, with hasPassword deliberately left out, so a round trip
     * through fromJson always comes back with hasPassword = false. A new field needs a key here
     * and a matching read with the same default in fromJson, or it is silently lost.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("host", host)
        .put("rdpPort", rdpPort)
        .put("username", username)
        .put("domain", domain)
        .put("fidoRequired", fidoRequired)
        .put("gateHost", gateHost)
        .put("gatePort", gatePort)
        .put("gateThumbprint", gateThumbprint)
        .put("gatePlatform", gatePlatform)
        .put("rdpServer", rdpServer)
        .put("protocol", if (protocol == Protocol.Stream) "stream" else "rdp")
        .put("streamBias", streamBias)
        .put("streamAuto", streamAuto)
        .put("streamAudio", streamAudio)
        .put("streamMicrophone", streamMicrophone)
        .put("streamOpus", streamOpus)
        .put("streamDirection", streamDirection)
        .put("streamCaptureMouse", streamCaptureMouse)
        .put("streamFitDisplay", streamFitDisplay)
        .put("streamEncoder", streamEncoder)
        .put("streamDecoder", streamDecoder)
        .put("streamCodec", streamCodec)
        .put("streamColor", streamColor)
        .put("streamMaxFps", streamMaxFps)
        .put("streamOverlay", streamOverlay)
        .put("touchMode", touchMode)
        .put("gamepadLayout", gamepadLayout)
        .put("rdpWidth", rdpWidth)
        .put("rdpHeight", rdpHeight)
        .put("rdpColorDepth", rdpColorDepth)
        .put("rdpSound", rdpSound)
        .put("rdpScale", rdpScale)
        .put("notes", notes)
        .put("createdAt", createdAt)
        .put("lastConnectedAt", lastConnectedAt)
        .put("connectCount", connectCount)
        .put("sortOrder", sortOrder)
        .put("lastKeyKind", lastKeyKind)

    companion object {
        // Reading never throws on a missing key: absent strings become "" (org.json optString),
        // absent numbers and flags take the same defaults as the constructor, so a JSON object
        // from before a field existed still loads. Values of the wrong type fall back to those
        // defaults too.
        fun fromJson(o: JSONObject): Session = Session(
            id = o.optString("id"),
            label = o.optString("label"),
            host = o.optString("host"),
            rdpPort = o.optInt("rdpPort", 3389),
            username = o.optString("username"),
            domain = o.optString("domain"),
            fidoRequired = o.optBoolean("fidoRequired", true),
            gateHost = o.optString("gateHost"),
            gatePort = o.optInt("gatePort", DEFAULT_GATE_PORT),
            gateThumbprint = o.optString("gateThumbprint"),
            gatePlatform = o.optString("gatePlatform"),
            rdpServer = o.optString("rdpServer"),
            protocol = if (o.optString("protocol") == "rdp") Protocol.Rdp else Protocol.Stream,
            streamBias = o.optInt("streamBias", 50),
            streamAuto = o.optBoolean("streamAuto", true),
            streamAudio = o.optBoolean("streamAudio", true),
            streamMicrophone = o.optBoolean("streamMicrophone", false),
            streamOpus = o.optBoolean("streamOpus", false),
            streamDirection = o.optInt("streamDirection", 0),
            streamCaptureMouse = o.optBoolean("streamCaptureMouse", false),
            streamFitDisplay = o.optBoolean("streamFitDisplay", false),
            streamEncoder = o.optInt("streamEncoder", 0),
            streamDecoder = o.optInt("streamDecoder", 0),
            streamCodec = o.optInt("streamCodec", 0),
            streamColor = o.optInt("streamColor", 0),
            streamMaxFps = o.optInt("streamMaxFps", 0),
            streamOverlay = o.optBoolean("streamOverlay", false),
            touchMode = o.optInt("touchMode", 0),
            gamepadLayout = o.optString("gamepadLayout"),
            rdpWidth = o.optInt("rdpWidth", 0),
            rdpHeight = o.optInt("rdpHeight", 0),
            rdpColorDepth = o.optInt("rdpColorDepth", 16),
            rdpSound = o.optBoolean("rdpSound", false),
            rdpScale = o.optInt("rdpScale", 100),
            notes = o.optString("notes"),
            createdAt = o.optLong("createdAt", 0),
            lastConnectedAt = o.optLong("lastConnectedAt", 0),
            connectCount = o.optLong("connectCount", 0),
            sortOrder = o.optInt("sortOrder", 0),
            // hasPassword is not part of the JSON form.
            hasPassword = false,
            lastKeyKind = o.optString("lastKeyKind"),
        )
    }
}
