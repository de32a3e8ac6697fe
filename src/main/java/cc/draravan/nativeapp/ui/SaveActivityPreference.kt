package cc.draravan.nativeapp.ui

import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun saveActivityPreference(
    model: AppModel,
    draftAccount: String,
    enabled: Boolean,
): Result<Boolean> {
    // Returns the save Result as is, so a failure reaches the caller as a value rather than an
    // exception.
    return model.chatActivityPreferences.save(
        account = draftAccount,
        enabled = enabled,
    )
}

/**
 * Saves a change once the stored value has loaded and no save is running; the switch shows the
 * saved value, and a failure leaves it as it was with the reason in [notice].
 */
internal fun saveActivityPreference(
    scope: CoroutineScope,
    prefReady: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    model: AppModel,
    draftAccount: String,
    shownShared: MutableState<Boolean>,
    notice: MutableState<String>,
    shared: Boolean,
) {
    if (!prefReady.value || saving.value) return
    saving.value = true
    notice.value = ""
    scope.launch {
        saveActivityPreference(model, draftAccount, shared)
            .onSuccess { shownShared.value = it }
            .onFailure { notice.value = it.message.orEmpty() }
        saving.value = false
    }
}
