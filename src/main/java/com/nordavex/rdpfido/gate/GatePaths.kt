/*
 * Gathers the gate service's HTTP paths as compile-time constants, one per endpoint, all under the
 * /v1 prefix.
 */
package com.nordavex.rdpfido.gate

/**
 * Строки HTTP-путей gate-сервиса.
 */
object GatePaths {
    const val HELLO = "/v1/hello"
    const val ENROLL_BEGIN = "/v1/enroll/begin"
    const val ENROLL_FINISH = "/v1/enroll/finish"
    const val AUTH_BEGIN = "/v1/auth/begin"
    const val AUTH_FINISH = "/v1/auth/finish"
    const val REVOKE = "/v1/revoke"
    const val STREAM_OPEN = "/v1/stream/open"
}
