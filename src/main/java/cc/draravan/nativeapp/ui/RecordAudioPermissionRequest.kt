/*
 * Bridges a String callback to the permission launcher and always requests the record-audio
 * permission, whatever string arrives.
 */
package cc.draravan.nativeapp.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

internal class RecordAudioPermissionRequest(
  private val callPermission: ManagedActivityResultLauncher<String, Boolean>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    callPermission.launch(Manifest.permission.RECORD_AUDIO)
  }

}
