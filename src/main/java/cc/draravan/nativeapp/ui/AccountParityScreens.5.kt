package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str

@Composable
fun LegacyRecoveryKeyDialog(state: AppState, model: AppModel, dismiss: () -> Unit) {
  // Kept across configuration changes, but it starts unchecked again each time the dialog enters
  // composition.
  val confirmed = rememberSaveable { mutableStateOf(false) }
  AlertDialog(
    onDismissRequest = dismiss,
    title = { Text("Recovery Key") },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(
          "Show the recovery key when an older local backup already has it. Account 2.0 recovery still depends on your password and stored local sign-in data.",
          maxLines = 3,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurface,
        )
        // The field holds no text of its own: it shows state.legacyRecoveryKey and sends every
        // edit to the model.
        OutlinedTextField(
          value = state.legacyRecoveryKey,
          onValueChange = model::onLegacyRecoveryKeyChange,
          label = { Text("Please enter your Recovery Key here") },
          minLines = 3,
          maxLines = 5,
          singleLine = false,
          leadingIcon = {
            Icon(
              Icons.Filled.Visibility,
              contentDescription = null,
              modifier = Modifier.semantics { legacyRecoveryKeyVisibility = true },
            )
          },
          trailingIcon = {
            TextButton(onClick = {}, contentPadding = ButtonDefaults.TextButtonContentPadding) {
              Icon(Icons.Filled.ContentCopy, contentDescription = "Copy Recovery Key")
            }
          },
          modifier =
            Modifier
              .fillMaxWidth()
              .semantics { legacyRecoveryKeyInput = true },
        )
        // Shown as checked only when the saved flag is set and isLegacyRecoveryKeyBackedUp also
        // agrees, the same check that enables Save.
        LabeledCheckbox(
          checked = confirmed.value && isLegacyRecoveryKeyBackedUp(confirmed),
          onCheckedChange = { confirmed.value = it },
          label = "I made a backup of my Recovery Key",
        )
      }
    },
    confirmButton = {
      // Only usable once the backup is confirmed and nothing is loading.
      TextButton(
        onClick = model::confirmLegacyRecoveryKey,
        enabled = isLegacyRecoveryKeyBackedUp(confirmed) && !state.loading,
      ) { Text("Save") }
    },
    dismissButton = {
      TextButton(onClick = dismiss) { Text("Done") }
    },
  )
}

@Composable
fun ProfileSetupScreen(model: AppModel, state: AppState) {
  val context = LocalContext.current
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  // With no account nothing is drawn, and none of the state below is created.
  val account = state.account ?: return
  val accountKey = account.str("id")
  // Keyed on the account id, so nickname, bio, avatar, theme and pendingAvatar reset when a
  // different account is shown.
  val nickname = rememberSaveable(accountKey) { mutableStateOf(account.map("profile").str("nickname")) }
  val bio = rememberSaveable(accountKey) { mutableStateOf(account.map("profile").str("bio")) }
  // Plain remember, unlike nickname and bio, so after activity recreation the avatar is read again
  // from the account profile.
  val avatar = remember(accountKey) { mutableStateOf(account.map("profile").str("avatarDataUrl")) }
  // Always starts as "dusk", whatever the stored profile holds.
  val theme = rememberSaveable(accountKey) { mutableStateOf("dusk") }
  val pendingAvatar = remember(accountKey) { mutableStateOf<String?>(null) }
  // Not keyed on the account, so these survive an account change while the screen stays composed.
  val presetAvatarDialogOpen = remember { mutableStateOf(false) }
  val pendingAvatarSource = remember { mutableStateOf("") }
  val avatarPickerBusy = remember { mutableStateOf(false) }
  val coverCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
  val scope = rememberCoroutineScope()
  // Both pickers share the busy flag and the pending source.
  val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    onAvatarImagePicked(scope, avatarPickerBusy, pendingAvatarSource, context, avatar, uri)
  }
  val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    onCoverImagePicked(scope, avatarPickerBusy, pendingAvatarSource, context, coverCropBitmap, uri)
  }
  // Back presses are not intercepted on this screen.
  BackHandler(enabled = false) {}
  AdaptiveSinglePane { modifier ->
    ProfileSetupPane(state, focusManager, keyboardController, nickname, bio, coverPicker, theme, pendingAvatar, avatar, avatarPicker, presetAvatarDialogOpen, avatarPickerBusy, pendingAvatarSource, model, modifier)
  }
  if (isPresetAvatarDialogOpen(presetAvatarDialogOpen)) {
    // Both callbacks end keyboard input before closing the dialog; choose sets the avatar first.
    PresetAvatarDialog(
      dismiss = {
        ProfileSetupScreenFinishInput(focusManager, keyboardController)
        setPresetAvatarDialogOpen(presetAvatarDialogOpen, false)
      },
      choose = {
        ProfileSetupScreenFinishInput(focusManager, keyboardController)
        setProfileAvatar(avatar, it)
        setPresetAvatarDialogOpen(presetAvatarDialogOpen, false)
      },
    )
  }
  // The crop dialog stays up only while coverCropBitmap holds a bitmap.
  coverCropBitmapOf(coverCropBitmap)?.let { sourceBitmap ->
    val onDismissRequest = remember(sourceBitmap) { { dismissCoverCrop(sourceBitmap, coverCropBitmap) } }
    val onUse = remember(pendingAvatar, theme, sourceBitmap) { { uploadData: String -> applyCoverCrop(sourceBitmap, pendingAvatar, theme, coverCropBitmap, uploadData) } }
    ProfileCoverCropDialog(
      sourceBitmap = sourceBitmap,
      dismiss = onDismissRequest,
      onUse = onUse,
    )
  }
}
