/*
 * Runs the stream viewer end to end: a GateServer, a StreamHost attached to it, and a MainActivity
 * built in setUp. connect() stores and enrolls a Stream session with the phone key, runs the
 * connect flow, and builds StreamActivity from the intent it starts. It then hands the viewer a
 * real Surface and waits for decoded video. The tests read what reached the host (input, closes)
 * and the device (decoded units, audio, clipboard), and what the gate says about grants.
 * VideoDecoderStandIn.units keeps growing across connects in a test, so waits count from a size
 * taken just before.
 */
package com.nordavex.rdpfido.viewer

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.sessions.Protocol
import com.nordavex.rdpfido.sessions.Session
import com.nordavex.rdpfido.ui.MainActivity
import com.nordavex.rdpfido.viewer.input.VirtualGamepadView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import stubs.device.BiometricStandIn
import stubs.device.DeviceStandIns
import stubs.gate.GateServer
import stubs.stream.StreamHost
import stubs.stream.StreamRun
import stubs.stream.VideoDecoderStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricStandIn::class])
class StreamActivityTest {
    /**
     * Set up anew before each test; one test replaces the host.
     */
    private lateinit var gate: GateServer
    private lateinit var host: StreamHost
    private lateinit var main: MainActivity
    /**
     * A thread-safe list, written by the audio listener and read by await on the test thread.
     */
    private val audio = CopyOnWriteArrayList<Pair<ByteArray, AudioFormat>>()

    /**
     * The property's value before the test, restored in tearDown.
     */
    private val activityContexts = System.getProperty(ACTIVITY_CONTEXTS)

    @Before
    fun setUp() {
        // Flows asks the activity for its display; Robolectric gives activities a display only so.
        System.setProperty(ACTIVITY_CONTEXTS, "true")
        DeviceStandIns.install(ApplicationProvider.getApplicationContext())
        VideoDecoderStandIn.install()
        // Keeps a copy of each buffer with its format, so later checks compare what was written
        // then.
        ShadowAudioTrack.addAudioDataListener { _, bytes, format -> audio.add(bytes.copyOf() to format) }
        gate = GateServer(port = 0, enrollmentCode = "424242").start()
        host = StreamHost().start().attach(gate)
        // setup() brings MainActivity to resumed; its flows object runs the enroll and connect
        // calls below.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The host is stopped before the gate, then the activity-contexts property is put back or
        // cleared to match how it was.
        host.stop()
        gate.stop()
        if (activityContexts == null) System.clearProperty(ACTIVITY_CONTEXTS) else System.setProperty(ACTIVITY_CONTEXTS, activityContexts)
    }

