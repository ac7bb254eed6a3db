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
internal object `ComposableSingletons$ScreensKt` {

    /**
     * Each value is built once and shared, so screens reuse the same lambda instance on every
     * recomposition. stringResource still runs inside the lambda, so a locale or configuration
     * change shows the new text without rebuilding these values.
     */
    internal val `lambda$1138554309`: @Composable () -> Unit = {
        Text(stringResource(R.string.sessions_title))
    }
    /**
     * The icon's description is read from resources so screen readers announce it in the current
     * language.
     */
    internal val `lambda$751282450`: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, stringResource(R.string.lock_group))
    }
    internal val `lambda$_1824220165`: @Composable () -> Unit = {
        Icon(Icons.Default.List, stringResource(R.string.log))
    }
    internal val `lambda$_375332196`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, stringResource(R.string.add_session))
    }
    internal val `lambda$414455091`: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, stringResource(R.string.edit_session))
    }
    /**
     * A RowScope receiver fits only a Row-based content slot, such as a button body. These values
     * cannot be passed where a plain composable lambda is expected, and the reverse is also true.
     */
    internal val `lambda$_1629833044`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.connect))
    }
    internal val `lambda$1942663547`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * A null content description makes accessibility services skip the icon. The surrounding
     * button must supply its own label, or it is announced without one.
     */
    internal val `lambda$966596140`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, null)
    }
    internal val `lambda$1212730905`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }
    internal val `lambda$733408830`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }
    internal val `lambda$1595818699`: @Composable () -> Unit = {
        Text(stringResource(R.string.label))
    }
    internal val `lambda$1187155892`: @Composable () -> Unit = {
        Text(stringResource(R.string.host))
    }
    internal val `lambda$_1396533037`: @Composable () -> Unit = {
        Text(stringResource(R.string.username))
    }
    internal val `lambda$314745330`: @Composable () -> Unit = {
        Text(stringResource(R.string.domain))
    }
    internal val `lambda$_557665232`: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_host))
    }
    internal val `lambda$1153613135`: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_port))
    }
    internal val `lambda$_1430075794`: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_thumbprint))
    }
    internal val `lambda$_544502447`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.enroll_key))
    }
    internal val `lambda$1432169892`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_gate))
    }
    internal val `lambda$1693488912`: @Composable () -> Unit = {
        Text(stringResource(R.string.max_fps))
    }
    internal val `lambda$281202573`: @Composable () -> Unit = {
        Text(stringResource(R.string.notes))
    }
    /**
     * This shows the same text as the other delete lambdas, but each is a separate value. Changing
     * one label leaves the others as they are.
     */
    internal val `lambda$786255590`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }
    /**
     * Several cancel and ok labels repeat, one per dialog. Edit every one that shares a resource
     * if their text must stay in step.
     */
    internal val `lambda$_1528055305`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * This uses no receiver, unlike the delete button labels, so it fits a plain title or text
     * slot.
     */
    internal val `lambda$103358034`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete))
    }
    internal val `lambda$_1357718814`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val `lambda$1525663665`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val `lambda$_1557522954`: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_title))
    }
    internal val `lambda$_1126027449`: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_code))
    }
    internal val `lambda$_1572549250`: @Composable () -> Unit = {
        Text(stringResource(R.string.enroll_label))
    }
    internal val `lambda$_1194939415`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val `lambda$581191457`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val `lambda$531101936`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val `lambda$_634921419`: @Composable () -> Unit = {
        Text(stringResource(R.string.pin_title))
    }
    internal val `lambda$1312417453`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.trust_anyway))
    }
    internal val `lambda$_240357698`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    internal val `lambda$_2027343335`: @Composable () -> Unit = {
        Text(stringResource(R.string.gate_section))
    }
    internal val `lambda$_1484500089`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val `lambda$_439668015`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }
    internal val `lambda$_394145267`: @Composable () -> Unit = {
        Text(stringResource(R.string.log))
    }
    /**
     * A null description, as above, means screen readers ignore this icon.
     */
    internal val `lambda$384095597`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, null)
    }
    /**
     * This label is a literal glyph, not a string resource, so it is the same in every locale and
     * translators never see it.
     */
    internal val `lambda$144705279`: @Composable RowScope.() -> Unit = {
        Text("\u21bb")
    }
    internal val `lambda$1388521974`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.share))
    }
    /**
     * Like the glyph above, this label is a fixed character and needs no string resource.
     */
    internal val `lambda$684658999`: @Composable RowScope.() -> Unit = {
        Text("\u2715")
    }
}
