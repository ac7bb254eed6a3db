/*
 * Unit tests for the viewer's input pieces. KeyMap turns key codes and characters into scancodes
 * with extended or shift flags. TouchInput turns finger events into calls on a PointerSink,
 * recorded as strings, in its touchpad and direct modes. VirtualGamepadView keeps its controls in
 * place as fractions of the view when resized. Timers inside TouchInput run on the main looper, so
 * the test advances it with idleFor.
 */
package com.nordavex.rdpfido.viewer.input

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputTest {

    @Test
    fun keysMapToSet1ScancodesWithTheirE0Flag() {
        // Formats each mapping as two hex digits plus "+E0" when extended; unmapped codes such as
        // BACK give null.
        fun key(code: Int) = KeyMap.forKeyCode(code)?.let { "%02X".format(it.scancode) + if (it.extended) "+E0" else "" }
        assertEquals(
            listOf("1E", "4B+E0", "1D", "1D+E0", "35", "35+E0", "4F", "4F+E0", null),
            listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT,
                KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_NUMPAD_DIVIDE, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_MOVE_END,
                KeyEvent.KEYCODE_BACK).map(::key),
        )
        // Each character pairs with the entry at its place: 'a' 1E, 'A' 1E with shift, '!' 02 with
        // shift, '/' 35, '?' 35 with shift, space 39, newline 1C, and 'é' has no mapping.
        assertEquals(listOf("1E", "1E^", "02^", "35", "35^", "39", "1C", null),
            "aA!/? \né".map { c -> KeyMap.forChar(c)?.let { "%02X".format(it.scancode) + if (it.shift) "^" else "" } })
    }

    @Test
    fun touchGesturesBecomeClicksMovesAndWheelNotches() {
        val out = ArrayList<String>()
        // Records every sink call as a string, in call order, for comparing with the expected
        // list.
        val touch = TouchInput(object : PointerSink {
            override fun mouseMove(dx: Int, dy: Int) { out += "move $dx,$dy" }
            override fun mouseButton(button: Int, down: Boolean) { out += "b$button ${if (down) "down" else "up"}" }
            override fun mouseAbsolute(fx: Double, fy: Double) { out += "at %.2f,%.2f".format(Locale.ROOT, fx, fy) }
            override fun wheel(delta: Int, horizontal: Boolean) { out += "wheel $delta${if (horizontal) " h" else ""}" }
        }, Handler(Looper.getMainLooper()))
        fun ev(action: Int, vararg xy: Float, at: Long = 0) {
            val n = xy.size / 2
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
            // Every pointer is a finger; the down time is 0 and the event time is at, so gestures
            // can be timed without a real clock.
            touch.onTouch(MotionEvent.obtain(0, at, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // Puts pointer index 1 into the action's index bits, as a second finger's down or up would
        // carry.
        fun second(action: Int) = action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        fun wait(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Ten milliseconds past the long-press timeout, so waiting this long turns a hold into a
        // long press.
        val longPress = ViewConfiguration.getLongPressTimeout() + 10L

        // Touchpad: a tap clicks (its release cut short by the next touch), two and three fingers
        // click right and middle, two fingers moving scroll, a hold then a drag presses and moves.
        ev(MotionEvent.ACTION_DOWN, 100f, 100f); ev(MotionEvent.ACTION_UP, 100f, 100f, at = 50)
        ev(MotionEvent.ACTION_DOWN, 100f, 100f); ev(second(MotionEvent.ACTION_POINTER_DOWN), 100f, 100f, 150f, 100f)
        ev(second(MotionEvent.ACTION_POINTER_UP), 100f, 100f, 150f, 100f); ev(MotionEvent.ACTION_UP, 100f, 100f, at = 80)
        ev(MotionEvent.ACTION_DOWN, 100f, 100f); ev(second(MotionEvent.ACTION_POINTER_DOWN), 100f, 100f, 150f, 100f)
        // Index 2 marks a third finger going down.
        ev(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 150f, 100f, 200f, 100f)
        ev(MotionEvent.ACTION_UP, 100f, 100f, at = 80)
        ev(MotionEvent.ACTION_DOWN, 100f, 100f); ev(second(MotionEvent.ACTION_POINTER_DOWN), 100f, 100f, 150f, 100f)
        // The two fingers first move down by 95 px, then right by 40 px; the expected output gives
        // two vertical notches of 120 and one horizontal notch of -120.
        ev(MotionEvent.ACTION_MOVE, 100f, 195f, 150f, 195f); ev(MotionEvent.ACTION_MOVE, 140f, 195f, 190f, 195f)
        ev(MotionEvent.ACTION_UP, 140f, 195f, at = 80)
        ev(MotionEvent.ACTION_DOWN, 100f, 100f); wait(longPress)
        // The 10 px drag after the hold is expected to arrive as a move of 16,0 between the press
        // and the release.
        ev(MotionEvent.ACTION_MOVE, 110f, 100f, at = 600); ev(MotionEvent.ACTION_UP, 110f, 100f, at = 700)
        assertEquals(listOf("b1 down", "b1 up", "b2 down", "b2 up", "b3 down", "b3 up", "wheel 120", "wheel 120",
            "wheel -120 h", "b1 down", "move 16,0", "b1 up"), out)

        // Direct: the pointer goes where the finger is within the video; a tap clicks there, a
        // hold clicks right, a drag presses and follows.
        out.clear()
        touch.mode = TouchInput.Mode.Direct
        // With these sizes, (60−10)/(101−1) = 0.50 and (45−20)/(51−1) = 0.50 match the tap's
        // expected position, and 110,70 gives 1.00,1.00.
        touch.videoLeft = 10f; touch.videoTop = 20f; touch.videoWidth = 101f; touch.videoHeight = 51f
        ev(MotionEvent.ACTION_DOWN, 60f, 45f); ev(MotionEvent.ACTION_UP, 60f, 45f, at = 50); wait(100)
        // A hold past the long-press timeout at the video's corner gives a right click there at
        // 0.00,0.00.
        ev(MotionEvent.ACTION_DOWN, 10f, 20f); wait(longPress); ev(MotionEvent.ACTION_UP, 10f, 20f, at = 600)
        ev(MotionEvent.ACTION_DOWN, 10f, 20f); ev(MotionEvent.ACTION_MOVE, 110f, 70f, at = 50); ev(MotionEvent.ACTION_UP, 110f, 70f, at = 90)
        assertEquals(listOf("at 0.50,0.50", "at 0.50,0.50", "b1 down", "b1 up", "at 0.00,0.00", "b2 down", "b2 up",
            "at 0.00,0.00", "at 1.00,1.00", "b1 down", "b1 up"), out)
    }

    @Test
    fun gamepadControlsFollowAResize() {
        val pad = VirtualGamepadView(ApplicationProvider.getApplicationContext())
        // The first layout is 1000 by 500; A's position is read after it.
        pad.layout(0, 0, 1000, 500)
        val a = pad.controls.single { it.id == "a" }
        val (x, y) = a.cx to a.cy
        // Turned: the controls keep their place as fractions of the view.
        pad.layout(0, 0, 500, 1000)
        // Turned to 500 by 1000, x halves and y doubles, so the control keeps the same fraction of
        // width and height.
        assertEquals(x / 2, a.cx, 0.01f)
        assertEquals(y * 2, a.cy, 0.01f)
    }
}
