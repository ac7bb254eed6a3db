// The app's start command under Robolectric (the app's host here): launches MainActivity as the
// launcher does, with the intent extras given in -Dextras="key=value;key=value", lets a started
// flow finish, then prints what the screen shows and the app's log. Not a test: surefire runs it
// only when named (-Dtest=StartApp), as the README shows.
package stubs.run

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        parseExtras(System.getProperty("extras").orEmpty()).forEach { (k, v) -> intent.putExtra(k, v) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle(scenario)
            println("== Screen ==")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it, "") }
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
                .nextStartedActivity
            if (started != null) println("== Started activity ==\n$started ${started.dataString ?: ""}")
            println("== Log ==")
            Log.lines().forEach(::println)
        }
    }

    /** Runs the main looper until no flow is busy (a flow runs on its own thread), 60 s at most. */
    private fun settle(scenario: ActivityScenario<MainActivity>) {
        val until = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < until) {
            compose.waitForIdle()
            var busy = false
            scenario.onActivity { busy = it.flows.busyTitle != null }
            quiet = if (busy) 0 else quiet + 1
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

    companion object {
        fun parseExtras(text: String): List<Pair<String, String>> =
            text.split(';').filter { '=' in it }.map { it.substringBefore('=').trim() to it.substringAfter('=') }
    }
}
