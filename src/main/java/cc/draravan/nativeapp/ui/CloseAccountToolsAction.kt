/*
 * Builds a no-argument callback that runs one of three account operations on the model, picked by
 * the string in the action state. The callback reads the typed values only when it is invoked, and
 * passes each model call a lambda that resets the form.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.disableTwoFactor
import cc.draravan.nativeapp.requestClosure

/**
 * Captures the state holders rather than their values, so the returned lambda uses whatever is in
 * them when it runs.
 */
private fun closeAction(
    model: AppModel, action: MutableState<String>, password: MutableState<String>, next: MutableState<String>, code: MutableState<String>,
) = { closeAccountTools(model, action, password, next, code) }

// Runs the chosen account action with the typed values; they are cleared once it succeeds.
private fun closeAccountTools(model: AppModel, action: MutableState<String>, password: MutableState<String>, next: MutableState<String>, code: MutableState<String>) {
    // Resets all four fields, including the action, so a repeat call matches no branch until a new
    // action is chosen.
    val clear = { password.value = ""; next.value = ""; code.value = ""; action.value = "" }
    // Any other action string does nothing. Every branch gets the password, and both password
    // change and closure use next.
    when (action.value) {
        "password" -> model.changePassword(password.value, next.value, clear)
        "twoFactor" -> model.disableTwoFactor(password.value, code.value, clear)
        "closure" -> model.requestClosure(password.value, next.value, clear)
    }
}
