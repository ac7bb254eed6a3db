/*
 * Defines the shared wire vocabulary of the stream protocol: datagram framing sizes, relay
 * rendezvous packet types and statuses, channel and role ids, timing intervals, MTU probe sizes,
 * and the numeric ids for envelope kinds and for reliable and input message types. Most entries
 * are compile-time constants; the MTU size list and the shard payload sizes are computed once when
 * the object initialises. codecName and formatName turn numeric codec and color-format ids into
 * display text.
 */
package com.nordavex.rdpfido.stream

object Protocol {
    const val VERSION = 1L

    // --- Outer datagram framing (never encrypted) ---
    const val PT_HANDSHAKE = 1           // [type][conn id][packet#=0] plaintext
    const val PT_DATA = 2
    /**
     * With TAG_SIZE, every sealed datagram carries 29 bytes of overhead beyond its plaintext.
     */
    const val HEADER_SIZE = 13           // 1 type + 4 conn id + 8 packet#
    const val TAG_SIZE = 16

    // Outer-datagram relay rendezvous:
    const val PT_RELAY_PROBE = 16        // fixed 9 bytes
    const val PT_RELAY_PROBE_ACK = 17
    const val PT_RELAY_BIND = 18         // [type][16-byte token]    fixed 18 bytes
    const val PT_RELAY_BIND_ACK = 19

    /**
     * Relay probe and bind packets are matched by exact length; bind is one type byte plus a
     * RELAY_TOKEN_SIZE token.
     */
    const val RELAY_PROBE_SIZE = 9
    const val RELAY_BIND_SIZE = 18
    const val RELAY_TOKEN_SIZE = 16

    /**
     * Status values for relay rendezvous, kept separate from the PT_RELAY_* packet types.
     */
    const val RELAY_BOUND = 0
    const val RELAY_PAIRED = 1
    const val RELAY_REFUSED = 2

    /**
     * Timing values here and below are milliseconds.
     */
    const val RELAY_PROBE_INTERVAL_MS = 300
    const val RELAY_BIND_INTERVAL_MS = 500
    const val RELAY_DELAY_MS = 1500

    // --- Channels ---
    const val CH_CONTROL = 0
    const val CH_INPUT = 1
    const val CH_FILE = 2
    const val CH_COUNT = 3

    const val ROLE_HOST = 1
    const val ROLE_VIEWER = 2

    const val DEFAULT_STREAM_PORT = 7441
    const val MAX_DATAGRAM = 1200
    const val MAX_DATAGRAM_PROBED = 1472
    const val DATAGRAM_BUFFER = 1536
    /**
     * 1200 - 13 - 16 = 1171 bytes of plaintext for the default datagram size.
     */
    const val MAX_PLAINTEXT = MAX_DATAGRAM - HEADER_SIZE - TAG_SIZE
    /**
     * 1472 - 13 - 16 = 1443 bytes once a larger path MTU has been probed.
     */
    const val MAX_PLAINTEXT_PROBED = MAX_DATAGRAM_PROBED - HEADER_SIZE - TAG_SIZE

    // --- Reliability ---
    const val MAX_RELIABLE_FRAGMENT = 1100
    /**
     * 1048576 is 2^20 bytes.
     */
    const val MAX_RELIABLE_MESSAGE = 1048576
    /**
     * Bounds for the retransmission timeout, in milliseconds.
     */
    const val MIN_RTO_MS = 15
    const val MAX_RTO_MS = 500
    const val HANDSHAKE_TIMEOUT_MS = 10_000
    const val IDLE_TIMEOUT_MS = 8_000
    const val HELLO_INTERVAL_MS = 100
    const val PING_INTERVAL_MS = 250
    const val FEEDBACK_INTERVAL_MS = 20

    // --- PMTUD ---
    const val MTU_PROBE_INTERVAL_MS = 200
    const val MTU_PROBE_ATTEMPTS = 3
    const val MTU_RETRY_INTERVAL_MS = 3_000
    const val MTU_REPROBE_INTERVAL_MS = 30_000
    /**
     * Ascending candidate datagram sizes; the largest equals MAX_DATAGRAM_PROBED.
     */
    val MTU_PROBE_SIZES = intArrayOf(1400, 1452, 1472)

    // --- Video shards ---
    const val VIDEO_SHARD_HEADER_SIZE = 38
    const val MAX_BLOCKS_PER_FRAME = 64
    const val MAX_DATA_SHARDS_PER_BLOCK = 48
    const val MAX_PARITY_SHARDS_PER_BLOCK = 24
    /**
     * Computed at initialisation rather than const because it calls a function: 1171 - 41 = 1130
     * bytes.
     */
    val MAX_SHARD_PAYLOAD = shardPayloadFor(MAX_PLAINTEXT)
    /**
     * 1443 - 41 = 1402 bytes.
     */
    val MAX_SHARD_PAYLOAD_PROBED = shardPayloadFor(MAX_PLAINTEXT_PROBED)
    fun shardPayloadFor(plaintext: Int) = plaintext - 41

