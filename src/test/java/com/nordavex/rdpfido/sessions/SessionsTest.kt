/*
 * Exercises the session list end to end under Robolectric. The Compose tests add, edit, delete and
 * restart through the app's own screens and then check the result in the app's session store. The
 * plain tests cover the Session JSON round trip, the host forms parseTarget accepts, and a
 * SessionStore with SecretStore and AppLock on files of its own. Each UI test opens the app with
 * launchApp and must close whichever scenario launchApp or restartApp last returned.
 */
package com.nordavex.rdpfido.sessions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.lock.AppLock
import com.nordavex.rdpfido.lock.SecretStore
import com.nordavex.rdpfido.ui.field
import com.nordavex.rdpfido.ui.launchApp
import com.nordavex.rdpfido.ui.restartApp
import com.nordavex.rdpfido.ui.text
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    /**
     * The empty rule starts no activity, so each UI test launches the app itself and closes it at
     * the end.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every read goes to whatever RdpFidoApp.instance holds at that moment, including
     * after restartApp.
     */
    private val store get() = RdpFidoApp.instance.sessions

    // A chip in a row that scrolls sideways inside the editor's column: touch cannot reach one the
    // column has not scrolled to, so it is tapped as accessibility does.
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun addEditDeleteAndKeepAcrossARestart() {
        // A var because restartApp hands back a new scenario, and the last one is the one to
        // close.
        var app = launchApp()
        compose.onNodeWithText(text(R.string.sessions_empty)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.add_session)).performClick()
        compose.field(R.string.label).performTextInput("Office")
        // Host and port are typed as one target, and the saved session splits them: "pc1:3390"
        // gives host pc1 and rdpPort 3390.
        compose.field(R.string.host).performTextInput("pc1:3390")
        compose.field(R.string.username).performTextInput("alice")
        compose.field(R.string.password).performTextInput("pw-1")
        compose.field(R.string.domain).performTextInput("CORP")
        compose.field(R.string.gate_host).performTextInput("gate1")
        // Replacement rather than input because the field may already hold text, and input would
        // add to it.
        compose.field(R.string.gate_port).performTextReplacement("7441")
        // Picks the toggle by its position among all toggleable nodes, so reordering the switches
        // in the editor changes which one this test taps.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick() // microphone
        click(text(R.string.direction_viewer))
        click("av1")
        click(text(R.string.touch_gamepad))
        // The lower fields are scrolled into view before typing, because the editor's column does
        // not show them at first.
        compose.field(R.string.max_fps).performScrollTo().performTextReplacement("60")
        compose.field(R.string.notes).performScrollTo().performTextInput("rack 4")
        compose.onNodeWithText(text(R.string.save)).performClick()

        compose.onNodeWithText("Office").assertExists()
        compose.onNodeWithText("pc1").assertExists()
        compose.onNodeWithText(text(R.string.never_connected)).assertExists()
        val s = store.all().single()
        assertEquals(listOf("pc1", 3390, "alice", "CORP", "gate1", 7441), listOf(s.host, s.rdpPort, s.username, s.domain, s.gateHost, s.gatePort))
        // These numbers tie the tapped chips to stored values: the viewer chip gives
        // streamDirection 2, av1 gives streamCodec 3, and the gamepad chip gives touchMode 2.
        assertEquals(listOf(true, 2, 3, 2, 60, "rack 4"), listOf(s.streamMicrophone, s.streamDirection, s.streamCodec, s.touchMode, s.streamMaxFps, s.notes))
        // No protocol chip was tapped, yet the saved session is Stream.
        assertEquals(Protocol.Stream, s.protocol)
        // The password is kept apart from the Session and is read back by the session's id.
        assertEquals("pw-1", store.revealPassword(s.id))

        // Edit: an empty password field keeps the saved password.
        compose.onNodeWithContentDescription(text(R.string.edit_session)).performClick()
        // The keep-password hint shows that the editor knows a password is already saved.
        compose.onNodeWithText(text(R.string.password_keep)).assertExists()
        compose.field(R.string.label).performTextReplacement("Office 2")
        click(text(R.string.protocol_rdp))
        // Once RDP is chosen, the stream-only automatic option is no longer shown.
        compose.onAllNodes(hasText(text(R.string.bias_auto))).assertCountEquals(0)
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.onNodeWithText("Office 2").assertExists()
        assertEquals(Protocol.Rdp, store.get(s.id)!!.protocol)
        assertEquals("pw-1", store.revealPassword(s.id))

        // A restart reads the sessions and passwords back.
        store.markConnected(s.id, "phone", "windows", "pc1")
        app = restartApp(app)
        compose.onNodeWithText("Office 2").assertExists()
        // The format is given an empty argument and matched as a substring, so the date part is
        // left out. This finds the node only if the placeholder sits at the end of the resource
        // text.
        compose.onNodeWithText(text(R.string.last_connected, ""), substring = true).assertExists()
        assertEquals("pw-1", store.revealPassword(s.id))
        assertTrue(store.get(s.id)!!.hasPassword)

        // Delete asks first.
        compose.onNodeWithContentDescription(text(R.string.edit_session)).performClick()
        // The first Delete only opens a confirmation, so the store still holds the session.
        compose.onNodeWithText(text(R.string.delete)).performClick()
        assertEquals(1, store.all().size)
        // "Delete" appears twice at this point, so the confirming button is singled out as the
        // clickable one inside the dialog.
        compose.onNode(hasText(text(R.string.delete)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(text(R.string.sessions_empty)).assertExists()
        assertTrue(store.all().isEmpty())
        // Deleting the session also drops its password.
        assertNull(store.revealPassword(s.id))
        app.close()
    }

    @Test
    fun anEmptyHostOrAPortThatIsNoNumberIsNotStored() {
        val app = launchApp()
        compose.onNodeWithContentDescription(text(R.string.add_session)).performClick()
        compose.field(R.string.label).performTextInput("Lab")
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.field(R.string.host).performTextInput("pc2:rdp")
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.field(R.string.host).performTextReplacement("pc2")
        compose.field(R.string.gate_port).performTextReplacement("x")
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.onNodeWithText(text(R.string.add_session)).assertExists()
        assertTrue(store.all().isEmpty())
        compose.field(R.string.gate_port).performTextReplacement("7440")
        compose.onNodeWithText(text(R.string.save)).performClick()
        assertEquals("pc2", store.all().single().host)
        app.close()
    }

    @Test
    fun jsonRoundTripLeavesHasPasswordOut() {
        val s = Session(
            id = "i1", label = "L", host = "h", rdpPort = 3390, username = "u", domain = "d", fidoRequired = false,
            gateHost = "g", gatePort = 1, gateThumbprint = "AB", gatePlatform = "p", rdpServer = "r", protocol = Protocol.Rdp,
            streamBias = 7, streamAuto = false, streamAudio = false, streamMicrophone = true, streamOpus = true,
            streamDirection = 2, streamCaptureMouse = true, streamFitDisplay = true, streamEncoder = 3, streamDecoder = 2,
            streamCodec = 1, streamColor = 4, streamMaxFps = 90, streamOverlay = true, touchMode = 2, gamepadLayout = "gl",
            rdpWidth = 10, rdpHeight = 20, rdpColorDepth = 32, rdpSound = true, rdpScale = 150, notes = "n",
            createdAt = 5, lastConnectedAt = 6, connectCount = 7, sortOrder = 8, hasPassword = true, lastKeyKind = "nfc",
        )
        val json = s.toJson()
        assertFalse(json.has("hasPassword"))
        // hasPassword is never written, so reading back gives false, and every other field
        // survives unchanged.
        assertEquals(s.copy(hasPassword = false), Session.fromJson(JSONObject(json.toString())))
        // An empty object reads as a default Session.
        assertEquals(Session(), Session.fromJson(JSONObject()))
    }

    @Test
    fun parseTargetTakesTheListedFormsAndRefusesTheRest() {
        assertEquals("pc1" to 3389, parseTarget("pc1"))
        assertEquals("pc1" to 3390, parseTarget(" pc1:3390 "))
        assertEquals("::1" to 3390, parseTarget("[::1]:3390"))
        assertEquals("::1" to 3389, parseTarget("[::1]"))
        // A bare address with several colons is taken whole as the host, not as host:port.
        assertEquals("fe80::1" to 3389, parseTarget("fe80::1"))
        assertEquals("pc1" to 3391, parseTarget("rdp://pc1:3391/"))
        assertEquals("pc1" to 3389, parseTarget("\\\\pc1"))
        // Each bad input returns null; the input itself serves as the assertion's failure message.
        for (bad in listOf("", "pc1:rdp", "[::1]:x", "[::1")) assertNull(bad, parseTarget(bad))
    }

    @Test
    fun storeKeepsSessionsAcrossARestartAndSealsPasswordsUnderAPasswordLock() {
        // A separate directory with its own files keeps this test away from the app's own store.
        val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "restart")
        val secrets = SecretStore(File(dir, "t-secrets.json"))
        val first = SessionStore(dir, secrets)
        val a = first.add(Session(label = "A", host = "h1"), "pw-a")
        // The lock is set after A was added, and the assertion below shows pw-a is sealed along
        // with pw-b. A low iteration count keeps the key derivation quick.
        val lock = AppLock(File(dir, "t-lock.json"), secrets, iterations = 1000)
        val key = lock.setPassword("1234", null)!!
        val b = first.add(Session(label = "B", host = "h2"), "pw-b")
        val onDisk = File(dir, "t-secrets.json").readText()
        assertFalse(onDisk.contains("pw-a") || onDisk.contains("pw-b"))

        val secrets2 = SecretStore(File(dir, "t-secrets.json"))
        val second = SessionStore(dir, secrets2)
        // A fresh store over the same files keeps the sessions in the order they were added and
        // still marks both as having a password, even while the secrets are sealed.
        assertEquals(listOf("A", "B"), second.all().map { it.label })
        assertTrue(second.all().all { it.hasPassword })
        // Sealed and not opened: nothing reads, and a new password is refused rather than written plainly.
        assertNull(second.revealPassword(a))
        // The update is not refused by throwing; the assertion below shows only that "plain" never
        // reaches the file.
        second.update(second.get(b)!!, true, "plain")
        assertFalse(File(dir, "t-secrets.json").readText().contains("plain"))
        secrets2.open(key)
        assertEquals("pw-a", second.revealPassword(a))
        assertEquals("pw-b", second.revealPassword(b))
        // Once opened, a changed password is sealed in turn; an empty one drops it.
        second.update(second.get(b)!!, true, "pw-b2")
        // The new password is read through a store that is built anew and opened with the key,
        // which shows that it was written to disk sealed.
        assertEquals("pw-b2", SessionStore(dir, SecretStore(File(dir, "t-secrets.json")).also { it.open(key) }).revealPassword(b))
        // Passing null with the flag set removes the saved password.
        second.update(second.get(a)!!, true, null)
        assertFalse(second.get(a)!!.hasPassword)
    }
}
