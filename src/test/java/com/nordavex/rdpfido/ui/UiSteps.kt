package com.nordavex.rdpfido.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.RdpFidoApp

// Steps the UI tests share: the launcher's start, a restart of the app, the wait for a flow.

internal fun text(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/** Starts MainActivity as the launcher does. */
internal fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** A restart: the activity ends, the app opens its files anew (as a new process would), the launcher starts it. */
internal fun restartApp(old: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
    old.close()
    RdpFidoApp.instance.onCreate()
    return launchApp()
}

/** Runs the main looper until the running flow (on its own thread) has finished. */
internal fun ComposeTestRule.settle(scenario: ActivityScenario<MainActivity>) {
    val until = System.currentTimeMillis() + 60_000
    while (true) {
        // waitForIdle alone does not wait for the flow's own thread, so its busy title is polled
        // as well.
        waitForIdle()
        var busy = false
        scenario.onActivity { busy = it.flows.busyTitle != null }
        if (!busy) return
        // Fails after 60 seconds instead of hanging the test.
        check(System.currentTimeMillis() < until) { "the flow did not finish" }
        Thread.sleep(20)
    }
}

/** The text field labelled with string [label]. */
internal fun ComposeTestRule.field(label: Int) = onNode(hasText(text(label)) and hasSetTextAction())
