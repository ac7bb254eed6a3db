/*
 * Opens the log screen and checks that lines appear, that a later line needs a refresh before it
 * shows, that sharing sends the text through a chooser, that clearing empties the list, and that
 * back returns to the sessions list. The app is started with launchApp and the Log object is
 * written directly from the test.
 */
package com.nordavex.rdpfido.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.core.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    /**
     * Empty rule, since launchApp starts the activity; the rule only finds nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun logScreenShowsRefreshesSharesAndClears() {
        val app = launchApp()
        Log.clear() // the lines of tests before this one would push these out of the visible list
        Log.i("log test: first")
        compose.onNodeWithContentDescription(text(R.string.log)).performClick()
        compose.onNodeWithText("log test: first", substring = true).assertExists()
        // Logged after the screen is open, so it stays hidden until the refresh button is pressed.
        Log.w("log test: second", IllegalStateException("boom"))
        compose.onNodeWithText("log test: second", substring = true).assertDoesNotExist()
        compose.onNodeWithText("\u21bb").performClick()
        // A warning with a throwable is expected as "W", the message, then the exception's simple
        // name and its message.
        compose.onNodeWithText("W log test: second: IllegalStateException: boom", substring = true).assertExists()

        compose.onNodeWithText(text(R.string.share)).performClick()
        var chooser: Intent? = null
        // onActivity runs on the main thread; the local var carries the popped intent out of the
        // lambda.
        app.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text holds both lines, including the one shown only after the refresh.
        assertTrue(shared.contains("log test: first") && shared.contains("log test: second"))

        // The clear button; afterwards no node contains "log test".
        compose.onNodeWithText("\u2715").performClick()
        compose.onNodeWithText("log test", substring = true).assertDoesNotExist()
        // Back leaves the log screen for the sessions list, which shows its empty message.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(text(R.string.sessions_empty)).assertExists()
        app.close()
    }
}
