package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState

import cc.draravan.nativeapp.AppModel

/**
 * Captures the state holders, not their values, so each call sees current contents.
 */
private fun closeAction(
    model: AppModel, action: MutableState<String>, password: MutableState<String>, next: MutableState<String>, code: MutableState<String>,
) = { closeAccountTools(model, action, password, next, code) }