    // --- Message kinds ---
    const val RK_HELLO = 1
    const val RK_HELLO_ACK = 2
    const val RK_PING = 3
    const val RK_PONG = 4
    const val RK_VIDEO_SHARD = 5
    const val RK_AUDIO_FRAME = 6
    const val RK_RELIABLE = 7
    const val RK_ACK = 8
    const val RK_FEEDBACK = 9
    const val RK_NACK = 10
    const val RK_CLOSE = 11
    const val RK_PADDING = 12
    const val RK_MTU_PROBE = 13
    const val RK_MTU_ACK = 14

    // --- Reliable-channel message types (inside the envelope body) ---
    const val MSG_STREAM_CONFIG = 1
    const val MSG_CURSOR_SHAPE = 2
    const val MSG_CURSOR_POSITION = 3
    const val MSG_HOST_STATS = 4
    const val MSG_STREAM_CONFIG_EX = 6
    const val MSG_HOST_STATS_EX = 7
    const val MSG_REQUEST_KEYFRAME = 20
    const val MSG_SET_QUALITY = 21
    const val MSG_VIEWER_INFO = 23
    const val MSG_VIEWER_INFO_EX = 26
    const val MSG_VIEWER_STATS = 22
    const val MSG_VIEWER_STATS_EX = 27
    const val MSG_SEND_SAS = 28
    const val MSG_FIT_DISPLAY = 29
    /**
     * Numbering is not in declaration order, so check the whole list for collisions before adding
     * an id.
     */
    const val MSG_GAMEPAD_RUMBLE = 5

    const val MSG_CLIPBOARD_TEXT = 60
    const val MSG_FILE_CAPS = 70

    // --- Input channel message types ---
    const val MSG_KEY = 40
    const val MSG_MOUSE_MOVE = 41
    const val MSG_MOUSE_ABSOLUTE = 42
    const val MSG_MOUSE_BUTTON = 43
    const val MSG_MOUSE_WHEEL = 44
    const val MSG_GAMEPAD = 45
    const val MSG_RELEASE_ALL = 46
    const val MSG_GAMEPAD_REMOVED = 47
    const val MSG_INPUT_MARK = 48

    const val KEY_DOWN = 1
    const val KEY_EXTENDED = 2

    // --- Shard flags ---
    const val SHARD_KEYFRAME = 1
    const val SHARD_RETRANSMIT = 2
    const val SHARD_AFTER_LOSS = 4

    // --- Close reasons ---
    const val CLOSE_NORMAL = 0
    const val CLOSE_TIMEOUT = 1
    const val CLOSE_PROTOCOL_ERROR = 2
    const val CLOSE_HOST_SHUTDOWN = 3
    const val CLOSE_REPLACED = 4

    // --- Codec & feature flags ---
    const val CODEC_H264 = 1
    const val CODEC_HEVC = 2
    const val CODEC_AV1 = 3

    /**
     * The format flags are bits that combine, e.g. FORMAT_10BIT or FORMAT_444 gives 3.
     */
    const val FORMAT_444 = 2     // 10-bit flag is FORMAT_10BIT -- independent axis, not one codec-format each
    const val FORMAT_10BIT = 1
    const val FORMAT_HDR_PQ = 4  // only meaningful together with FORMAT_10BIT

    // Low 3 bits of a color format: FORMAT_10BIT, FORMAT_444 and FORMAT_HDR_PQ.
    // Anything outside this set is reported but can't be decoded yet.
    private const val COLOR_FORMAT_MASK = 7
    /**
     * Named layouts cover six of the eight masked values; 4 and 6 (HDR_PQ without 10-bit) fall to
     * the unsupported branch.
     */
    private const val COLOR_FMT_420 = 0
    private const val COLOR_FMT_420_10BIT = 1
    private const val COLOR_FMT_444 = 2
    private const val COLOR_FMT_444_10BIT = 3
    private const val COLOR_FMT_420_HDR_PQ = 5
    private const val COLOR_FMT_444_HDR_PQ = 7

    /**
     * Any unknown codec id is reported as H.264.
     */
    fun codecName(c: Int) = when (c) { CODEC_HEVC -> "HEVC"; CODEC_AV1 -> "AV1"; else -> "H.264" }

    /**
     * Bits above the low three are ignored, e.g. 0x0B masks to 3 and reads as 10-bit 4:4:4.
     */
    fun formatName(f: Int) = when (f and COLOR_FORMAT_MASK) {
        COLOR_FMT_444_HDR_PQ -> "10-bit 4:4:4 HDR"
        COLOR_FMT_444_10BIT -> "10-bit 4:4:4"
        COLOR_FMT_444 -> "8-bit 4:4:4"
        COLOR_FMT_420_HDR_PQ -> "10-bit 4:2:0 HDR"
        COLOR_FMT_420_10BIT -> "10-bit 4:2:0"
        COLOR_FMT_420 -> "8-bit 4:2:0"
        else -> "HDR (unsupported layout)"
    }
    /**
     * Audio codec ids, a separate numbering from the video CODEC_* values.
     */
    const val AUDIO_PCM16 = 1
    const val AUDIO_IMA_ADPCM = 2
    const val AUDIO_OPUS = 3
}
