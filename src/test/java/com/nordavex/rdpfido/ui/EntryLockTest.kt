/*
 * Drives the app lock through its screens. The tests set a password in the settings, are asked for
 * it at the next start, wait out repeated failures, then change and remove the lock. They also
 * bind a phone key confirmed through the biometric prompt, and reset the lock from a damaged lock
 * file. Lock state lives in applock.json and the saved passwords in secrets.json under the app's
 * files directory. Some tests write the lock directly through AppLock and call app.onCreate so the
 * app reads it again before launchApp. After each tap that starts asynchronous work,
 * compose.settle(scenario) lets it finish before the next check.
 */
package com.nordavex.rdpfido.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.R
import com.nordavex.rdpfido.RdpFidoApp
import com.nordavex.rdpfido.lock.AppLock
import com.nordavex.rdpfido.lock.LockMethod
import com.nordavex.rdpfido.lock.PasswordResult
import com.nordavex.rdpfido.lock.SecretStore
import com.nordavex.rdpfido.sessions.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.BiometricStandIn
import stubs.device.DeviceStandIns
import java.io.File

/**
 * The shadow lets a test choose how the biometric prompt answers, through BiometricStandIn.answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricStandIn::class])
class EntryLockTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RdpFidoApp.instance
    /**
     * Getters, so each access resolves against the current application's files directory.
     */
    private val lockFile get() = File(app.filesDir, "applock.json")
    private val secretsFile get() = File(app.filesDir, "secrets.json")

    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performClick()
    private fun shows(id: Int, vararg args: Any) = compose.onNodeWithText(text(id, *args)).assertExists()

    /** Types [password] into the field labelled [label] and taps [button], then lets the flow finish. */
    private fun enter(scenario: ActivityScenario<MainActivity>, password: String, label: Int = R.string.dlg_lock_password, button: Int = R.string.btn_lock_enter) {
        // Replacement clears whatever a previous attempt left in the field.
        compose.field(label).performTextReplacement(password)
        tap(button)
        compose.settle(scenario)
    }

    /** A saved session with a password, under a password lock made at few PBKDF2 iterations
     *  (the app checks a lock at the count stored in it), then a restart. */
    private fun lockedWithAFastPassword(clock: () -> Long = { System.currentTimeMillis() / 1000 }): String {
        // The session is added before the lock exists, so setPassword finds a plain password to
        // seal.
        val id = app.sessions.add(Session(label = "Office", host = "pc1"), "pw-office")
        AppLock(lockFile, app.secrets, clock, iterations = 1000).setPassword("secret1", null)!!
        // The lock was written behind the app's back, so onCreate makes the app read the files
        // again.
        app.onCreate()
        return id
    }

    @Test
    fun aPasswordSetInTheSettingsIsAskedAtTheNextStartAndOpensTheSavedPasswords() {
        val id = app.sessions.add(Session(label = "Office", host = "pc1"), "pw-office")
        var scenario = launchApp()
        compose.onNodeWithContentDescription(text(R.string.lock_group)).performClick()
        shows(R.string.lock_state_none)
        // "abc" is shorter than AppLock.MIN_PASSWORD_LENGTH, so saving is refused.
        tap(R.string.btn_lock_password)
        compose.field(R.string.lbl_lock_pw_new).performTextInput("abc")
        compose.field(R.string.lbl_lock_pw_repeat).performTextInput("abc")
        tap(R.string.save)
        shows(R.string.lock_pw_short_fmt, AppLock.MIN_PASSWORD_LENGTH)
        compose.field(R.string.lbl_lock_pw_new).performTextReplacement("secret1")
        compose.field(R.string.lbl_lock_pw_repeat).performTextReplacement("secret2")
        tap(R.string.save)
        shows(R.string.lock_pw_mismatch)
        // Neither the short password nor the mismatch wrote a lock file.
        assertFalse(lockFile.exists())
        // The new-password field already holds "secret1", so only the repeat field needs the
        // matching text before Save.
        enter(scenario, "secret1", R.string.lbl_lock_pw_repeat, R.string.save)
        shows(R.string.lock_state_password)
        assertFalse(secretsFile.readText().contains("pw-office"))

        scenario = restartApp(scenario)
        shows(R.string.lock_prompt_password)
        // While locked, the session list stays hidden and no saved password can be read.
        compose.onNodeWithText("Office").assertDoesNotExist()
        assertNull(app.sessions.revealPassword(id))
        enter(scenario, "secret2")
        shows(R.string.lock_wrong_password)
        enter(scenario, "secret1")
        compose.onNodeWithText("Office").assertExists()
        assertEquals("pw-office", app.sessions.revealPassword(id))
        scenario.close()
    }

    @Test
    fun repeatedFailuresMakeTheUserWaitThenChangeAndRemoveTheLock() {
        // The default clock counts in seconds, so the waits below are in seconds too.
        var now = 1_000_000L
        val id = lockedWithAFastPassword { now }
        // The app's lock over the same files, on a clock the test moves.
        app.lock = AppLock(lockFile, app.secrets, { now }, iterations = 1000)
        var scenario = launchApp()
        // Only after FREE_ATTEMPTS failures does a wait start, here 30 seconds.
        repeat(AppLock.FREE_ATTEMPTS - 1) { enter(scenario, "wrong") }
        shows(R.string.lock_wrong_password)
        enter(scenario, "wrong")
        shows(R.string.lock_wait_fmt, 30)
        now += 10
        // The right password is refused while the wait runs, and the 20 seconds still left are
        // shown.
        enter(scenario, "secret1")
        shows(R.string.lock_wait_fmt, 20)
        scenario.close()
        scenario = launchApp()
        // A new activity still shows the same 20 seconds, so the wait is not tied to the screen.
        shows(R.string.lock_wait_fmt, 20)
        now += 20
        enter(scenario, "secret1")
        compose.onNodeWithText("Office").assertExists()

        // Change the password: the current one is confirmed first; the saved passwords stay readable.
        compose.onNodeWithContentDescription(text(R.string.lock_group)).performClick()
        tap(R.string.btn_lock_password)
        shows(R.string.lock_prompt_confirm)
        enter(scenario, "secret1")
        compose.field(R.string.lbl_lock_pw_new).performTextInput("secret9")
        // The new password is typed first, then enter fills the repeat field and saves.
        enter(scenario, "secret9", R.string.lbl_lock_pw_repeat, R.string.save)
        shows(R.string.lock_state_password)
        assertEquals(LockMethod.Password, app.lock.info().method)
        assertEquals(PasswordResult.Ok, app.lock.checkPassword("secret9").result)
        assertEquals("pw-office", app.sessions.revealPassword(id))

        // Remove it: the saved passwords are stored plainly again and the next start opens at once.
        tap(R.string.btn_lock_remove)
        // Removing the lock asks for the current password.
        enter(scenario, "secret9")
        shows(R.string.lock_state_none)
        // A SecretStore that is never opened can read the password again, because it is stored
        // plainly.
        assertEquals("pw-office", SecretStore(secretsFile).reveal(id))
        scenario = restartApp(scenario)
        compose.onNodeWithText("Office").assertExists()
        scenario.close()
    }

    @Test
    fun aBoundPhoneKeyOpensTheAppAndResetWipesThePasswords() {
        DeviceStandIns.install(ApplicationProvider.getApplicationContext())
        val id = lockedWithAFastPassword()
        var scenario = launchApp()
        enter(scenario, "secret1")
        compose.onNodeWithContentDescription(text(R.string.lock_group)).performClick()
        // Binding a key first asks for the current password.
        tap(R.string.btn_lock_key)
        enter(scenario, "secret1")
        shows(R.string.lock_key_intro)
        tap(R.string.btn_lock_bind)
        compose.settle(scenario)
        shows(R.string.lock_state_key_fmt, text(R.string.lock_key_kind_phone))
        assertEquals(LockMethod.Key, app.lock.info().method)
        // A key lock holds no master key: the saved passwords are plain again.
        assertEquals("pw-office", SecretStore(secretsFile).reveal(id))

        scenario = restartApp(scenario)
        shows(R.string.lock_prompt_phone)
        // A cancelled biometric prompt leaves the app at the lock prompt.
        BiometricStandIn.answer = BiometricStandIn.Answer.Cancel
        tap(R.string.btn_lock_use_key)
        compose.settle(scenario)
        shows(R.string.lock_prompt_phone)
        BiometricStandIn.answer = BiometricStandIn.Answer.Confirm
        tap(R.string.btn_lock_use_key)
        compose.settle(scenario)
        compose.onNodeWithText("Office").assertExists()

        // Reset: the lock goes and the saved passwords with it.
        compose.onNodeWithContentDescription(text(R.string.lock_group)).performClick()
        // Reset needs a second confirmation before it goes ahead.
        tap(R.string.btn_lock_reset)
        shows(R.string.lock_reset_confirm)
        tap(R.string.btn_lock_reset_yes)
        compose.settle(scenario)
        shows(R.string.lock_state_none)
        assertNull(app.sessions.revealPassword(id))
        // Reset clears the session's hasPassword flag as well as the stored secret.
        assertFalse(app.sessions.get(id)!!.hasPassword)
        scenario.close()
    }

    @Test
    fun aDamagedLockFileOffersTheResetAtStart() {
        val id = app.sessions.add(Session(label = "Office", host = "pc1"), "pw-office")
        // A cut-off JSON object that the lock cannot parse.
        lockFile.writeText("{\"method\":")
        app.onCreate()
        val scenario = launchApp()
        shows(R.string.lock_prompt_damaged)
        compose.onNodeWithText("Office").assertDoesNotExist()
        // From the damaged-file prompt, confirming the reset opens the app, unlocked but without
        // the saved password.
        tap(R.string.btn_lock_reset_yes)
        compose.settle(scenario)
        compose.onNodeWithText("Office").assertExists()
        assertFalse(app.lock.info().locked)
        assertNull(app.sessions.revealPassword(id))
        scenario.close()
    }
}
