package cc.draravan.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str

/** Profile editor for the signed-in account: avatar, nickname and bio. */
@Composable
fun AccountParityProfileEditor(model: AppModel, state: AppState) {
    // Nothing is drawn until an account is signed in.
    val account = state.account ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the account id, so switching accounts reloads nickname and bio from the new
    // profile, while edits survive configuration changes.
    val nickname = rememberSaveable(account.str("id")) {
        mutableStateOf(account.map("profile").str("nickname"))
    }
    val bio = rememberSaveable(account.str("id")) {
        mutableStateOf(account.map("profile").str("bio"))
    }
    // Null means no new avatar was chosen and the stored one stays. It resets when the account id
    // changes and is not saved across recreation.
    val selectedAvatarState = remember(account.str("id")) { mutableStateOf<String?>(null) }
    var selectedAvatarDataUrl by selectedAvatarState
    var showAvatarPicker by remember { mutableStateOf(false) }
    // Kept as holders rather than delegates so onAvatarPicked can receive them.
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onAvatarPicked(scope, uploadingState, errorState, context, selectedAvatarState, uri)
    }
    Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // A pending pick, from upload or preset, shows before the stored avatar.
        val previewAvatar = selectedAvatarDataUrl ?: account.map("profile").str("avatarDataUrl")
        Avatar(previewAvatar, size = 80)
        Row { TextButton(onClick = { picker.launch("image/*") }, enabled = !uploading && !state.loading) { Text("上传头像") }; TextButton(onClick = { showAvatarPicker = true }, enabled = !uploading && !state.loading) { Text("选择预设") } }
        // Longer input is cut to 40 UTF-16 chars, not rejected, and bio is cut to 160.
        DraravanField(nickname.value, { nickname.value = it.take(40); }, Modifier.fillMaxWidth(), !uploading && !state.loading, { Text("昵称") })
        DraravanField(bio.value, { bio.value = it.take(160); }, Modifier.fillMaxWidth(), !uploading && !state.loading, { Text("个性签名") })
        // Saving needs a non-blank nickname and no load or upload in progress.
        PrimaryButton(onClick = { onSaveProfile(model, nickname, bio, selectedAvatarState) }, enabled = !state.loading && !uploading && nickname.value.isNotBlank()) { PrimaryButtonData(state, uploading) }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    if (showAvatarPicker) PresetAvatarDialog(onDismiss = { showAvatarPicker = false }, onPick = { selectedAvatarDataUrl = it; showAvatarPicker = false })
}
