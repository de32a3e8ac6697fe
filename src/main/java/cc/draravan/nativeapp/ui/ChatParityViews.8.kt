package cc.draravan.nativeapp.ui

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.domain.NativeMessage
import kotlin.ranges.coerceAtLeast

@Composable
fun ChatImageGallery(model: AppModel, images: List<NativeMessage>, initial: String, dismiss: () -> Unit) {
    // indexOfFirst returns -1 when no message matches initial, so the gallery opens on the first
    // image instead.
    val initialIndex = images.indexOfFirst { it.chatUiKey == initial }.coerceAtLeast(0)
    val state = rememberPagerState(initialPage = initialIndex, pageCount = { images.size })
    val scope = rememberCoroutineScope()
    val transforms = remember { mutableStateMapOf<Any, Any>() }
    // An empty list never shows the dialog and calls dismiss once; the Unit key keeps the effect
    // from rerunning on recomposition.
    if (images.isEmpty()) LaunchedEffect(Unit) { dismiss() } else Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ChatImageGalleryDialogContent(
            images = images,
            state = state,
            transforms = transforms,
            model = model,
            scope = scope,
            dismiss = dismiss,
        )
    }
}
