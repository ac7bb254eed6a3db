package com.nordavex.rdpfido.stream

// Session lifecycle.
enum class SessionState { Idle, Connecting, Connected, Closed }
