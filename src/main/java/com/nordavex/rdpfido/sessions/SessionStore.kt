package com.nordavex.rdpfido.sessions

/**
 * Pure target parsing. Accepts these input forms: `host`, `host:port`, `[ipv6]:port` (an IPv6
 * literal with port, which bare `contains(":")` checks get wrong), and `rdp://host[:port]`.
 * Returns null when the input is empty or a given port is not a number.
 */
fun parseTarget(input: String, defaultPort: Int = 3389): Pair<String, Int>? {
    var s = input.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("rdp://", ignoreCase = true)) s = s.substring("rdp://".length)
    // UNC-style prefix: \\host
    if (s.startsWith("\\\\")) s = s.substring(2)
    s = s.trimEnd('/')
    if (s.startsWith("[")) {                      // [::1] or [::1]:3389
        val close = s.indexOf(']')
        if (close < 0) return null
        val host = s.substring(1, close)
        val rest = s.substring(close + 1)
        val port = when {
            // "[::1]:abc" returns null; "[::1]" with no port suffix takes the default port.
            rest.startsWith(":") -> rest.substring(1).toIntOrNull() ?: return null
            else -> defaultPort
        }
        return host to port
    }
    // Exactly one colon that is not part of an IPv6 literal => host:port.
    val colons = s.count { it == ':' }
    // A bare IPv6 literal such as "::1" has several colons, so it is kept whole with the default
    // port; "host:3390" gives ("host", 3390).
    return if (colons == 1) {
        val idx = s.indexOf(':')
        val port = s.substring(idx + 1).toIntOrNull() ?: return null
        s.substring(0, idx) to port
    } else {
        s to defaultPort
    }
}
