package com.nordavex.rdpfido.viewer

import com.nordavex.rdpfido.stream.SessionState

/** Snapshot of the viewer's health for the overlay and the log; times in milliseconds. */
class ViewerStats {
    var state = SessionState.Idle
    var peer = ""
    var decoder = ""
    var encoder = ""
    var codec = ""
    var width = 0
    var height = 0
    var fps = 0
    var hostWidth = 0
    var hostHeight = 0
    var bitrateMbps = 0.0
    var rttMs = 0.0
    var lossPercent = 0.0
    /** Decode time, smoothed. */
    var decodeMs = 0.0
    /** Capture to presentation, smoothed. */
    var e2eMs = 0.0
    /** Frames presented in the last second. */
    var presentFps = 0L
    /** Input mark to presentation, smoothed. */
    var clickMs = 0.0
    var framesPresented = 0L
    var framesDropped = 0L
    var framesDecoded = 0L
    var audioFrames = 0L
    var fecRecovered = 0L
    var framesLost = 0L
    var audioCodec = ""
    var viaRelay = false
    var datagramBytes = 0
}
