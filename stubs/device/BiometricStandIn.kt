// Stand-in for the phone's biometric / screen-lock prompt (a device, not rebuilt here): a shadow of
// android.hardware.biometrics.BiometricPrompt that answers like the user at once. Robolectric's own
// ShadowBiometricPrompt drops the CryptoObject, so its success carries no unlocked Signature.
// List it in @Config(shadows = [BiometricStandIn::class]); DeviceStandIns.install resets the answer.
package stubs.device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class BiometricStandIn {

    /** What the user does when the prompt shows. */
    enum class Answer {
        /** Confirms: onAuthenticationSucceeded with the CryptoObject given. */
        Confirm,
        /** Taps Cancel: onAuthenticationError(BIOMETRIC_ERROR_USER_CANCELED). */
        Cancel,
        /** Leaves the prompt up; only the app's CancellationSignal ends it (BIOMETRIC_ERROR_CANCELED). */
        Hold,
    }

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        prompts++
        when (answer) {
            Answer.Confirm -> executor.execute {
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                )
            }
            Answer.Cancel -> executor.execute {
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user")
            }
            Answer.Hold -> cancel.setOnCancelListener {
                executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Authentication canceled") }
            }
        }
    }

    companion object {
        /** The user's next answers; Confirm after DeviceStandIns.install. */
        @JvmStatic @Volatile var answer = Answer.Confirm

        /** How many prompts were shown since install. */
        @JvmStatic @Volatile var prompts = 0
    }
}
