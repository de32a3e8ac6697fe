package cc.draravan.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.domain.NativeMessage
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalFoundationApi::class)
fun ChatImageGallery(
    model: AppModel,
    imageMessages: List<NativeMessage>,
    startKey: String,
    onDismiss: () -> Unit,
) {
    BackHandler(onBack = onDismiss)
    val scope = rememberCoroutineScope()
    // Joins every message's UI key plus startKey, so a changed list or start image recomputes
    // startIndex and drops the stored zoom levels.
    val galleryKey = imageMessages.map { getChatUiKey(it) }.joinToString("|") + ":" + startKey
    // indexOfFirst returns -1 when startKey matches no message, so this falls back to the first
    // image (page 0).
    val startIndex = remember(galleryKey) { imageMessages.indexOfFirst { getChatUiKey(it) == startKey }.coerceAtLeast(0) }
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { imageMessages.size })
    // Zoom lives in one map keyed by image key rather than per page, so the pager can read the
    // current image's scale to gate swiping. A missing entry means scale 1.
    val chatScales = remember(galleryKey) { mutableStateMapOf<String, Float>() }

    chatImageGalleryContent(
        imageMessages, pagerState, chatScales, model, scope, onDismiss
    )
}

@Composable
private fun chatImageGalleryContent(
    imageMessages: List<NativeMessage>,
    pagerState: PagerState,
    chatScales: SnapshotStateMap<String, Float>,
    model: AppModel,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        val currentMessage = imageMessages.getOrNull(pagerState.currentPage)
        val currentKey = currentMessage?.let { getChatUiKey(it) }
        // No message or no stored scale counts as unzoomed (1f), which keeps swiping enabled.
        val currentScale = currentKey?.let { chatScales[it] } ?: 1f
        // Swiping between pages is only allowed while the current image is not zoomed in.
        val pagingAllowed = currentScale <= 1.01f
        HorizontalPager(
            pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = pagingAllowed,
            key = { getChatUiKey(imageMessages[it]) },
        ) { page ->
            val message = imageMessages[page]
            val key = getChatUiKey(message)
            // State is remembered per image key, not per page index, so bytes, errors and pan
            // offset follow the image.
            var imageBytes by remember(key) { mutableStateOf<ByteArray?>(null) }
            var status by remember(key) { mutableStateOf("") }
            var attemptNonce by remember(key) { mutableIntStateOf(0) }
            val scale = chatScales[key] ?: 1f
            var offset by remember(key) { mutableStateOf(Offset.Zero) }
            var containerSize by remember(key) { mutableStateOf(IntSize.Zero) }
            // Only the visible page and the page being scrolled to are loaded.
            val isActive = page == pagerState.currentPage ||
                (pagerState.isScrollInProgress && (page == pagerState.targetPage || page == pagerState.settledPage))
            // attemptNonce is a key so a retry restarts the load; isActive is a key so a page
            // starts loading when it becomes visible or targeted.
            LaunchedEffect(key, isActive, attemptNonce) {
                // Inactive pages and already loaded images are skipped, so a finished image is not
                // fetched again.
                if (!isActive || imageBytes != null) return@LaunchedEffect
                // Clears the previous error so the loading text shows during a retry.
                status = ""
                // A failure with no message falls back to the exception's toString so the error
                // text is never blank.
                runCatching { model.loadChatImageBytes(message) }
                    .onSuccess { imageBytes = it }
                    .onFailure { status = it.message ?: it.toString() }
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (imageBytes != null) {
                    AsyncImage(
                        model = imageBytes,
                        contentDescription = "聊天图片 ${page + 1}",
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag(if (page == pagerState.currentPage) "chat-gallery-current-image" else "chat-gallery-other-image")
                            .onSizeChanged {
                                containerSize = it
                                // When not zoomed, a size change recentres the image. This reads
                                // the scale captured at composition.
                                if (scale <= 1f) offset = Offset.Zero
                            }
                            .chatImageGestures(
                                imageKey = key,
                                currentScale = { chatScales[key] ?: 1f },
                                currentOffset = { offset },
                                onGestureChanged = { nextScale, nextOffset ->
                                    chatScales[key] = nextScale
                                    offset = nextOffset
                                },
                            )
                            .semantics {
                                customActions = listOf(
                                    CustomAccessibilityAction("放大图片") {
                                        // 3x is above the 1.01 paging threshold, so this zoom also
                                        // disables swiping.
                                        chatScales[key] = 3f
                                        offset = Offset.Zero
                                        true
                                    },
                                    CustomAccessibilityAction("还原图片") {
                                        // Back to 1x, which re-enables swiping.
                                        chatScales[key] = 1f
                                        offset = Offset.Zero
                                        true
                                    },
                                )
                            }
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                translationX = offset.x
                                translationY = offset.y
                            },
                    )
                } else if (status.isNotBlank()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(status, color = Color.White)
                        // imageBytes is still null, so bumping the nonce reruns the load effect.
                        TextButton(onClick = { attemptNonce += 1 }) {
                            Text("重新加载")
                        }
                    }
                } else {
                    Text("正在解密图片…", color = Color.White)
                }
            }
        }
        Row(
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enabled checks keep the target page within 0 until imageMessages.size.
            IconButton(
                onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                enabled = pagerState.currentPage > 0,
            ) {
                Icon(Icons.Rounded.NavigateBefore, "上一张", tint = Color.White)
            }
            Text("${pagerState.currentPage + 1} / ${imageMessages.size}", modifier = Modifier.weight(1f), color = Color.White)
            IconButton(
                onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                enabled = pagerState.currentPage + 1 < imageMessages.size,
            ) {
                Icon(Icons.Rounded.NavigateNext, "下一张", tint = Color.White)
            }
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}
