// The app's start command under Robolectric (the app's host here): launches MainActivity as the
// launcher does, with the intent extras given in -Dextras="key=value;key=value", lets a started
// flow finish, then prints what the screen shows and the app's log. "|" in -Dextras separates
// further intents, each handed to the running activity (onNewIntent) once the flow before it has
// finished, with the extras before it kept unless given again. The phone's keystore and prompt
// are the stand-ins of stubs/device; a software security key of stubs/key (-Dkey.pin=NNNN gives it a
// PIN) lies on the NFC reader and sits in the USB port; -Dgate.port=N also starts the stand-in gate
// of stubs/gate on 127.0.0.1:N (its other gate.* settings as in its main) with the stand-in stream
// host of stubs/stream, and a started viewer is played for -Dstream.seconds (4). A flow that waits on the
// certificate prompt is answered by -Danswer.trust=true, one that asks for the key's PIN by
// -Danswer.pin=NNNN; otherwise the screen is printed with the prompt open.
// Not a test: surefire runs it only when named (-Dtest=StartApp).
package stubs.run

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.ui.MainActivity
import com.nordavex.rdpfido.ui.PinRequest
import com.nordavex.rdpfido.viewer.StreamActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.device.BiometricStandIn
import stubs.device.DeviceStandIns
import stubs.key.KeyIsoDepShadow
import stubs.key.KeyNfcAdapterShadow
import stubs.key.KeyUsbConnectionShadow
import stubs.key.SecurityKeyStandIn
import stubs.key.SoftKey
import stubs.gate.startGate
import stubs.stream.StreamHost
import stubs.stream.StreamRun
import stubs.stream.VideoDecoderStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricStandIn::class, KeyNfcAdapterShadow::class, KeyIsoDepShadow::class, KeyUsbConnectionShadow::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun start() {
        DeviceStandIns.install(app)
        val key = SoftKey(pin = System.getProperty("key.pin"))
        SecurityKeyStandIn.attachNfc(app, key)
        SecurityKeyStandIn.attachUsb(app, key)
        // Flows.connect reads the activity's display, which Robolectric gives only to activity contexts.
        System.setProperty("robolectric.createActivityContexts", "true")
        VideoDecoderStandIn.install()
        val gate = if (System.getProperty("gate.port") != null) startGate(emptyArray()) else null
        val host = gate?.takeIf { it.streamPort > 0 }?.let { StreamHost(it.streamPort).start().attach(it) }
        var extras = mapOf<String, String>()
        var controller: ActivityController<MainActivity>? = null
        for (segment in System.getProperty("extras").orEmpty().split('|')) {
            extras = extras + parseExtras(segment)
            // A launcher's own intent carries no extras and adds FLAG_ACTIVITY_NEW_TASK; this one
            // sets no flags and carries every extra given so far.
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity::class.java.name)
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            val running = controller
            if (running == null) {
                controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            } else {
                running.newIntent(intent)
            }
            settle(controller!!.get())
        }
        println("== Screen ==")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it, "") }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            println("== Started activity ==\n$it ${it.dataString.orEmpty()}")
            if (it.component?.className == StreamActivity::class.java.name && host != null) {
                StreamRun.play(it, System.getProperty("stream.seconds")?.toInt() ?: 4, host, gate)
            }
        }
        println("== Log ==")
        Log.lines().forEach(::println)
    }

    /**
     * Runs the main looper until no flow is busy (a flow runs on its own thread) or one waits on
     * the user with no answer given, 60 s at most.
     */
    private fun settle(activity: MainActivity) {
        val until = System.currentTimeMillis() + 60_000
        var quiet = 0
        var answered: PinRequest? = null
        while (quiet < 5 && System.currentTimeMillis() < until) {
            compose.waitForIdle()
            if (activity.flows.certRequest != null) {
                if (System.getProperty("answer.trust") != "true") break
                compose.onNodeWithText(app.getString(R.string.trust_anyway)).performClick()
            }
            val pinRequest = activity.flows.pinRequest
            if (pinRequest != null && pinRequest !== answered) {
                val pin = System.getProperty("answer.pin") ?: break
                compose.onNode(hasSetTextAction()).performTextInput(pin)
                compose.onNodeWithText(app.getString(R.string.ok)).performClick()
                answered = pinRequest
            }
            quiet = if (activity.flows.busyTitle != null) 0 else quiet + 1
            Thread.sleep(100)
        }
        compose.waitForIdle()
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        val next = if (texts.isEmpty()) indent else "$indent  "
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        node.children.forEach { printNode(it, next) }
    }

    private fun parseExtras(text: String): Map<String, String> =
        text.split(';').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
}
