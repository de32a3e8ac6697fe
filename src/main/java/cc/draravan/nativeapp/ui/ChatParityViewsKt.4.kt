package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun ChatVideoPreview(model: AppModel, message: NativeMessage, openedRevision: Int, foreground: Boolean = true, menu: (() -> Unit)? = null, open: () -> Unit) {
    // Keyed per message, so a reused slot starts empty.
    var thumbnail by remember(getChatUiKey(message)) { mutableStateOf<Bitmap?>(null) }
    val retainedBitmaps = remember(getChatUiKey(message)) { ChatPhotoBitmaps() }
    DisposableEffect(retainedBitmaps) { onDispose { retainedBitmaps.clear() } }
    LaunchedEffect(thumbnail) {
        // Wait one frame before releasing bitmaps that are no longer shown
        withFrameNanos { }
        // Only the displayed thumbnail is kept. The previous bitmap is released after the frame
        // has drawn the new one.
        retainedBitmaps.releaseExcept(listOfNotNull(thumbnail))
    }
    // openedRevision is a key, so a change restarts the load. Once a thumbnail exists, the early
    // return skips decoding again.
    LaunchedEffect(getChatUiKey(message), openedRevision, foreground) {
        if (!foreground) return@LaunchedEffect
        if (thumbnail != null) return@LaunchedEffect
        // Decoding runs only when begin() returns true. The finally block always pairs it with
        // end(), even on early return or failure.
        if (!retainedBitmaps.begin()) return@LaunchedEffect
        var leased: ChatMediaFileLease? = null
        try {
            leased = model.videoMediaFile(message, true) ?: return@LaunchedEffect
            val file = leased.file
            thumbnail = withContext(Dispatchers.Default) { chatVideoPreviewDecode(file, retainedBitmaps) }
        } catch (error: CancellationException) {
            // Cancellation must propagate so the effect stops when its keys change or the item
            // leaves. Other failures leave the thumbnail null, so a later key change can retry.
            throw error
        } catch (_: Exception) {
        } finally {
            // The lease stays open until decoding has finished reading the file.
            leased?.close()
            retainedBitmaps.end()
        }
    }
    Box(
        modifier = Modifier.width(210.dp).height(148.dp).background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onLongClick = menu, onDoubleClick = menu, hapticFeedbackEnabled = false, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        thumbnail?.let {
            Image(it.asImageBitmap(), "视频封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Icon(Icons.Outlined.PlayCircle, "播放视频", Modifier.size(44.dp), tint = MaterialTheme.colorScheme.primary)
        // Example: durationMs 125000 gives 125 s, shown as "2:05". Values under 1000 ms give 0 and
        // hide the label.
        val duration = map(message.payload, "media").optLong("durationMs") / 1000
        if (duration > 0) Text(
            "${duration / 60}:${(duration % 60).toString().padStart(2, '0')}",
            Modifier.align(Alignment.BottomEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.6f)),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
