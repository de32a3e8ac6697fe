package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.AppModel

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
