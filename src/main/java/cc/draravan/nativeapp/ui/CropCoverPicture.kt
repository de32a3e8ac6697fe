/*
 * Loads a picked image into the crop state on the IO dispatcher. It sets a busy flag while it
 * works and records any failure message for display.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun cropCoverPicture(
    busy: MutableState<Boolean>, error: MutableState<String>, context: Context, uri: Uri, crop: MutableState<Bitmap?>,
) {
    busy.value = true
    // Clears an earlier error before the new attempt.
    error.value = ""
    try {
        crop.value = withContext(Dispatchers.IO) { profileBitmap(context, uri) }
    } catch (e: CancellationException) {
        // Rethrows cancellation so the coroutine still stops; finally clears busy in every case.
        throw e
    } catch (e: Exception) {
        // On failure the crop stays unchanged, and a null message becomes empty.
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