    @Test
    fun connectPlaysTheStreamAndSendsInputUntilLeft() {
        val viewer = connect(touchMode = 0, overlay = true)
        val activity = viewer.get()
        val s = stream()
        // The first frame decoded is a keyframe the host sent, the decoder configured from its SPS
        // and PPS; the frames after it are the host's, in its order.
        val units = VideoDecoderStandIn.units
        // For each decoded unit, the index of the first equal frame the host sent; -1 would mean a
        // unit the host never sent.
        val order = units.map { u -> s.frames.indexOfFirst { it.contentEquals(u) } }
        // Every index is found and strictly increasing, so units arrive in the host's order with
        // no repeats.
        assertTrue(order.toString(), order.all { it >= 0 } && order.zipWithNext().all { (a, b) -> a < b })
        assertEquals(0x67, units[0][4].toInt())
        // The decoder's two configuration buffers are expected to be the first 13 bytes of that
        // unit and its bytes 13 to 20.
        assertArrayEquals(arrayOf(units[0].copyOfRange(0, 13), units[0].copyOfRange(13, 21)), VideoDecoderStandIn.csd.toTypedArray())
        // Audio reaches the track as the host's samples, 48 kHz stereo PCM16.
        await("audio") { audio.isNotEmpty() }
        val (bytes, format) = audio[0]
        // Each host audio block carries one leading byte before the samples, dropped before
        // comparing.
        assertTrue(s.audioBlocks.any { it.copyOfRange(1, it.size).contentEquals(bytes) })
        assertEquals(48000 to 2, format.sampleRate to format.channelCount)

        // Touchpad: a tap clicks, a drag moves the pointer; keys go as scancodes.
        val root = root(activity)
        touch(root, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(root, MotionEvent.ACTION_UP, 100f, 100f)
        // Lets 100 ms of main-looper time run so the tap's release goes out before the drag
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        touch(root, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(root, MotionEvent.ACTION_MOVE, 140f, 100f)
        touch(root, MotionEvent.ACTION_UP, 140f, 100f)
        for ((action, code) in listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_A,
                KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_DPAD_LEFT)) activity.dispatchKeyEvent(KeyEvent(action, code))
        // Six messages: two button events from the tap, one move from the drag and three key
        // events.
        val input = input(s, 6)
        // Only the tap sends button messages; the hold-free drag sends none.
        assertEquals(listOf("2b0101", "2b0100"), input.filter { it.startsWith("2b") })
        val move = input.single { it.startsWith("29") }.toBytes()
        // Both fields are read as unsigned little-endian; 1..32767 means a positive horizontal
        // move, and 0 means no vertical one.
        assertTrue(u16(move, 1) in 1..32767 && u16(move, 3) == 0)
        // The second byte of each key message matches KeyMap's scancodes in InputTest: 1E for A
        // and 4B for the left arrow.
        assertEquals(listOf("281e0001", "281e0000", "284b0003"), input.filter { it.startsWith("28") })

        // The overlay shows the viewer's stats; host clipboard text lands on the phone's clipboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // single() fails unless the content holds exactly one TextView child.
        val overlay = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertTrue(overlay.text.toString(), overlay.text.contains("${StreamHost.WIDTH}x${StreamHost.HEIGHT}@10") &&
            overlay.text.contains(StreamHost.ENCODER))
        host.sendClipboard(s, "from the host")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        await("clipboard") { clipboard.primaryClip?.getItemAt(0)?.text == "from the host" }

        // Leaving ends the stream at the host and revokes the grant at the gate.
        assertEquals(1, gate.grantCount)
        // Destroying the viewer is what closes the stream and revokes the grant, checked next.
        viewer.pause().stop().destroy()
        await("closed and revoked") { s.closed && gate.grantCount == 0 }
        assertTrue(Log.lines().any { it.contains("session ended: closed locally") })
    }

    @Test
    fun directTouchAndTheGamepadReachTheHost() {
        // Direct: a tap at the middle of the video places the pointer there and clicks.
        val direct = connect(touchMode = 1)
        val root = root(direct.get())
        touch(root, MotionEvent.ACTION_DOWN, root.width / 2f, root.height / 2f)
        touch(root, MotionEvent.ACTION_UP, root.width / 2f, root.height / 2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val first = stream()
        val sent = input(first, 4).map { it.toBytes() }
        // The absolute pointer message is the one whose first byte is 42 (hex 2a).
        val absolute = sent.first { it[0].toInt() == 42 }
        // Both 16-bit fields are expected within 700 of 32767 for a tap at the middle of the view.
        for (at in intArrayOf(1, 3)) assertEquals(32767.0, u16(absolute, at).toDouble(), 700.0)
        assertEquals(listOf("2b0101", "2b0100"), sent.map { it.hex() }.filter { it.startsWith("2b") })
        direct.pause().stop().destroy()
        // Waits for the flow to go idle as well as the stream to close, since the next connect
        // starts a new flow.
        await("first stream closed") { first.closed && main.flows.busyTitle == null }

        // Gamepad: pressing A and letting go sends the pad's state each time.
        val pad = connect(touchMode = 2)
        val padRoot = root(pad.get())
        // The gamepad is the single VirtualGamepadView among the content's children.
        val view = (0 until padRoot.childCount).map { padRoot.getChildAt(it) }.filterIsInstance<VirtualGamepadView>().single()
        val a = view.controls.single { it.id == "a" }
        touch(padRoot, MotionEvent.ACTION_DOWN, a.cx, a.cy)
        touch(padRoot, MotionEvent.ACTION_UP, a.cx, a.cy)
        // stream() looks up the newest stream by the gate's last connection id, so this is the pad
        // session's stream.
        val states = input(stream(), 2).filter { it.startsWith("2d") }
        // Both states are 14 bytes long, the message byte and 13 more; they differ only in the
        // field set while A is held, and the release state is all zeros.
        assertEquals(listOf("2d" + "00" + "0010" + "0000" + "0".repeat(16), "2d" + "0".repeat(26)), states)
        pad.pause().stop().destroy()
    }

    @Test
    fun aNewSurfaceAsksForTheKeyframeItNeeds() {
        // This host sends a keyframe first and then only when the viewer asks for one.
        host.stop()
        // A very large group size leaves the keyframe sent on request as the only one after the
        // first.
        host = StreamHost(gop = 100_000).start().attach(gate)
        val viewer = connect(touchMode = 0)
        // Each call wraps a new Surface in a holder, so the viewer sees one surface go and another
        // arrive.
        viewer.get().surfaceDestroyed(StreamRun.holder(Surface(SurfaceTexture(0))))
        val decoded = VideoDecoderStandIn.units.size
        Thread.sleep(300) // frames come while there is no surface
        viewer.get().surfaceCreated(StreamRun.holder(Surface(SurfaceTexture(0))))
        // Two more units decode only if the viewer asked the host for a keyframe once the new
        // surface came.
        await("video decoded on the new surface") { VideoDecoderStandIn.units.size >= decoded + 2 }
        viewer.pause().stop().destroy()
    }

    @Test
    fun aCancelWhileTheGateOpensTheStreamStartsNoViewer() {
        val session = enrolled(touchMode = 0)
        Log.clear()
        // Cancels from the gate's callback while the stream is being opened, so the cancel lands
        // mid-connect.
        gate.onStreamOpened = { main.flows.cancel() }
        main.flows.connect(session, KeyKind.Phone)
        await("the connect ended") { Log.lines().any { it.endsWith("failed: cancelled") } }
        // A cancelled connect starts no viewer and leaves connectCount at 0.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(0L, RdpFidoApp.instance.sessions.get(session.id)!!.connectCount)
    }

    /** Stores a Stream session and enrolls the phone key once. */
    private fun enrolled(touchMode: Int, overlay: Boolean = false): Session {
        val sessions = RdpFidoApp.instance.sessions
        // The label carries touchMode, and each call stores another session; the password is null.
        val id = sessions.add(Session(label = "Office $touchMode", host = "127.0.0.1", gatePort = gate.port,
            gateThumbprint = gate.thumbprint, protocol = Protocol.Stream, streamOverlay = overlay, touchMode = touchMode), null)
        // The gate keeps credentials for its lifetime, so a test enrolls at most once and later
        // sessions reuse the key.
        if (gate.credentials.isEmpty()) {
            main.flows.enroll(sessions.get(id)!!, KeyKind.Phone, "424242", "phone") {}
            await("enrolled") { gate.credentials.isNotEmpty() && main.flows.busyTitle == null }
        }
        return sessions.get(id)!!
    }

    /** Connects an [enrolled] session and plays until video decodes. */
    private fun connect(touchMode: Int, overlay: Boolean = false): ActivityController<StreamActivity> {
        val session = enrolled(touchMode, overlay)
        // Decoded units accumulate across connects, so the wait below counts from this size.
        val decoded = VideoDecoderStandIn.units.size
        main.flows.connect(session, KeyKind.Phone)
        var intent: Intent? = null
        // nextStartedActivity pops intents, so the one found is kept through also before the
        // check.
        await("the viewer started") { shadowOf(main).nextStartedActivity?.also { intent = it } != null }
        val viewer = Robolectric.buildActivity(StreamActivity::class.java, intent).setup()
        // Robolectric's SurfaceView has no surface: hand the viewer a real one.
        viewer.get().surfaceCreated(StreamRun.holder(Surface(SurfaceTexture(0))))
        await("video decoded") { VideoDecoderStandIn.units.size >= decoded + 2 }
        return viewer
    }

    /**
     * The first child of the content frame is the viewer's root layout.
     */
    private fun root(a: StreamActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * getValue throws if the host has no stream for the gate's last connection.
     */
    private fun stream(): StreamHost.Stream = host.streams.getValue(gate.lastStream!!.connId)

    /** The input messages (channel 1) the host got, in hex, once there are [n] beyond input marks. */
    private fun input(s: StreamHost.Stream, n: Int): List<String> {
        // Recomputed on each poll: messages on channel 1 whose first byte is not 48 (hex 30), as
        // hex.
        fun list() = s.received.filter { it.first == 1 && it.second[0].toInt() != 48 }.map { it.second.hex() }
        await("$n input messages") { list().size >= n }
        return list()
    }

    private fun touch(view: android.view.View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event whose down and event times are both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Idles the main looper before each check so posted work runs, polls every 10 ms, and after 20
     * seconds fails with the log attached.
     */
    private fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; the log:\n" + Log.lines().joinToString("\n"))
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * The inverse of hex: each two-character chunk becomes one byte, e.g. "2b01" gives 0x2b, 0x01.
     */
    private fun String.toBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Little-endian unsigned 16-bit read: bytes ff 7f at at and at + 1 give 32767.
     */
    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private companion object {
        const val ACTIVITY_CONTEXTS = "robolectric.createActivityContexts"
    }
}
