/*
 * Lists the error codes a gate reply can carry in its "error" field when "ok" is false.
 * GateClient.post copies that field into GateCallResult.errorCode, which can be matched against
 * these constants.
 */
package com.nordavex.rdpfido.gate

/** The error codes a gate can answer with. */
object GateErrors {
    const val GATE_EXPIRED = "gate_expired"
    /**
     * Several constant names differ from their wire values, and a match depends only on the string
     * value.
     */
    const val GEO_BLOCKED = "country_not_allowed"
    const val RATE_LIMITED = "rate_limited"
    const val UNKNOWN_CREDENTIAL = "unknown_credential"
    const val NO_CREDENTIALS = "no_credentials_enrolled"
    const val CHALLENGE_EXPIRED = "challenge_expired"
    const val REPLAY = "counter_replay"
    const val BAD_SIGNATURE = "bad_signature"
    const val USER_PRESENCE = "user_presence_required"
    const val STREAM_TOKEN = "bad_stream_token"
    const val STREAM_BUSY = "stream_busy"
    const val STREAM_DISABLED = "stream_disabled"
    const val STREAM_FAILED = "stream_start_failed"
    const val BAD_CODE = "bad_enrollment_code"
    const val BAD_REQUEST = "bad_request"
    const val INTERNAL = "internal_error"
}
