/*
 * Scans a picked gallery image for a friend QR code and loads it into the input state when its
 * text parses as a friend code. The busy flag is raised first and cleared in finally, and the
 * error is reset on entry.
 */
package cc.draravan.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cc.draravan.nativeapp.domain.FriendCode
import cc.draravan.nativeapp.domain.uuid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun scanGalleryQr(
    scanBusy: MutableState<Boolean>,
    scanError: MutableState<String>,
    context: Context,
    uri: Uri,
    input: MutableState<String>,
    found: MutableState<JSONObject?>,
    searched: MutableState<String>,
    key: MutableState<String>,
) {
    scanBusy.value = true
    scanError.value = ""
    try {
        // Decoding runs on the IO dispatcher, keeping bitmap loading and the QR search off the
        // calling thread.
        val content = withContext(Dispatchers.IO) { decodeGalleryQr(context, uri) }
        if (content == null || FriendCode.parse(content) == null) {
            scanError.value = "图片中未找到有效的 DRARAVAN 好友二维码"
        } else {
            input.value = content
            // Drops the previous found result and searched text, and a fresh random key is
            // assigned below.
            found.value = null
            searched.value = ""
            key.value = "android-friend-${uuid()}"
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation of the coroutine is not caught below and shown as a read error.
        throw error
    } catch (_: Exception) {
        scanError.value = "二维码图片无法读取，请重试"
    } finally {
        scanBusy.value = false
    }
}
