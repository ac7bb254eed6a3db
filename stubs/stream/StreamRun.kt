// Part of the start command's stream run (not the app, not a stand-in of a device): plays the
// viewer.StreamActivity a Connect started under Robolectric for a few seconds, the way a user
// watches it. Robolectric's SurfaceView has no surface, so the viewer is handed a real one as
// its SurfaceView would; a tap at the middle and the A key go to the host; then the viewer is left
// and the run waits for the stream's close and the gate's revoke.
package stubs.stream

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.TextView
import com.nordavex.rdpfido.viewer.StreamActivity
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import stubs.gate.GateServer

object StreamRun {
    /** A SurfaceHolder whose surface is [surface] (the only member the viewer asks for). */
    fun holder(surface: Surface): SurfaceHolder =
        Proxy.newProxyInstance(SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder

    /** Plays [intent]'s viewer for [seconds] and leaves it; prints what it showed and did. */
    fun play(intent: Intent, seconds: Int, host: StreamHost, gate: GateServer) {
        val audioBytes = AtomicLong()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> audioBytes.addAndGet(bytes.size.toLong()) }
        val decoded = VideoDecoderStandIn.units.size
        val viewer = Robolectric.buildActivity(StreamActivity::class.java, intent).setup()
        val activity = viewer.get()
        activity.surfaceCreated(holder(Surface(SurfaceTexture(0))))
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        run(seconds * 500L) { false }
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, root.width / 2f, root.height / 2f, 0))
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_A))
        run(seconds * 500L) { false }
        println("== Stream ==")
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().forEach { println(it.text) }
        println("video: ${VideoDecoderStandIn.units.size - decoded} access units decoded; audio: $audioBytes PCM bytes played")
        viewer.pause().stop().destroy()
        val stream = gate.lastStream?.let { host.streams[it.connId] }
        run(10_000) { (stream == null || stream.closed) && gate.grantCount == 0 }
        println("left the viewer: stream ${if (stream?.closed == true) "closed" else "open"}, ${gate.grantCount} grant(s) live")
    }

    /** Runs the main looper with its clock for up to [ms] of real time, or until [done]. */
    private fun run(ms: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
