package com.nordavex.rdpfido.viewer.input

import android.os.Handler
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max

/**
 * Touch gesture recognizer. Translates finger motion and taps into mouse events.
 * All outputs go through an injected [PointerSink].
 *
 * Gesture model (Touchpad mode):
 *   one-finger move        -> relative move
 *   one-finger tap         -> left click
 *   one-finger hold+drag   -> press-drag-release (drag-to-select)
 *   two-finger tap         -> right click
 *   two-finger move        -> scrollwheel
 *   three-finger tap       -> middle click
 */
class TouchInput(
    private val sink: PointerSink,
    private val handler: Handler,
) {
    enum class Mode { Touchpad, Direct }

    var mode: Mode = Mode.Touchpad
    /** Absolute mode: local pixel offset of the letterboxed video within the view, and scale. */
    var videoLeft = 0f
    var videoTop = 0f
    var videoWidth = 1f
    var videoHeight = 1f

    /** Pointer speed. */
    var sensitivity = 1.6f

    /**
     * Twice the system touch slop, so small jitter still counts as a tap and does not cancel the
     * long-press.
     */
    private val tapSlop = ViewConfiguration.getTouchSlop() * 2f
    private val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()

    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var residualX = 0f
    private var residualY = 0f
    private var moved = false
    private var dragging = false
    private var maxFingers = 0
    private var fingers = 0

    private var scrollAccumY = 0f
    private var scrollAccumX = 0f

    private var lastTapMs = 0L
    private var downTimeMs = 0L
    private var longPressRunnable: Runnable? = null
    private var pendingRelease: Runnable? = null

    private fun cancelLongPress() {
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
    }

    fun onTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch flushes a pending tap release right away.
                pendingRelease?.let { handler.removeCallbacks(it); it.run(); pendingRelease = null }
                fingers = 1
                maxFingers = 1
                moved = false
                dragging = false
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                downTimeMs = e.eventTime
                scrollAccumX = 0f; scrollAccumY = 0f
                if (mode == Mode.Direct) {
                    // Park the remote pointer where the finger is so the next press lands correctly.
                    sink.mouseAbsolute(normX(e.x), normY(e.y))
                    // Long-press (still finger) in direct mode = right-click at the finger.
                    val r = Runnable { sink.mouseButton(2, true); sink.mouseButton(2, false); moved = true }
                    longPressRunnable = r
                    handler.postDelayed(r, longPressMs)
                } else {
                    // Touchpad: long-press = press & HOLD the left button for drag-select/move.
                    val r = Runnable { dragging = true; sink.mouseButton(1, true) }
                    longPressRunnable = r
                    handler.postDelayed(r, longPressMs)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                fingers = e.pointerCount
                maxFingers = maxOf(maxFingers, fingers)
                // Cancelling here also stops a touchpad long-press from starting a drag during a
                // two-finger gesture.
                cancelLongPress() // a second finger => not a single-finger hold/drag
                lastX = e.getX(0); lastY = e.getY(0)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                fingers = e.pointerCount - 1
                // When pointer 0 lifts, the remaining finger is at index 1, so tracking continues
                // from it and the next move gives no jump.
                val idx = if (e.actionIndex == 0 && e.pointerCount > 1) 1 else 0
                lastX = e.getX(idx); lastY = e.getY(idx)
            }
            MotionEvent.ACTION_MOVE -> {
                val x = e.getX(0); val y = e.getY(0)
                val dx = x - lastX; val dy = y - lastY
                if (!moved && (abs(x - downX) > tapSlop || abs(y - downY) > tapSlop)) {
                    moved = true
                    cancelLongPress()
                }
                if (fingers >= 2) {
                    // Two-finger motion -> scrollwheel, one notch per 40px.
                    scrollAccumY += dy
                    scrollAccumX += dx
                    // The remainder carries over, e.g. 95px of scroll sends two notches of 120 and
                    // keeps 15px for the next move.
                    while (abs(scrollAccumY) >= 40f) {
                        sink.wheel(if (scrollAccumY > 0) 120 else -120, horizontal = false)
                        scrollAccumY -= if (scrollAccumY > 0) 40f else -40f
                    }
                    while (abs(scrollAccumX) >= 40f) {
                        // Horizontal sign is inverted relative to vertical: moving right by 40px
                        // sends -120.
                        sink.wheel(if (scrollAccumX > 0) -120 else 120, horizontal = true)
                        scrollAccumX -= if (scrollAccumX > 0) 40f else -40f
                    }
                } else if (moved || dragging) {
                    if (mode == Mode.Direct) {
                        // Absolute: move the pointer to the finger, press/drag while down.
                        sink.mouseAbsolute(normX(x), normY(y))
                        if (!dragging) { dragging = true; sink.mouseButton(1, true) }
                    } else {
                        // Touchpad: relative deltas with mild acceleration.
                        val speed = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                        // Gain is 1 up to 20px per event and rises linearly after, e.g. 80px gives
                        // 2x.
                        val accel = 1f + (if (speed > 20f) (speed - 20f) / 60f else 0f)
                        val fx = dx * sensitivity * accel + residualX
                        val fy = dy * sensitivity * accel + residualY
                        val ix = fx.toInt(); val iy = fy.toInt()
                        // Fractions dropped by toInt are kept and added to the next move so slow
                        // motion is not lost; toInt truncates toward zero, so negative remainders
                        // carry too.
                        residualX = fx - ix; residualY = fy - iy
                        sink.mouseMove(ix, iy)
                    }
                }
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelLongPress()
                // Taps longer than 300ms are ignored even without motion, though a touchpad hold
                // past the long-press timeout has already become a drag.
                val quick = (e.eventTime - downTimeMs) < 300
                if (dragging) {
                    sink.mouseButton(1, false) // end of long-press drag
                    dragging = false
                } else if (!moved && quick && e.actionMasked == MotionEvent.ACTION_UP) {
                    when {
                        maxFingers >= 3 -> { sink.mouseButton(3, true); sink.mouseButton(3, false) }
                        maxFingers == 2 -> { sink.mouseButton(2, true); sink.mouseButton(2, false) }
                        else -> {
                            // Single-finger tap = left click: press now, release after 60ms.
                            // A new touch before then releases it early.
                            if (mode == Mode.Direct) sink.mouseAbsolute(normX(e.x), normY(e.y))
                            sink.mouseButton(1, true)
                            val rel = Runnable { sink.mouseButton(1, false); pendingRelease = null }
                            pendingRelease = rel
                            handler.postDelayed(rel, 60)
                            lastTapMs = e.eventTime
                        }
                    }
                }
                // maxFingers is left as is; the next ACTION_DOWN resets it.
                fingers = 0
            }
        }
        return true
    }

    // Map a local view pixel to normalized [0,1] across the video rect.
    private fun normX(x: Float): Double = ((x - videoLeft) / max(videoWidth - 1f, 1f)).toDouble()
    private fun normY(y: Float): Double = ((y - videoTop) / max(videoHeight - 1f, 1f)).toDouble()
}
