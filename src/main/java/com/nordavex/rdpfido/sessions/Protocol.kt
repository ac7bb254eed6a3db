package com.nordavex.rdpfido.sessions

/** How a session reaches its desktop: handed to an RDP client, or played by the app's own stream. */
enum class Protocol { Rdp, Stream }
