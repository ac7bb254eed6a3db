/*
 * Provides the fixed pieces of UI text and icons as composable lambdas stored in vals of a
 * singleton object. Each val is assigned once, when the object is first accessed. Every read
 * therefore returns the same lambda instance rather than a new one per recomposition. The text
 * itself is looked up through stringResource only when a lambda runs during composition, so the
 * wording follows the current resource configuration instead of being fixed when the object is
 * created. Plain slots take no receiver, while button-style slots carry a RowScope receiver.
 */
package com.nordavex.rdpfido.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.nordavex.rdpfido.R

/**
 * Cached composable lambda instances for the static titles, labels, icons and
 * button contents used by the screens in Screens.kt.
 */
internal object ScreenSlots {

    /**
     * The no-receiver type fits slots such as titles and icons. The string is fetched on each
     * invocation and is not cached with the lambda.
     */
    internal val sessionsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.sessions_title))
    }
    /**
     * The lock_group string also serves as the icon's content description, which is what
     * accessibility services read for it.
     */
    internal val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, stringResource(R.string.lock_group))
    }
    internal val logIcon: @Composable () -> Unit = {
        Icon(Icons.Default.List, stringResource(R.string.log))
    }
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, stringResource(R.string.add_session))
    }
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, stringResource(R.string.edit_session))
    }
    /**
     * The RowScope receiver lets this lambda be passed where content is laid out in a row, as
     * Material3 Button content is. A no-receiver lambda would not match that parameter type.
     */
    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connect))
    }
    /**
     * Shows the same cancel string as the other cancel labels, but each is its own instance.
     * Changing the resource used here affects only this slot.
     */
    internal val connectCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * A null content description gives the icon no spoken text of its own. logBackIcon below is
     * built the same way.
     */
    internal val editBackIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, null)
    }
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }
    /**
     * Field slots take no receiver, matching the label parameter of text fields. Each one resolves
     * its own string on every composition.
     */
    internal val labelField: @Composable () -> Unit = {
        Text(stringResource(R.string.label))
    }
    internal val hostField: @Composable () -> Unit = {
        Text(stringResource(R.string.host))
    }
    internal val usernameField: @Composable () -> Unit = {
        Text(stringResource(R.string.username))
    }
    internal val domainField: @Composable () -> Unit = {
        Text(stringResource(R.string.domain))
    }
    internal val gateHostField: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_host))
    }
    internal val gatePortField: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_port))
    }
    internal val gateThumbprintField: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_thumbprint))
    }
    internal val enrollKeyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.enroll_key))
    }
    internal val checkGateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_gate))
    }
    internal val maxFpsField: @Composable () -> Unit = {
        Text(stringResource(R.string.max_fps))
    }
    internal val notesField: @Composable () -> Unit = {
        Text(stringResource(R.string.notes))
    }
    /**
     * Renders the same text as deleteLabel but is a separate slot, so this confirmation label can
     * be changed without touching deleteLabel.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * The title reuses the delete string rather than a dedicated title resource. Changing that
     * string also changes both delete button labels.
     */
    internal val deleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.delete))
    }
    internal val enrollOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val enrollCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val enrollTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_title))
    }
    internal val enrollCodeField: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_code))
    }
    internal val enrollLabelField: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_label))
    }
    internal val busyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val pinOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val pinCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val pinTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.pin_title))
    }
    internal val trustAnywayLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trust_anyway))
    }
    internal val trustCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val gateInfoTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_section))
    }
    internal val gateInfoOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val messageOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val logTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.log))
    }
    internal val logBackIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, null)
    }
    /**
     * Uses a literal character instead of a string resource, so this label is identical in every
     * locale and has no translation.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("\u21bb")
    }
    internal val shareLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share))
    }
    /**
     * Like refreshLabel, this is a fixed literal that bypasses resources. Localising it would need
     * a new string resource.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("\u2715")
    }
}
