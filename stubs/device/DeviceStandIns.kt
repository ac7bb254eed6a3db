// Stand-in for the phone's keystore and unlock prompt (a device, not rebuilt here): the one entry
// point the tests and the start command call. Use with @Config(shadows = [BiometricStandIn::class]).
package stubs.device

import android.content.Context
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

object DeviceStandIns {
    /**
     * A phone with a keystore and an enrolled finger / screen lock whose user confirms every prompt:
     * adds the "AndroidKeyStore" provider (once), makes BiometricManager report success and sets
     * the prompt's answer to Confirm. Keys made before stay (the keystore outlives the app).
     */
    fun install(context: Context) {
        KeystoreStandIn.install()
        context.getSystemService(BiometricManager::class.java)
            ?.let { Shadow.extract<ShadowBiometricManager>(it).setCanAuthenticate(true) }
        BiometricStandIn.answer = BiometricStandIn.Answer.Confirm
        BiometricStandIn.prompts = 0
    }
}
