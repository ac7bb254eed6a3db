/*
 * Draws an on-screen gamepad over the viewer and turns touches into Msg.Gamepad snapshots. On each
 * down, onTouchEvent binds a free control under the finger to that pointer id. applyControl then
 * writes the control's effect into the shared state object, and releaseControl undoes it when the
 * pointer lifts. After each handled event, flush compares state with the last emitted copy and
 * calls onState only when contentEquals reports a difference. In editMode, touches go to
 * onEditTouch and move controls without touching state. layoutJson and applyLayout save and
 * restore positions as fractions of the view size, so restoring needs the view sized and its
 * controls built.
 */
package com.nordavex.rdpfido.viewer.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.nordavex.rdpfido.stream.Msg
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.min

/**
 * Touch-overlay virtual gamepad. Feeds state to [onState] on every change.
 * Multi-touch: each control owns its pointer. In [editMode], drag any control
 * to reposition it; layouts serialize as fractions of the view size.
 */
class VirtualGamepadView(context: Context) : View(context) {

    enum class Kind { StickL, StickR, Dpad, Button, Trigger }

    /**
     * One on-screen control. cx, cy and radius are mutable so layout code can move it, while id,
     * kind, bit and label are fixed at construction. The id is how applyLayout matches saved
     * entries and how a Trigger picks left or right.
     */
    class Control(
        val id: String,
        val kind: Kind,
        var cx: Float, var cy: Float,   // center, pixels
        var radius: Float,
        val bit: Int = 0,               // button bit mask
        val label: String = ""
    ) {
        // live state
        var pointer: Int = -1
        /**
         * stickX and stickY hold the thumb offset in units of radius and are used only for
         * drawing; the axes sent out live in the view's state. A pointer of -1 means no finger
         * owns the control.
         */
        var stickX = 0f; var stickY = 0f      // -1..1 for sticks
        var pressed = false

        fun hit(x: Float, y: Float): Boolean {
            // Sticks accept touches 1.6 times their radius from center and other controls 1.15
            // times, so with radius 100 a stick responds up to 160 px away and a button up to 115
            // px.
            val r = radius * if (kind == Kind.StickL || kind == Kind.StickR) 1.6 else 1.15
            return hypot((x - cx).toDouble(), (y - cy).toDouble()) <= r
        }
    }

    /** Control opacity; redraws on change. */
    var opacity: Float = 0.55f
        set(v) { field = v; invalidate() }

    /**
     * List order matters: touch and edit hit tests take the first match, so where controls overlap
     * the earlier one wins.
     */
    val controls = ArrayList<Control>()
    var editMode = false
        set(v) { field = v; invalidate() }

    /**
     * Copied into every snapshot by flush; changing it alone emits nothing until the next touch
     * event or releaseAll.
     */
    var index = 0
    var onState: ((Msg.Gamepad) -> Unit)? = null

    /**
     * state is the live snapshot edited by applyControl and releaseControl and read by onDraw for
     * the D-pad highlights; last holds what onState was last given.
     */
    private val state = Msg.Gamepad()
    private val last = Msg.Gamepad()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private var editing: Control? = null
    /**
     * Offset from the finger to the control center at the start of an edit drag, kept so the
     * control moves without jumping under the finger.
     */
    private var editDx = 0f; private var editDy = 0f

