package com.nordavex.rdpfido.stream

// the key/IV pairs for each direction of the datagram stream
class SessionKeys(
    val hostToViewer: DirectionKeys,
    val viewerToHost: DirectionKeys
)
