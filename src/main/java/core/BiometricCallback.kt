package core

import androidx.biometric.BiometricPrompt

/** Runs onSuccess when authentication succeeds and onError on an error or cancel; a failed try keeps the prompt. */
class BiometricCallback(
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError()
}