    fun defaultLayout(w: Int, h: Int) {
        controls.clear()
        // Sizes and positions come from the shorter side; on 1920 by 1080, u is 90, putting the
        // left stick at (234, 828) with radius 126.
        val u = min(w, h) / 12f          // one "unit" for sizing
        // Left stick (bottom-left)
        controls += Control("ls", Kind.StickL, u * 2.6f, h - u * 2.8f, u * 1.4f)
        // Right stick (bottom-right)
        controls += Control("rs", Kind.StickR, w - u * 5.2f, h - u * 1.8f, u * 1.1f)
        // D-pad (bottom-center-left)
        controls += Control("dpad", Kind.Dpad, u * 5.4f, h - u * 1.9f, u * 1.3f)
        // Face buttons (bottom-right cluster)
        val fx = w - u * 2.4f; val fy = h - u * 3.6f; val fr = u * 0.55f; val sp = u * 0.9f
        // Face buttons sit one spacing sp from (fx, fy) in each direction: A below, Y above, X
        // left and B right.
        controls += Control("a", Kind.Button, fx, fy + sp, fr, 4096, "A")
        controls += Control("b", Kind.Button, fx + sp, fy, fr, 8192, "B")
        controls += Control("x", Kind.Button, fx - sp, fy, fr, 16384, "X")
        controls += Control("y", Kind.Button, fx, fy - sp, fr, 32768, "Y")
        // Shoulders + triggers (top corners)
        controls += Control("lb", Kind.Button, u * 1.6f, u * 1.6f, u * 0.6f, 256, "LB")
        // Triggers carry no bit; applyControl sets leftTrigger or rightTrigger by id instead.
        controls += Control("lt", Kind.Trigger, u * 3.2f, u * 1.0f, u * 0.6f, label = "LT")
        controls += Control("rb", Kind.Button, w - u * 1.6f, u * 1.6f, u * 0.6f, 512, "RB")
        controls += Control("rt", Kind.Trigger, w - u * 3.2f, u * 1.0f, u * 0.6f, label = "RT")
        // Back / Start (small, top-center)
        controls += Control("back", Kind.Button, w / 2f - u * 1.2f, u * 0.9f, u * 0.45f, 32, "⧉")
        controls += Control("start", Kind.Button, w / 2f + u * 1.2f, u * 0.9f, u * 0.45f, 16, "≡")
        // Sticks buttons L3 / R3
        controls += Control("l3", Kind.Button, u * 1.0f, h - u * 5.0f, u * 0.45f, 64, "L3")
        controls += Control("r3", Kind.Button, w - u * 1.0f, h - u * 5.0f, u * 0.45f, 128, "R3")
    }

    /** Serialize current layout to a JSON string (positions as fractions of the view size). */
    fun layoutJson(): String {
        // x and y are divided by width and height, r by the shorter side; cx 234 on a 1920-wide
        // view saves as 0.121875.
        val arr = JSONArray()
        controls.forEach {
            arr.put(JSONObject().put("id", it.id)
                .put("x", (it.cx / width).toDouble()).put("y", (it.cy / height).toDouble())
                .put("r", (it.radius / min(width, height)).toDouble()))
        }
        return JSONObject().put("controls", arr).put("opacity", opacity.toDouble()).toString()
    }

