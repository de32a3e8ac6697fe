package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.resetEmailAuth

// Clears the entered credentials and the email auth state when the screen leaves composition.
internal class AuthScreenDisposeEffect(
    private val model: AppModel,
    private val password: MutableState<String>,
    private val code: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Blanks the typed password, code and confirmation before resetting the model's email auth
     * state.
     */
    override fun dispose() {
        password.value = ""
        code.value = ""
        confirmPassword.value = ""
        model.resetEmailAuth()
    }
}
