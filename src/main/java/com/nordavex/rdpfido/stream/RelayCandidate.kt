/*
 * Holds a relay socket address together with its token and name.
 */
package com.nordavex.rdpfido.stream

import java.net.InetSocketAddress

data class RelayCandidate(
    val address: InetSocketAddress,
    val token: ByteArray,
    val name: String,
)
