/*
 * Holds mutable viewer settings: a session config that must be assigned before it is read, plus
 * defaults for stream, audio, decoder preference and display.
 */
package com.nordavex.rdpfido.viewer

import com.nordavex.rdpfido.stream.SessionConfig

class ViewerOptions {
    lateinit var session: SessionConfig
    var bias = 50
    var automatic = true
    var audio = true
    var opus = true
    var decoder = "auto"               // auto / hardware / software
    var microphone = false
    var maxFps = 0
    var fitDisplay = false
    var displayWidth = 1920
    var displayHeight = 1080
    var refreshMillihz = 60000L
    var title = ""
}
