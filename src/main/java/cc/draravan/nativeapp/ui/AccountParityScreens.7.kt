package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.completeProfileSetup

private fun profileSetupPickImage(launcher: ManagedActivityResultLauncher<String, Uri?>, manager: FocusManager, controller: SoftwareKeyboardController) {
    // Input is finished before the picker opens so the keyboard is not left showing over it.
    profileSetupFinishInput(manager, controller)
    launcher.launch("image/*")
}
private fun profileSetupPresetChosen(item: Triple<String, *, *>, manager: FocusManager, controller: SoftwareKeyboardController, draftPresetAvatar: MutableState<String>, draftLocalUri: MutableState<String?>) {
    profileSetupFinishInput(manager, controller)
    draftPresetAvatar.value = item.first
    // Clearing the local photo makes the preset the only avatar source submitted.
    draftLocalUri.value = null
}
private fun profileSetupPickPhoto(launcher: ManagedActivityResultLauncher<String, Uri?>, manager: FocusManager, controller: SoftwareKeyboardController) {
    profileSetupFinishInput(manager, controller)
    launcher.launch("image/*")
}
private fun profileSetupSubmit(client: AppModel, manager: FocusManager, controller: SoftwareKeyboardController, draftAccount: MutableState<String>, draftTel: MutableState<String>, draftEmail: MutableState<String>, draftPresetAvatar: MutableState<String>, draftLocalUri: MutableState<String?>) {
    // Input is finished first, then the current draft values are read and submitted.
    profileSetupFinishInput(manager, controller)
    completeProfileSetup(client, draftAccount.value, draftTel.value, draftEmail.value, draftPresetAvatar.value, draftLocalUri.value)
}
private fun profileSetupClearPhoto(item: Bitmap, draftPhoto: MutableState<Bitmap?>) {
    draftPhoto.value = null
    // State is cleared before recycling so that no composition draws a recycled bitmap.
    item.recycle()
}
private fun profileSetupPhotoPicked(draft: Bitmap, draftLocalUri: MutableState<String?>, draftPresetAvatar: MutableState<String>, draftPhoto: MutableState<Bitmap?>, encoded: String) {
    draftLocalUri.value = encoded
    // An empty preset marks the local photo as the active avatar; only one source is set at a
    // time.
    draftPresetAvatar.value = ""
    draftPhoto.value = null
    // The encoded string now carries the photo, so the preview bitmap is dropped and recycled
    // after the state stops pointing at it.
    draft.recycle()
}
// Shows the preset avatars five per row; tapping one encodes it and hands the result to [choose].
@Composable
fun PresetAvatarDialog(dismiss: () -> Unit, choose: (String) -> Unit) {
    val context = LocalResources.current
    // withIndex keeps the overall index across rows, so the first tile of row two is labeled 6.
    // The decoded bitmap is recycled whether or not choose throws.
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(onClick = dismiss, content = { Text(text = "取消") }) }, title = { Text(text = "选择数字头像") }, text = { Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { presetAvatarResources.withIndex().chunked(5).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { row.forEach { item -> Image(painter = painterResource(item.value), contentDescription = "头像 ${item.index + 1}", modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable { val bitmap = BitmapFactory.decodeResource(context, item.value); try { choose(encodeProfileBitmap(bitmap!!, false)) } finally { bitmap.recycle() } }) } } } } })
}
