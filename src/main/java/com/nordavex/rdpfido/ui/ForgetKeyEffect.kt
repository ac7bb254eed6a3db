/*
 * Wraps the master-key state as a Compose disposal result, so disposing the effect passes that
 * state to forgetKey.
 */
package com.nordavex.rdpfido.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ForgetKeyEffect(private val masterKeyState: MutableState<MasterKey?>) : DisposableEffectResult {
    override fun dispose() = forgetKey(masterKeyState)
}
