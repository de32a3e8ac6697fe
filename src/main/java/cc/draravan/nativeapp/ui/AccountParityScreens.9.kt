package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value inside a composable registers the read, so the caller recomposes when the state
 * changes.
 */
private fun profileAvatarValue(state: MutableState<String>): String {
    return state.value
}

private fun isPickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileNameValue(state: MutableState<String>): String {
    return state.value
}

private fun profileBioValue(state: MutableState<String>): String {
    return state.value
}

private fun profileCityValue(state: MutableState<String>): String {
    return state.value
}

private fun setProfileCity(state: MutableState<String>, value: String) {
    state.value = value
}

// Image picker result: a cancelled pick delivers a null uri and is ignored.
private fun onPickedImage(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
    context: Context,
    avatarState: MutableState<String>,
    uri: Uri?,
) {
    if (uri != null) {
        // The load runs in a coroutine, so the avatar changes only after it finishes; if the scope
        // is cancelled first, the pick is dropped.
        scope.launch {
            val loaded = context.loadAvatarAsset(
                uri,
                ProfileAvatarSource.Gallery,
                nameState,
                bioState,
            )
            // Only the loaded asset's path is kept; saveProfile later sends this path string as
            // the avatar.
            avatarState.value = loaded.path
        }
    }
}

private fun saveProfile(
    model: AppModel,
    name: MutableState<String>,
    bio: MutableState<String>,
    avatar: MutableState<String>,
) {
    // Values are read at call time, in name, bio, avatar order; edits made after this call are not
    // sent.
    model.profile(profileNameValue(name), profileBioValue(bio), profileAvatarValue(avatar))
}

@Composable
private fun RowScope.accountParityProfileEditorButtonLabel(state: AppState, savingState: MutableState<Boolean>) {
    // The label also shows the saving text while state.loading is true, even when this editor did
    // not start the save.
    Text(
        text = if (isSaving(savingState) || state.loading) {
            "正在保存…"
        } else {
            "保存资料"
        },
    )
}

fun getPresetAvatarResources(): List<Int> {
    return presetAvatarResources
}

private fun setAuthAccountId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthRecoveryKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthDisplayName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthInviteCode(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * MutableLongState holds a primitive Long, so writes go through longValue, not value.
 */
private fun setAuthTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setSetupNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupBio(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupCity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupGender(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupBirthday(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSetupStatus(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the chosen bitmap.
 */
private fun setSetupAvatarBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setProfileName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileBio(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileAvatar(state: MutableState<String>, value: String) {
    state.value = value
}
