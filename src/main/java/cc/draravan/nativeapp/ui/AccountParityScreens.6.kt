package cc.draravan.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState

// Content of the profile setup pane: the title, the cover and avatar previews,
// the nickname and bio fields, the cover list and the save and back buttons.
@Composable
private fun profileSetupPane(
    state: AppState,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    selectedCoverState: MutableState<String>,
    coverUrlState: MutableState<String?>,
    avatarUrlState: MutableState<String>,
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    finishRequested: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    model: AppModel,
    pane: Modifier,
) {
    // imePadding sits on the outer column so the keyboard pushes the pinned footer up, and the
    // weighted scroll column above shrinks to make room.
    Column(pane.imePadding()) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("完善个人资料", style = MaterialTheme.typography.headlineSmall)
            Text("选择头像和昵称，让朋友更容易认出你。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            val selectedCover = profileSetupCover(selectedCoverState)
            val coverUrl = profileSetupCoverUrl(coverUrlState)
            // A null cover URL is passed on as an empty string.
            CoverImage(
                selectedCover,
                coverUrl.orEmpty(),
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f)
                    .clip(RoundedCornerShape(20.dp)),
            )
            val avatarUrl = profileSetupAvatar(avatarUrlState)
            Avatar(avatarUrl, size = 80)
            Row(verticalAlignment = Alignment.Top) {
                // Both upload buttons share this flag, so no picker can open while a load or save
                // is in progress.
                val canUpload = !state.loading && !isProfileSetupSaving(savingState)
                TextButton(
                    onClick = {
                        profileSetupScreenFinishInput(manager, controller)
                        setProfileSetupFinishRequested(finishRequested, true)
                    },
                    enabled = canUpload,
                ) { Text("上传头像") }
                TextButton(
                    onClick = {
                        profileSetupPickCover(coverPicker, manager, controller)
                    },
                    enabled = canUpload,
                ) { Text("上传封面") }
            }
            DraravanField(
                profileSetupNickname(nicknameState),
                {
                    // Input is cut to the first 40 UTF-16 chars instead of being rejected, so a
                    // long paste is silently truncated.
                    setProfileSetupNickname(
                        nicknameState,
                        it.take(40),
                    )
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("profile-setup-nickname"),
                enabled = !state.loading && !isProfileSetupSaving(savingState),
                label = { Text("昵称") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { profileSetupScreenFinishInput(manager, controller) }),
            )
            // The bio is capped the same way at 160 chars.
            DraravanField(
                profileSetupBio(bioState),
                { setProfileSetupBio(bioState, it.take(160)) },
                Modifier.fillMaxWidth(),
                enabled = !state.loading && !isProfileSetupSaving(savingState),
                label = { Text("状态签名") },
                singleLine = false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { profileSetupScreenFinishInput(manager, controller) }),
            )
            Text("个人封面", style = MaterialTheme.typography.titleMedium)
            // Covers are laid out four per row. Each tile has weight 1, so a shorter last row
            // spreads its tiles across the full width and they come out wider.
            profileCovers.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { cover ->
                        val (name, label, res) = cover
                        // The selected cover is matched by name and gets a 2dp primary border; all
                        // others get a 0dp border.
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    if (profileSetupCover(selectedCoverState) == name) 2.dp else 0.dp,
                                    MaterialTheme.colorScheme.primary,
                                    RoundedCornerShape(8.dp),
                                )
                                .clickable(enabled = !state.loading && !isProfileSetupSaving(savingState)) {
                                    profileSetupSelectCover(cover, manager, controller, selectedCoverState, coverUrlState)
                                }
                                .padding(3.dp),
                        ) {
                            // The thumbnail uses the same 3:1 ratio as the preview above, and Crop
                            // fills it without letterboxing.
                            Image(
                                painterResource(res),
                                label,
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(3f),
                                contentScale = ContentScale.Crop,
                            )
                            Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            TextButton(
                onClick = {
                    profileSetupPickPhoto(avatarPicker, manager, controller)
                },
                enabled = !state.loading && !isProfileSetupSaving(savingState),
            ) { Text("选择手机相册照片") }
            // A blank message is treated as no error, so nothing is shown.
            val error = profileSetupError(errorState)
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        // This footer is outside the scroll area, so save and logout stay visible however long the
        // form gets.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only nickname and avatar are required to finish; bio and cover may stay empty.
            // Whitespace-only input counts as empty here.
            val canFinish =
                !state.loading && !isProfileSetupSaving(savingState) &&
                    profileSetupNickname(nicknameState).isNotBlank() && profileSetupAvatar(avatarUrlState).isNotBlank()
            PrimaryButton(
                onClick = {
                    profileSetupSave(model, manager, controller, nicknameState, bioState, avatarUrlState, selectedCoverState, coverUrlState)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile-setup-save"),
                enabled = canFinish,
            ) {
                // The busy label shows for both the app-wide loading state and this screen's own
                // save flag.
                Text(if (state.loading || isProfileSetupSaving(savingState)) "正在保存…" else "保存并进入 DRARAVAN")
            }
            // Logout is locked under the same conditions so that a save in flight is not cut off
            // by leaving.
            TextButton(
                onClick = model::logout,
                enabled = !state.loading && !isProfileSetupSaving(savingState),
            ) { Text("返回登录 / 切换账号") }
        }
    }
}
