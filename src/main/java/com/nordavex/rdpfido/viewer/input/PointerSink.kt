/*
 * Receives pointer output as relative moves, button changes, normalized absolute positions and
 * wheel deltas.
 */
package com.nordavex.rdpfido.viewer.input

/** Pointer output used by TouchInput. */
interface PointerSink {
    fun mouseMove(dx: Int, dy: Int)
    fun mouseButton(button: Int, down: Boolean)
    fun mouseAbsolute(fx: Double, fy: Double)
    fun wheel(delta: Int, horizontal: Boolean)
}
