/*
 * Sets busy and clears error, reads the bitmap on the IO dispatcher, then stores it in crop or the
 * exception message in error; busy is cleared in every case, and crop keeps its old value on
 * failure.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Decodes the picked image off the main thread and hands it to the cropper.
internal suspend fun loadCoverCrop(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    uri: Uri,
    crop: MutableState<Bitmap?>
) {
    busy.value = true
    error.value = ""
    try {
        crop.value = withContext(Dispatchers.IO) { profileBitmap(context, uri) }
    } catch (caught: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as an error.
        throw caught
    } catch (caught: Exception) {
        error.value = caught.message.orEmpty()
    } finally {
        busy.value = false
    }
}
