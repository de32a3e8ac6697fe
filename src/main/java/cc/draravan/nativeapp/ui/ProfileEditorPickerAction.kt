package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProfileEditorPickerAction(
    private val context: Context,
    private val uri: Uri,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val avatar: MutableState<String>,
) {
    suspend fun invoke() {
        busy.value = true
        error.value = ""
        try {
            // Image decoding runs off the main thread.
            avatar.value = withContext(Dispatchers.IO) { ProfileEditorImageLoader(context, uri).load() }
        } catch (err: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught below as an
            // error.
            throw err
        } catch (err: Exception) {
            // A message-less exception still shows a notice, so the failure is not taken for success.
            error.value = err.message ?: "图片无法读取"
        } finally {
            // Runs on success, failure and cancellation alike.
            busy.value = false
        }
    }
}
