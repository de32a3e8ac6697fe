/*
 * Encodes the edited photo as JPEG at quality 88, hands the bytes to send and then calls dismiss.
 * A pending path that has not yet been applied is rendered first through ChatPhotoRaster. The work
 * only runs when pixels.begin returns true, and in that case pixels.end always follows. busy is
 * cleared on every exit, and failures other than cancellation are written to error.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun saveChatPhotoEdit(
    scope: CoroutineScope,
    pixels: ChatPhotoBitmaps,
    send: (ByteArray) -> Unit,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    pendingPath: List<Offset>,
    source: Bitmap,
    selectedTool: String,
    selectedBrush: Float,
    selectedColor: Int,
    error: MutableState<String>,
) {
    // A refused begin still resets busy so the editor is not left locked; end is skipped because
    // no work was started.
    if (!pixels.begin()) {
        busy.value = false
        return
    }
    try {
        val bytes = withContext(Dispatchers.Default) {
            val output = if (pendingPath.isEmpty()) {
                source
            } else {
                pixels.own(
                    ChatPhotoRaster.apply(
                        source,
                        selectedTool,
                        pendingPath,
                        selectedBrush,
                        selectedColor,
                    ),
                )
            }
            val stream = ByteArrayOutputStream()
            check(output.compress(Bitmap.CompressFormat.JPEG, 88, stream))
            stream.toByteArray().also {
                require(it.size <= 8 * 1024 * 1024) {
                    "编辑后的图片过大"
                }
            }
        }
        // Stops before send if the scope was cancelled while encoding, so no bytes are delivered
        // after cancellation.
        scope.ensureActive()
        send(bytes)
        dismiss()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: "无法保存图片"
    } finally {
        pixels.end()
        busy.value = false
    }
}
