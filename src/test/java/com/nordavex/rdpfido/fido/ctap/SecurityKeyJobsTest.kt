/*
 * Launches MainActivity from intents that carry host, gate and key settings, against a GateServer
 * on a free local port and a SoftKey attached over NFC or USB. Each test polls the Compose tree
 * for an expected string, and waits for key.inUse to turn false, before checking state on the key,
 * the gate or the activity's flows. enrollAndConnect enrols first and then connects with the same
 * key, so the connect run can be checked against the credential the gate stored.
 */
package com.nordavex.rdpfido.fido.ctap

import android.app.Application
import android.content.Intent
import android.nfc.NfcAdapter
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.gate.GateServer
import stubs.key.KeyIsoDepShadow
import stubs.key.KeyNfcAdapterShadow
import stubs.key.KeyUsbConnectionShadow
import stubs.key.SecurityKeyStandIn
import stubs.key.SoftKey

/** Security keys over NFC and USB: enrolling, connecting, the PIN dialog and cancel, run from intents. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyNfcAdapterShadow::class, KeyIsoDepShadow::class, KeyUsbConnectionShadow::class])
class SecurityKeyJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var gate: GateServer

    @Before
    fun startGate() {
        // Port 0 picks any free port, which launch reads back from gate.port.
        gate = GateServer(port = 0, enrollmentCode = "424242").start()
    }

    @After
    fun stopGate() = gate.stop()

    @Test
    fun nfcKeyEnrollsAndConnects() = enrollAndConnect("nfc") { SecurityKeyStandIn.attachNfc(app, it) }

    @Test
    fun usbKeyEnrollsAndConnects() = enrollAndConnect("usb") { SecurityKeyStandIn.attachUsb(app, it) }

    @Test
    fun keyWithPinAsksForItAndAgainAfterAWrongOne() {
        val key = SoftKey(pin = "1234")
        SecurityKeyStandIn.attachNfc(app, key)
        launch("nfc", "enroll").use {
            waitFor { shows(app.getString(R.string.pin_title)) }
            assertFalse(shows(app.getString(R.string.pin_attempts, 8)))
            enterPin("0000")
            // One wrong PIN takes the key from 8 retries to 7, and the dialog comes back showing
            // that count.
            waitFor { shows(app.getString(R.string.pin_attempts, 7)) }
            enterPin("1234")
            waitFor { shows(app.getString(R.string.enrolled, gate.machine, 1)) && !key.inUse }
        }
        // The right PIN restores 8 retries, so the wrong entry leaves no lasting cost.
        assertEquals(8, key.pinRetries)
        assertEquals(1, gate.credentials.size)
    }

    @Test
    fun cancelWhileWaitingForTheKeyOrAtThePinEndsQuietly() {
        // No tag is attached, so the enroll job is left in reader mode waiting, and the cancel
        // lands in that wait.
        SecurityKeyStandIn.attachNfc(app, null)
        val nfc = Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(app))
        launch("nfc", "enroll").use { scenario ->
            waitFor { nfc.isInReaderMode }
            compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
            waitFor { !nfc.isInReaderMode }
            compose.waitForIdle()
            scenario.onActivity { assertNull(it.flows.message) }
        }
        val key = SoftKey(pin = "1234")
        SecurityKeyStandIn.attachUsb(app, key)
        launch("usb", "enroll").use { scenario ->
            waitFor { shows(app.getString(R.string.pin_title)) }
            // onNode needs exactly one match; requiring an OK sibling picks the Cancel of the PIN
            // dialog.
            compose.onNode(hasText(app.getString(R.string.cancel)) and hasAnySibling(hasText(app.getString(R.string.ok))))
                .performClick()
            waitFor { !key.inUse }
            compose.waitForIdle()
            scenario.onActivity {
                assertNull(it.flows.message)
                assertNull(it.flows.busyTitle)
            }
        }
        // Cancelling at the PIN spends no retry and enrols nothing on the key or the gate.
        assertEquals(8, key.pinRetries)
        assertTrue(key.credentials.isEmpty() && gate.credentials.isEmpty())
    }

    private fun enrollAndConnect(kind: String, attach: (SoftKey) -> Unit) {
        val key = SoftKey()
        attach(key)
        launch(kind, "enroll").use { waitFor { shows(app.getString(R.string.enrolled, gate.machine, 1)) && !key.inUse } }
        assertTrue(gate.credentials.single().id.contentEquals(key.credentials.single().id))
        launch(kind, "connect").use { waitFor { shows(app.getString(R.string.rdp_handoff_hint, gate.grantSeconds)) && !key.inUse } }
        // The gate's stored counter equals the key's, so it recorded the counter from the connect
        // assertion.
        assertEquals(key.counter, gate.credentials.single().counter)
    }

    /**
     * Only kind and action vary between runs; the gate's actual port and thumbprint come from the
     * running GateServer, and code must match its enrollmentCode.
     */
    private fun launch(kind: String, action: String): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java)
            .putExtra("host", "pc1").putExtra("label", "Office").putExtra("user", "alice").putExtra("password", "pw")
            .putExtra("gate_host", "127.0.0.1").putExtra("gate_port", gate.port.toString())
            .putExtra("thumbprint", gate.thumbprint).putExtra("protocol", "rdp")
            .putExtra("key", kind).putExtra("action", action).putExtra("code", "424242").putExtra("keylabel", "$kind key"),
    )

    private fun enterPin(pin: String) {
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 seconds, letting Compose settle between checks; when time runs out, check
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }
}