    fun applyLayout(json: String) {
        // Positions are multiplied by the current size, so it returns while the view is unsized;
        // it also needs controls filled, which onSizeChanged does on the first size.
        if (json.isEmpty() || width == 0 || height == 0) return
        try {
            val o = JSONObject(json)
            // Goes through the opacity setter, which already invalidates.
            opacity = o.optDouble("opacity", opacity.toDouble()).toFloat()
            val arr = o.optJSONArray("controls") ?: return
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // Entries whose id matches no control are skipped, and controls absent from the
                // JSON keep their position. Any exception ends the loop, leaving controls updated
                // so far as they are.
                val ctrl = controls.firstOrNull { it.id == c.optString("id") } ?: continue
                ctrl.cx = (c.optDouble("x") * width).toFloat()
                ctrl.cy = (c.optDouble("y") * height).toFloat()
                ctrl.radius = (c.optDouble("r") * min(width, height)).toFloat()
            }
            invalidate()
        } catch (e: Exception) {
        }
    }

    /**
     * Only cx and cy are scaled; radius keeps its pixel value. Going from 1920 by 1080 to 1080 by
     * 1920 moves cx 234 to about 131.6.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The layout is built on the first size, from an empty list. A later resize from a known
        // size scales the positions; a first size with controls already present leaves them alone.
        if (controls.isEmpty() || (ow != 0 && oh != 0)) {
            if (controls.isEmpty()) defaultLayout(w, h) else {
                // scale existing positions to the new size
                controls.forEach { it.cx = it.cx / ow * w; it.cy = it.cy / oh * h }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Opacity 0.55 gives alpha 140; stick bases use half of that.
        val a = (opacity * 255).toInt()
        for (c in controls) {
            val faceColor = if (c.pressed) Color.argb(a, 255, 255, 255) else Color.argb(a, 40, 40, 40)
            val baseColor = Color.argb(a, 40, 40, 40)
            val ringColor = Color.argb(a, 230, 230, 230)
            stroke.color = ringColor
            when (c.kind) {
                Kind.StickL, Kind.StickR -> {
                    fill.color = Color.argb(a / 2, 40, 40, 40)
                    canvas.drawCircle(c.cx, c.cy, c.radius, fill)
                    canvas.drawCircle(c.cx, c.cy, c.radius, stroke)
                    fill.color = Color.argb(a, 200, 200, 200)
                    // The thumb moves at most 0.6 radius from center and has radius 0.45, so at
                    // full deflection its edge reaches 1.05 radius, just past the ring.
                    canvas.drawCircle(c.cx + c.stickX * c.radius * 0.6f,
                        c.cy + c.stickY * c.radius * 0.6f, c.radius * 0.45f, fill)
                }
                Kind.Dpad -> {
                    fill.color = baseColor
                    val r = c.radius; val t = r * 0.36f
                    canvas.drawRoundRect(RectF(c.cx - t, c.cy - r, c.cx + t, c.cy + r), t / 2, t / 2, fill)
                    canvas.drawRoundRect(RectF(c.cx - r, c.cy - t, c.cx + r, c.cy + t), t / 2, t / 2, fill)
                    canvas.drawRoundRect(RectF(c.cx - t, c.cy - r, c.cx + t, c.cy + r), t / 2, t / 2, stroke)
                    canvas.drawRoundRect(RectF(c.cx - r, c.cy - t, c.cx + r, c.cy + t), t / 2, t / 2, stroke)
                    fill.color = Color.argb(a, 220, 220, 220)
                    // D-pad bits: 1 up, 2 down, 4 left, 8 right
                    if (state.buttons and 1 != 0) canvas.drawCircle(c.cx, c.cy - r * 0.65f, t * 0.7f, fill)
                    if (state.buttons and 2 != 0) canvas.drawCircle(c.cx, c.cy + r * 0.65f, t * 0.7f, fill)
                    if (state.buttons and 4 != 0) canvas.drawCircle(c.cx - r * 0.65f, c.cy, t * 0.7f, fill)
                    if (state.buttons and 8 != 0) canvas.drawCircle(c.cx + r * 0.65f, c.cy, t * 0.7f, fill)
                }
                Kind.Button, Kind.Trigger -> {
                    fill.color = faceColor
                    if (c.kind == Kind.Trigger) {
                        // Triggers draw as a rounded bar 2.6 radius wide and 1.4 radius tall,
                        // filled and then outlined.
                        canvas.drawRoundRect(RectF(c.cx - c.radius * 1.3f, c.cy - c.radius * 0.7f,
                            c.cx + c.radius * 1.3f, c.cy + c.radius * 0.7f), c.radius * 0.4f, c.radius * 0.4f, fill)
                        canvas.drawRoundRect(RectF(c.cx - c.radius * 1.3f, c.cy - c.radius * 0.7f,
                            c.cx + c.radius * 1.3f, c.cy + c.radius * 0.7f), c.radius * 0.4f, c.radius * 0.4f, stroke)
                    } else {
                        canvas.drawCircle(c.cx, c.cy, c.radius, fill)
                        canvas.drawCircle(c.cx, c.cy, c.radius, stroke)
                    }
                    // Pressed labels turn dark on the white face and unpressed ones light on the
                    // dark face; the 0.32 radius baseline offset roughly centers the glyphs
                    // vertically.
                    text.color = Color.argb(a, if (c.pressed) 20 else 240, if (c.pressed) 20 else 240, if (c.pressed) 20 else 240)
                    text.textSize = c.radius * 0.9f
                    canvas.drawText(c.label, c.cx, c.cy + c.radius * 0.32f, text)
                }
            }
        }
        // The banner uses a fixed alpha so it stays visible at any opacity.
        if (editMode) {
            text.color = Color.argb(200, 255, 200, 0)
            text.textSize = 36f
            canvas.drawText("Drag controls to move them", width / 2f, 60f, text)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Edit mode bypasses state entirely, so nothing is flushed while controls are dragged.
        if (editMode) return onEditTouch(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex; val pid = e.getPointerId(i)
                val x = e.getX(i); val y = e.getY(i)
                // Only a control not already owned by another pointer can be taken, so a second
                // finger on a held button falls through to the next overlapping control or to
                // nothing. A touch that hits none returns early, with no flush or redraw.
                controls.firstOrNull { it.pointer < 0 && it.hit(x, y) }?.let {
                    it.pointer = pid; it.pressed = true
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    applyControl(it, x, y)
                } ?: return true
            }
            // MOVE events carry every active pointer, so each one is routed to the control it
            // owns, and unowned pointers are ignored.
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val pid = e.getPointerId(i)
                    val c = controls.firstOrNull { it.pointer == pid } ?: continue
                    applyControl(c, e.getX(i), e.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // UP and CANCEL end the gesture and free every owned control; POINTER_UP frees
                // only the control held by the lifting pointer.
                val all = e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL
                val pid = e.getPointerId(e.actionIndex)
                controls.forEach { c ->
                    if (c.pointer >= 0 && (all || c.pointer == pid)) {
                        c.pointer = -1; c.pressed = false; releaseControl(c)
                    }
                }
            }
        }
        // Runs after every handled event; flush itself decides whether onState fires.
        flush(); invalidate()
        return true
    }

    private fun applyControl(c: Control, x: Float, y: Float) {
        when (c.kind) {
            Kind.StickL, Kind.StickR -> {
                // The offset is in units of radius and clamped to the unit circle. A touch two
                // radii to the right gives dx 2 and m 2, then dx 1, which sends 32767 on that
                // stick's X axis.
                var dx = (x - c.cx) / c.radius; var dy = (y - c.cy) / c.radius
                val m = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (m > 1f) { dx /= m; dy /= m }
                c.stickX = dx; c.stickY = dy
                val ax = (dx * 32767).toInt().coerceIn(-32768, 32767)
                val ay = (-dy * 32767).toInt().coerceIn(-32768, 32767)   // screen-down → axis-up
                if (c.kind == Kind.StickL) { state.leftX = ax; state.leftY = ay }
                else { state.rightX = ax; state.rightY = ay }
            }
            Kind.Dpad -> {
                val dx = x - c.cx; val dy = y - c.cy
                // The four D-pad bits are rebuilt on every move while the other buttons are kept.
                var b = state.buttons and 0xf.inv()
                // A quarter-radius dead zone. With radius 100, a touch at dx -30, dy 40 sets left
                // and down, bits 4 and 2, for 6, while dx 20 alone sets nothing.
                val t = c.radius * 0.25f
                if (dx < -t) b = b or 4
                if (dx > t) b = b or 8
                if (dy < -t) b = b or 1
                if (dy > t) b = b or 2
                state.buttons = b
            }
            Kind.Button -> state.buttons = state.buttons or c.bit
            // Triggers are digital here: pressing sends 255 and releasing sends 0. Any id other
            // than lt drives the right trigger.
            Kind.Trigger -> if (c.id == "lt") state.leftTrigger = 255 else state.rightTrigger = 255
        }
    }

    private fun releaseControl(c: Control) {
        when (c.kind) {
            Kind.StickL -> { c.stickX = 0f; c.stickY = 0f; state.leftX = 0; state.leftY = 0 }
            Kind.StickR -> { c.stickX = 0f; c.stickY = 0f; state.rightX = 0; state.rightY = 0 }
            // Clears all four D-pad bits, matching the full rebuild in applyControl.
            Kind.Dpad -> state.buttons = state.buttons and 0xf.inv()
            Kind.Button -> state.buttons = state.buttons and c.bit.inv()
            Kind.Trigger -> if (c.id == "lt") state.leftTrigger = 0 else state.rightTrigger = 0
        }
    }

    private fun flush() {
        // index is written before the comparison, so a changed index alone also counts as a
        // change.
        state.index = index
        if (!state.contentEquals(last)) {
            last.copyFrom(state)
            // The listener gets a new Gamepad built from the fields, not state itself, so later
            // edits to state do not reach a value already delivered.
            onState?.invoke(Msg.Gamepad(state.index, state.buttons, state.leftTrigger, state.rightTrigger,
                state.leftX, state.leftY, state.rightX, state.rightY))
        }
    }

    fun releaseAll() {
        // Frees every control whether or not it was owned, then emits once if the result differs
        // from the last snapshot.
        controls.forEach { it.pointer = -1; it.pressed = false; releaseControl(it) }
        flush(); invalidate()
    }

    private fun onEditTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first pointer starts a drag, and any control under it can be picked,
                // owned or not.
                controls.firstOrNull { it.hit(e.x, e.y) }?.let {
                    editing = it; editPointer = e.getPointerId(0)
                    editDx = it.cx - e.x; editDy = it.cy - e.y
                }
            }
            MotionEvent.ACTION_MOVE -> editing?.let {
                // The clamp keeps the whole circle inside the view.
                it.cx = (e.x + editDx).coerceIn(it.radius, width - it.radius)
                it.cy = (e.y + editDy).coerceIn(it.radius, height - it.radius)
                invalidate()
            }
            // Lifting or cancelling ends the drag; the new position stays in cx and cy until
            // layoutJson saves it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> editing = null
        }
        return true
    }

    private var editPointer = -1
}
