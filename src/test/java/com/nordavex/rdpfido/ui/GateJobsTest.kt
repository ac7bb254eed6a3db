/*
 * Drives MainActivity under Robolectric against a local GateServer, covering certificate pinning,
 * enrollment, RDP handoff and session actions passed as intent extras. Each test gets a fresh gate
 * on a free port from setUp, and tearDown stops it. Sessions are stored through app.sessions with
 * the password "s3cret". The UI is then worked by matching localized strings from text(). Flows
 * run on their own thread, so the tests wait for text to appear, or call settle, before they read
 * stored state.
 */
package com.nordavex.rdpfido.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.fido.KeyKind
import com.nordavex.rdpfido.sessions.Protocol
import com.nordavex.rdpfido.sessions.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.BiometricStandIn
import stubs.device.DeviceStandIns
import stubs.gate.GateServer

/** Gate check, enrolling, RDP connect and intent actions with the phone key, run through MainActivity against the stand-in gate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricStandIn::class])
class GateJobsTest {
    /**
     * The rule launches nothing itself; ActivityScenario starts the activity and the rule only
     * finds and drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads RdpFidoApp.instance afresh rather than holding one captured at
     * construction.
     */
    private val app get() = RdpFidoApp.instance
    /**
     * Reassigned when a test restarts the gate, so it cannot be a val.
     */
    private lateinit var gate: GateServer

    @Before
    fun setUp() {
        DeviceStandIns.install(app)
        // Port 0 lets the system pick a free port; gate.port reports the real one for sessions and
        // restarts.
        gate = startGate(0)
    }

    @After
    fun tearDown() = gate.stop()

    /**
     * The grant of 240 seconds and RDP port 3390 come back in the expected texts, such as "Grant:
     * 240 s" and the handoff hint, and in the rdp URI, where the port is 3390 whatever port the
     * session's host carries.
     */
    private fun startGate(port: Int) =
        GateServer(port = port, enrollmentCode = "424242", grantSeconds = 240, rdpPort = 3390).start()

    /** A saved RDP session whose gate is the stand-in. */
    private fun saved(pin: String = ""): String = app.sessions.add(
        Session(
            label = "Office", host = "pc1", username = "alice", protocol = Protocol.Rdp,
            gateHost = "127.0.0.1", gatePort = gate.port, gateThumbprint = pin,
        ),
        "s3cret",
    )

    /**
     * setClassName aims the intent at MainActivity explicitly while keeping its action and extras,
     * so the intent-action test can pass its own.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClassName(app, MainActivity::class.java.name))

    /**
     * Matches by substring and succeeds once at least one node exists, failing after 20 seconds;
     * the flow filling the UI runs on another thread.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNodeWithText needs exactly one exact match, so the click fails if the text is missing or
     * shown twice.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** A button of the session editor, which scrolls. */
    private fun editorButton(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    /** Cancel in the certificate dialog (the busy window below has one too). */
    private fun refuseCertificate() = compose.onNode(
        hasText(text(R.string.cancel)) and hasAnySibling(hasText(text(R.string.trust_anyway))),
    ).performClick()

    @Test
    fun checkTheGateTrustsCancelsAndShowsAChangedCertificate() {
        // An empty thumbprint means nothing is pinned yet, so checking the gate shows the
        // first-use prompt.
        val id = saved()
        val scenario = launch()
        // Only one session is stored, so there is a single edit button to find.
        compose.onNodeWithContentDescription(text(R.string.edit_session)).performClick()

        // First use: the certificate is shown; cancel stops without pinning or showing facts.
        editorButton(R.string.check_gate)
        waitForText(gate.thumbprint)
        compose.onNodeWithText(text(R.string.thumbprint_new), substring = true).assertExists()
        refuseCertificate()
        // settle waits until the flow is no longer busy; reading the session before that could see
        // a state the flow has yet to write.
        compose.settle(scenario)
        assertEquals("", app.sessions.get(id)!!.gateThumbprint)
        // No node containing "Machine: " exists after the cancel.
        assertTrue(compose.onAllNodesWithText("Machine: ", substring = true).fetchSemanticsNodes().isEmpty())

        // Trust pins the thumbprint and the gate's facts follow.
        editorButton(R.string.check_gate)
        waitForText(gate.thumbprint)
        click(text(R.string.trust_anyway))
        waitForText("Machine: stand-in-machine")
        compose.onNodeWithText("RDP server: stand-in:3390", substring = true).assertExists()
        compose.onNodeWithText("Grant: 240 s", substring = true).assertExists()
        // After trusting, the stored pin equals the gate's current thumbprint.
        assertEquals(gate.thumbprint, app.sessions.get(id)!!.gateThumbprint)
        // Closes the dialog with the gate's facts before the next check.
        click(text(R.string.ok))

        // The gate restarts with a new certificate: the mismatch prompt shows the new one.
        val old = gate.thumbprint
        // Stopping and starting again on the same port keeps the session's gatePort valid while
        // the new server's thumbprint differs from the pinned one.
        gate.stop()
        // gate.port is read from the stopped server before gate is reassigned.
        gate = startGate(gate.port)
        editorButton(R.string.check_gate)
        waitForText(gate.thumbprint)
        compose.onNodeWithText(text(R.string.thumbprint_mismatch), substring = true).assertExists()
        refuseCertificate()
        compose.settle(scenario)
        // Cancelling the mismatch prompt leaves the old pin in place.
        assertEquals(old, app.sessions.get(id)!!.gateThumbprint)
        editorButton(R.string.check_gate)
        waitForText(gate.thumbprint)
        click(text(R.string.trust_anyway))
        waitForText("Machine: stand-in-machine")
        assertEquals(gate.thumbprint, app.sessions.get(id)!!.gateThumbprint)
    }

    @Test
    fun enrollRefusesAWrongCodeAndTakesTheRightOne() {
        // The session is pinned up front, so enrolling goes straight to the code dialog with no
        // certificate prompt.
        saved(gate.thumbprint)
        launch()
        compose.onNodeWithContentDescription(text(R.string.edit_session)).performClick()

        editorButton(R.string.enroll_key)
        compose.field(R.string.enroll_code).performTextInput("111111")
        click(text(R.string.ok))
        // The gate's refusal is shown as an error whose OK button closes it.
        waitForText("wrong enrollment code")
        click(text(R.string.ok))
        // A wrong code leaves no credential on the gate.
        assertTrue(gate.credentials.isEmpty())

        editorButton(R.string.enroll_key)
        compose.field(R.string.enroll_code).performTextInput("424242")
        // Replacement rather than input, so the label's existing text is overwritten.
        compose.field(R.string.enroll_label).performTextReplacement("office phone")
        click(text(R.string.ok))
        // The enrolled message is formatted with the machine name and a count of 1.
        waitForText(text(R.string.enrolled, "stand-in-machine", 1))
        assertEquals(listOf("office phone"), gate.credentials.map { it.label })
    }

    @Test
    fun connectOverRdpStartsTheClientWithTheSavedPassword() {
        val id = saved(gate.thumbprint)
        val scenario = launch()
        // Enrolls through the flows object directly with an empty callback, skipping the dialog,
        // so the test only covers connecting.
        scenario.onActivity { it.flows.enroll(app.sessions.get(id)!!, KeyKind.Phone, "424242", "phone") {} }
        waitForText(text(R.string.enrolled, "stand-in-machine", 1))
        click(text(R.string.ok))

        click("Office")
        click(text(R.string.connect))
        waitForText(text(R.string.rdp_handoff_hint, 240))
        // nextStartedActivity pops the next intent Robolectric recorded as started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The space in "full address" is escaped as %20, and the port is the gate's 3390 rather
        // than any port the session's host carries.
        assertEquals(
            "rdp://full%20address=s:pc1:3390&username=s:alice&password=s:s3cret",
            started.dataString,
        )
        val s = app.sessions.get(id)!!
        assertTrue(s.lastConnectedAt > 0)
        assertEquals(1L, s.connectCount)
        assertEquals("phone", s.lastKeyKind)
        // The count is expected to be 2 after this test's one enroll and one connect.
        assertEquals(2L, BiometricStandIn.prompts.toLong())
    }

    @Test
    fun intentActionsCheckEnrollAndConnectFromExtras() {
        // Builds the same extras for each action; gate_port is passed as a string.
        fun extras(action: String) = Intent(Intent.ACTION_MAIN)
            .putExtra("host", "pc2:3391").putExtra("label", "Lab").putExtra("user", "bob")
            .putExtra("domain", "CORP").putExtra("password", "pw&1").putExtra("protocol", "rdp")
            .putExtra("gate_host", "127.0.0.1").putExtra("gate_port", gate.port.toString())
            .putExtra("key", "phone").putExtra("action", action)

        // use closes the scenario at the end of the block, so the next launch starts a new
        // activity.
        launch(extras("check")).use {
            waitForText(gate.thumbprint)
            click(text(R.string.trust_anyway))
            waitForText("Machine: stand-in-machine")
        }
        // single() fails unless the check action stored exactly one session.
        val session = app.sessions.all().single()
        // The host extra "pc2:3391" is stored as "pc2" alone.
        assertEquals(
            listOf("Lab", "pc2", "bob", "CORP", "127.0.0.1"),
            with(session) { listOf(label, host, username, domain, gateHost) },
        )
        assertEquals(gate.thumbprint, session.gateThumbprint)

        // The same extras find the stored session again, with the code and key label added for
        // enrolling.
        launch(extras("enroll").putExtra("code", "424242").putExtra("keylabel", "lab key")).use {
            waitForText(text(R.string.enrolled, "stand-in-machine", 1))
        }
        assertEquals("lab key", gate.credentials.single().label)

        launch(extras("connect")).use {
            waitForText(text(R.string.rdp_handoff_hint, 240))
        }
        // Three launches with the same extras still leave one session.
        assertEquals(1, app.sessions.all().size)
        val uri = Uri.parse(shadowOf(app).nextStartedActivity.dataString)
        // "pw&1" is escaped as "pw%261" so the & cannot be read as a field separator. The port
        // 3391 from the extras gives way to the gate's 3390, and the domain appears between user
        // and password.
        assertEquals(
            "rdp://full%20address=s:pc2:3390&username=s:bob&domain=s:CORP&password=s:pw%261",
            uri.toString(),
        )
        // The connect started exactly one activity; a second pop finds nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        // An intent handed to the running app stores its session with no action; the list shows it.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForText("Lab")
        // No "action" extra, so the session is only stored and then listed.
        running.newIntent(Intent(Intent.ACTION_MAIN).putExtra("host", "pc3").putExtra("label", "Second"))
        waitForText("Second")
    }
}
