/*
 * Builds the Compose views of a chat screen: timestamp labels, an upload progress row, a dissolve
 * effect for messages being removed, and the dialogs and overlays that open from a conversation.
 * Most views keep only local UI state, such as a query, a picked period, a tone or a consent flag,
 * in remembered or saveable state. Actions go to controllers or callbacks passed in by the caller,
 * and controller state comes in through collectAsState. Changing the auto-delete period takes two
 * steps: picking a period stores it with the policy revision, and only the follow-up confirmation
 * calls change. The image gallery keeps each image's zoom in one snapshot map keyed by chatUiKey,
 * so swiping can be blocked while an image is zoomed. The video tile decodes its thumbnail off the
 * main thread and frees retained bitmaps one frame after they stop being shown.
 */
package cc.draravan.nativeapp.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatAIReplyController
import cc.draravan.nativeapp.domain.ChatAutoDeleteController
import cc.draravan.nativeapp.domain.ChatAutoDeletePolicy
import cc.draravan.nativeapp.domain.ChatAutoDeleteState
import cc.draravan.nativeapp.domain.ChatAIReplyState
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatSticker
import cc.draravan.nativeapp.domain.ChatStickers
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.contactName
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Instant.parse accepts only an ISO-8601 instant with a zone designator, and the date is computed
 * in the device's time zone, so one instant can fall on different days for different users. A
 * blank or malformed value makes the parse throw, and runCatching turns that into an empty label
 * instead of a crash.
 */
fun chatDateLabel(value: String): String = runCatching {
    java.time.Instant.parse(value).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日"))
}.getOrDefault("")

/**
 * Uses the same parsing and device-zone conversion as chatDateLabel, but prints 24-hour hours and
 * minutes. Unparseable input likewise gives an empty string.
 */
fun chatTimeLabel(value: String): String = runCatching {
    java.time.Instant.parse(value).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

@Composable
fun ChatUploadStatus(progress: ChatUploadProgress) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The percentage is shown only while the total is known and the upload is unfinished. For
        // example, sent 512 of total 2048 gives 512*100/2048 = 25 and the text "phase · 25%". Once
        // sent reaches total, the suffix is dropped. coerceIn keeps odd counts inside 0..100.
        Text(
            progress.phase + if (progress.total > 0 && progress.sent < progress.total) {
                " · ${(progress.sent * 100 / progress.total).coerceIn(0, 100)}%"
            } else "",
            style = MaterialTheme.typography.labelSmall
        )
        // A known fraction drives a determinate bar. A null fraction falls through the elvis to
        // the indeterminate overload.
        progress.fraction?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth()) }
            ?: LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
fun chatDeletionModifier(removing: Boolean): Modifier {
    // The animation runs from 0 to 1 over 550 ms when removing turns true, and runs back to 0 if
    // it turns false again.
    val progress by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (removing) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(550),
        label = "message-removal"
    )
    // When the message is idle and the animation has settled at zero, no layer or draw hook is
    // added, so ordinary rows pay no offscreen cost.
    if (!removing && progress == 0f) return Modifier
    return Modifier.graphicsLayer {
        // Offscreen compositing confines the DstOut rectangles below to this layer's own pixels.
        // Drawn straight into the parent, they would also erase whatever lies beneath the message.
        compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
        // The whole message fades to 70% opacity at full progress while its cells are eaten away.
        alpha = 1f - progress * 0.3f
    }.drawWithContent {
        drawContent()
        if (progress <= 0f) return@drawWithContent
        // Cells are 7 dp squares. The loops run one cell past each edge so partial cells at the
        // right and bottom are covered too.
        val cell = 7.dp.toPx()
        for (y in 0..(size.height / cell).toInt() + 1) {
            for (x in 0..(size.width / cell).toInt() + 1) {
                // Hash the cell position to a pseudo-random threshold so cells dissolve at different times.
                val delay = ((x * 73856093) xor (y * 19349663) and 1023) / 1024f
                // The delay lies between 0 and 1023/1024, and multiplying by 8 makes each cell
                // finish within an eighth of the overall progress after its delay. For example, a
                // cell with delay 0.5 at progress 0.55 gets (0.05*8) = 0.4, so 40% of its side is
                // erased.
                val cellProgress = ((progress - delay) * 8).coerceIn(0f, 1f)
                if (cellProgress <= 0f) continue
                // Each square grows from its cell's top-left corner. The DstOut blend with an
                // opaque colour clears that area of the already drawn content.
                drawRect(
                    Color.Black,
                    Offset(x * cell, y * cell),
                    Size(cell * cellProgress, cell * cellProgress),
                    blendMode = androidx.compose.ui.graphics.BlendMode.DstOut
                )
            }
        }
    }
}

/**
 * Searches only the messages already held in the list passed in, as a case-insensitive substring
 * match on each payload's "text". Results come out in reverse of the list's order. A blank query
 * shows no results at all. Loading earlier records is left to the loadEarlier callback, and the
 * new list arrives as a fresh messages argument.
 */
@Composable
fun ChatSearchDialog(
    messages: List<NativeMessage>,
    loading: Boolean,
    loadEarlier: () -> Unit,
    open: (String) -> Unit,
    dismiss: () -> Unit
) {
    // rememberSaveable keeps the typed query across configuration changes while the dialog stays
    // open.
    val query = rememberSaveable { mutableStateOf("") }
    val text = query.value
    // The filter is recomputed only when the message list or the query text changes, not on every
    // recomposition.
    val matches = remember(messages, text) {
        if (text.isBlank()) emptyList() else messages.asReversed().filter {
            str(it.payload, "text").contains(text, ignoreCase = true)
        }
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // A picked message is reported to the caller by its chatUiKey rather than as the
            // message object.
            ChatSearchDialogColumnContent(query, loadEarlier, loading, matches, { open(it.chatUiKey) }, dismiss)
        }
    }
}

// Column content of the chat search dialog: the title row with a close button, the
// search field, the load-more control and the list of matching messages.

@Composable
private fun ChatSearchDialogColumnContent(
    searchQueryState: MutableState<String>,
    onReload: () -> Unit,
    loading: Boolean,
    filtered: List<NativeMessage>,
    onPickMessage: (NativeMessage) -> Unit,
    onClear: () -> Unit,
) {
    // The whole layout reads and writes the query through the state object owned by
    // ChatSearchDialog. Typing therefore recomputes the matches there and recomposes this column
    // with the new filtered list.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
    text = "搜索聊天记录",
    modifier = Modifier.weight(1f),
    style = MaterialTheme.typography.titleLarge
)
                            TextButton(onClick = onClear) {
                                Text("关闭")
                            }
                        }
                        OutlinedTextField(
                            value = searchQueryState.value,
                            onValueChange = { searchQueryState.value = it },
                            modifier = Modifier.fillMaxWidth(),
    label = { Text("关键词") },
                            singleLine = true,
                        )
                        Text(
    text = "只在已安全加载到本机的记录中搜索，可继续加载更早记录。",
    modifier = Modifier.padding(vertical = 8.dp),
    style = MaterialTheme.typography.bodySmall
)
                        // The button is disabled while a load is running, so repeated taps cannot
                        // request overlapping loads.
                        TextButton(
    onClick = onReload,
    enabled = !loading,
    modifier = Modifier
) {
                            val labelText: String = if (loading) "正在加载…" else "加载更早记录"
                            Text(labelText)
                        }
                        LazyColumn {
                            // Rows are keyed by chatUiKey, so existing rows keep their identity
                            // when earlier records arrive and the match list grows.
                            items(
    count = filtered.size,
    key = { index -> filtered[index].chatUiKey }
) { index ->
                                val m = filtered[index]
                                // Picking a row reports the message first and then calls onClear,
                                // which ChatSearchDialog wires to its dismiss, so the dialog
                                // closes after opening the message.
                                ChatMessageRow(
                                    message = m,
                                    onOpen = {
                                        onPickMessage(m)
                                        onClear()
                                    },
                                )
                            }
                            // A non-blank query without matches gets a hint row
                            if (searchQueryState.value.isNotBlank() && filtered.isEmpty()) {
                                item {
                                    Text("没有找到匹配的记录")
                                }
                            }
                        }
                    }
}

@Composable
internal fun ChatAutoDeleteDialog(
    controller: ChatAutoDeleteController,
    dismiss: () -> Unit,
) {
    // Controller state is observed as Compose state, so busy, confirmed, notice and snapshot
    // changes recompose both dialogs.
    val state = controller.state.collectAsState()
    // The period picked in the content waits here, with its policy revision, for confirmation.
    val selection = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Refreshes once when the dialog enters composition, and again only if a different controller
    // instance is passed.
    LaunchedEffect(controller) { controller.refresh() }
    // The main dialog never applies a change itself. Done only dismisses, and refresh is disabled
    // while the controller reports busy.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss, content = autoDeleteDoneText) },
        dismissButton = { TextButton(onClick = controller::refresh, enabled = !state.value.busy, content = refreshAutoDeleteSettingsText) },
        title = autoDeleteTitleText,
        text = { ChatAutoDeleteDialogContent(controller, state, selection) },
    )
    // A non-null selection stacks a confirmation dialog on top. Its pair is the chosen days and
    // the policy revision captured when the period was picked. Days 0 means switching auto-delete
    // off, which picks the title and warning text.
    selection.value?.let { (days, revision) ->
        AlertDialog(
            onDismissRequest = { setChatAutoDeleteSelection(selection, null) },
            confirmButton = { TextButton(onClick = { applyChatAutoDeleteChange(controller, days, revision, selection) }, content = confirmButtonText) },
            dismissButton = { TextButton(onClick = { setChatAutoDeleteSelection(selection, null) }, content = cancelButtonText) },
            title = { Text(if (days == 0) "关闭双方自动删除？" else "确认开启 ${days} 天自动删除？") },
            text = { Text(if (days == 0) "关闭后不再按当前计时清空记录，已经删除的内容无法恢复。" else "保存成功后重新开始计时，到期将删除双方全部聊天历史。服务器确认前不会删除任何内容。") },
        )
    }
}

private fun chatAutoDeleteState(state: State<ChatAutoDeleteState>): ChatAutoDeleteState = state.value

private fun setChatAutoDeleteSelection(selection: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) {
    selection.value = value
}

@Composable
private fun ChatAutoDeleteDialogContent(
    controller: ChatAutoDeleteController,
    state: State<ChatAutoDeleteState>,
    selection: MutableState<Pair<Int, Int>?>,
) {
    Column {
        Text("开启后开始倒计时，到期一次性清空你和对方的全部聊天记录，包括开启前的历史。不是每条消息分别计时。")
        // The policy object comes from the controller's snapshot. Without a snapshot or a "policy"
        // entry, neither the status line nor the period buttons are shown.
        val policy: JSONObject? = chatAutoDeleteState(state).snapshot?.let { map(it, "policy") }
        if (policy != null) {
            // The status text has three cases: "scheduled" shows the shared expiry value,
            // "cleared" reports that the last cleanup ran, and any other status reads as off.
            Text(
                if (str(policy, "status") == "scheduled") "共同到期时间：${str(policy, "expiresAt")}\n到期前任一方可关闭或重新设置。"
                else if (str(policy, "status") == "cleared") "上次自动清理已执行，计时已关闭。" else "当前已关闭",
                Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // One button per selectable period; choosing one records it together with the policy revision.
            ChatAutoDeletePolicy.days.forEach { days ->
                TextButton(
                    onClick = remember(days, policy) { { setChatAutoDeleteSelection(selection, days to policy.optInt("revision")) } },
                    enabled = chatAutoDeleteState(state).confirmed && !chatAutoDeleteState(state).busy,
                    content = { Text((if (days == 0) "关闭" else "$days 天") + if (policy.optInt("days") == days) " ✓" else "") },
                )
            }
        }
        if (chatAutoDeleteState(state).busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (chatAutoDeleteState(state).notice.isNotBlank()) {
            Text(chatAutoDeleteState(state).notice, color = MaterialTheme.colorScheme.error)
        }
        // This close action goes to the controller's close, not to the dialog's dismiss, and is
        // disabled while busy.
        TextButton(onClick = remember(controller) { controller::close }, enabled = !chatAutoDeleteState(state).busy, content = { Text("关闭") })
    }
}

private fun applyChatAutoDeleteChange(
    controller: ChatAutoDeleteController,
    days: Int,
    revision: Int,
    selection: MutableState<Pair<Int, Int>?>,
) {
    // The selection is cleared before change is called, so the confirmation dialog leaves
    // composition even if the change keeps the controller busy for a while. The revision passed is
    // the one captured at pick time, not a fresh read.
    setChatAutoDeleteSelection(selection, null)
    controller.change(days, revision)
}

// Body of the AI reply dialog: the scrolling column with the text field, the tone
// buttons, the consent checkbox, status text and the submit button.
@Composable
private fun ChatAIReplyBody(
  message: NativeMessage,
  draft: MutableState<String>,
  controller: ChatAIReplyController,
  tone: MutableState<String>,
  agreed: MutableState<Boolean>,
  reply: State<ChatAIReplyState>,
) {
  Column(Modifier.verticalScroll(rememberScrollState())) {
    // The source message's text is shown above the intent field so the user sees what the draft
    // responds to.
    Text(
      str(message.payload, "text"),
      style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
      value = draft.value,
      onValueChange = { draft.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("我的意图") },
      maxLines = 3,
    )
    // The three tone keys are stored in the tone state and passed to generate as they are. The
    // label shows a check when the trimmed stored value equals the key.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      listOf(
        "natural" to "自然",
        "brief" to "简短",
        "polite" to "礼貌",
      ).forEach { (value, label) ->
        TextButton(onClick = { tone.value = value }) {
          Text(if (tone.value.trim() == value) "$label ✓" else label)
        }
      }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Consent cannot be toggled while a request is running, so the flag sent with a busy request
      // stays the one the user saw.
      Checkbox(
        checked = agreed.value,
        onCheckedChange = { agreed.value = it },
        enabled = !reply.value.busy,
      )
      Text(
        "本次仅将这条文字、我的意图和语气通过 DRARAVAN 交给 OpenAI。不会上传其他聊天记录，不会自动发送。",
        style = MaterialTheme.typography.bodySmall,
      )
    }
    if (reply.value.busy) {
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    if (reply.value.error.isNotBlank()) {
      Text(reply.value.error, color = MaterialTheme.colorScheme.error)
    }
    // Generating needs consent, an idle controller and an "available" flag in the controller's
    // config. optBoolean yields false when the key is missing, so the button stays off until a
    // config that allows it has been loaded.
    TextButton(
      enabled = agreed.value && !reply.value.busy && reply.value.config.optBoolean("available"),
      onClick = {
        generateReply(
          controller = controller,
          message = message,
          promptState = draft,
          selectedStyle = tone,
          flagState = agreed,
        )
      },
    ) {
      // When the state asks for a retry, the same button is relabelled to repeat the original
      // request.
      Text(if (reply.value.retry) "重试原请求" else "生成草稿")
    }
    if (reply.value.result.isNotBlank()) {
      Text(reply.value.result, modifier = Modifier.padding(vertical = 12.dp))
    }
  }
}

@Composable
private fun StickerPickerColumn(
    series: MutableState<String>,
    onSend: (ChatSticker) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "DRARAVAN 贴纸",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            listOf(
                "daily" to "日常陪伴",
                "workday" to "打工日常",
                "weekend" to "周末出游",
            ).forEach { (key, label) ->
                TextButton(onClick = { series.value = key }) {
                    Text(label + if (series.value == key) " ✓" else "")
                }
            }
        }
        // Adaptive columns make each cell at least 86 dp wide and fit as many columns as the
        // dialog width allows.
        LazyVerticalGrid(columns = GridCells.Adaptive(86.dp)) {
            val active = series.value
            // The catalog is filtered to the active series each time the grid content is rebuilt.
            val stickers = ChatStickers.catalog.filter { it.series == active }
            val item = ChatStickerPickerItem(stickers, onSend, onDismiss)
            // Cells are keyed by sticker id, and each index is drawn by the item builder, invoked
            // with the grid's item scope.
            items(stickers.size, key = { stickers[it].id }) { index -> item(this, index) }
        }
    }
}

// Reply strip: sender name and a two-line preview, with an optional close button.
// With a menu callback, long press and double tap open the menu; a tap runs open.
@Composable
internal fun ChatReplyStrip(
    reply: JSONObject,
    close: (() -> Unit)? = null,
    open: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    menu: (() -> Unit)? = null
) {
    // With a menu, long press and double tap both open it with haptics off, and a tap runs open
    // when one is given. Without a menu, a plain clickable is used and is disabled when open is
    // null.
    Row(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (menu != null) Modifier.combinedClickable(onClick = { open?.invoke() }, onLongClick = menu, onDoubleClick = menu, hapticFeedbackEnabled = false) else Modifier.clickable(enabled = open != null, onClick = { open?.invoke() }))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The sender line is drawn only when "senderName" is non-blank, so a quote without a
            // name shows just the preview.
            if (str(reply, "senderName").isNotBlank()) Text(str(reply, "senderName"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            Text(str(reply, "preview"), style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        // The close button appears only when the caller supplies close, as when the strip is shown
        // above the composer.
        if (close != null) IconButton(close) { Icon(Icons.Rounded.Close, contentDescription = "取消") }
    }
}

@Composable
@OptIn(ExperimentalFoundationApi::class)
fun ChatImageGallery(
    model: AppModel,
    imageMessages: List<NativeMessage>,
    startKey: String,
    onDismiss: () -> Unit,
) {
    // The system back action closes the gallery instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    val scope = rememberCoroutineScope()
    // galleryKey joins every image key with the start key. Any change to the image list or the
    // start image resets the start index and the zoom map below.
    val galleryKey = imageMessages.map { it.chatUiKey }.joinToString("|") + ":" + startKey
    // A start key not found in the list gives -1, which coerceAtLeast turns into the first page.
    val startIndex = remember(galleryKey) { imageMessages.indexOfFirst { it.chatUiKey == startKey }.coerceAtLeast(0) }
    // The page count is a lambda, so the pager reads the current list size instead of a fixed
    // number.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { imageMessages.size })
    // Zoom factors are kept per chatUiKey in a snapshot map shared with the gallery body, so the
    // paging rule can read the current image's zoom.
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
        val currentKey = currentMessage?.let { it.chatUiKey }
        // An image with no map entry counts as unzoomed at 1f.
        val currentScale = currentKey?.let { chatScales[it] } ?: 1f
        // Swiping between pages is only allowed while the current image is not zoomed in.
        val pagingAllowed = currentScale <= 1.01f
        HorizontalPager(
            pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = pagingAllowed,
            key = { imageMessages[it].chatUiKey },
        ) { page ->
            val message = imageMessages[page]
            val key = message.chatUiKey
            // Bytes, error text, retry counter, pan offset and container size are all remembered
            // per image key, so a reused page slot never shows another image's data.
            var imageBytes by remember(key) { mutableStateOf<ByteArray?>(null) }
            var status by remember(key) { mutableStateOf("") }
            var attemptNonce by remember(key) { mutableIntStateOf(0) }
            val scale = chatScales[key] ?: 1f
            var offset by remember(key) { mutableStateOf(Offset.Zero) }
            var containerSize by remember(key) { mutableStateOf(IntSize.Zero) }
            // Only the visible page and the page being scrolled to are loaded.
            val isActive = page == pagerState.currentPage ||
                (pagerState.isScrollInProgress && (page == pagerState.targetPage || page == pagerState.settledPage))
            // The load runs again when the key or activity changes, or when the retry button bumps
            // attemptNonce.
            LaunchedEffect(key, isActive, attemptNonce) {
                // Inactive pages do nothing, and a page that already has bytes never reloads while
                // it stays composed.
                if (!isActive || imageBytes != null) return@LaunchedEffect
                status = ""
                // Success stores the bytes and clears the spinner path. Failure keeps the bytes
                // null and shows the exception message, or its string form when the message is
                // null.
                runCatching { model.mediaBytes(message) }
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
                                // Each new size is stored, and an unzoomed image has its pan reset
                                // so it stays centred after rotation or resize.
                                containerSize = it
                                if (scale <= 1f) offset = Offset.Zero
                            }
                            .chatImageGestures(
                                identity = key,
                                zoom = { chatScales[key] ?: 1f },
                                pan = { offset },
                                update = { nextScale, nextOffset ->
                                    chatScales[key] = nextScale
                                    offset = nextOffset
                                },
                            )
                            .semantics {
                                // Accessibility actions give a fixed 3x zoom and a reset to 1x.
                                // Both recentre the pan and report success.
                                customActions = listOf(
                                    CustomAccessibilityAction("放大图片") {
                                        chatScales[key] = 3f
                                        offset = Offset.Zero
                                        true
                                    },
                                    CustomAccessibilityAction("还原图片") {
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
                        // Bumping the nonce restarts the load effect, which clears the error text
                        // before trying again.
                        TextButton(onClick = { attemptNonce += 1 }) {
                            Text("重新加载")
                        }
                    }
                } else {
                    // Shown while neither bytes nor an error exist, including on inactive pages
                    // that have not started loading.
                    Text("正在解密图片…", color = Color.White)
                }
            }
        }
        Row(
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous is disabled on the first page, so the animated scroll never targets a
            // negative index.
            IconButton(
                onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                enabled = pagerState.currentPage > 0,
            ) {
                Icon(Icons.Rounded.NavigateBefore, "上一张", tint = Color.White)
            }
            Text("${pagerState.currentPage + 1} / ${imageMessages.size}", modifier = Modifier.weight(1f), color = Color.White)
            // Next is disabled on the last page, and the counter text shows the 1-based page out
            // of the total.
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

@Composable
fun ChatForwardConfirmation(
    message: NativeMessage,
    recipient: JSONObject,
    busy: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // While busy, tapping outside is ignored and both buttons are disabled, so a forward in flight
    // cannot be cancelled or confirmed twice.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        title = { Text("确认转发给 ${recipient.contactName()}？") },
        text = {
            Column {
                // The recipient line pairs the contact name with the "uid" field so the user can
                // tell contacts with the same name apart.
                Text("收件人：${recipient.contactName()} · UID ${str(recipient, "uid")}")
                Text(
                    ChatMessagePolicy.preview(message),
                    modifier = Modifier.padding(vertical = 12.dp),
                    maxLines = 4,
                )
                Text("确认后会作为一条新消息发送。", style = MaterialTheme.typography.bodySmall)
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text("确认") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text("取消") }
        },
    )
}

@Composable
fun ChatDeletionPermissionNotice(
    busy: Boolean,
    error: String,
    policy: JSONObject,
    retry: () -> Unit,
) {
    // The branches are checked in order: busy first, then an error, then a policy that is not
    // version 1 or lacks self permission. When none applies, nothing is drawn.
    when {
        busy -> {
            Text("正在确认删除权限…", style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error.isNotBlank() -> {
            Text(error, color = MaterialTheme.colorScheme.error)
            TextButton(retry) { Text("重试") }
        }
        // A missing "version" reads as 0 and a missing "self" as false, so an empty policy object
        // falls into this branch.
        policy.optInt("version") != 1 || !policy.optBoolean("self") -> {
            Text("服务器暂未允许此删除操作，请稍后重试。", style = MaterialTheme.typography.bodySmall)
            TextButton(retry) { Text("重试") }
        }
    }
}

// Dialog that offers deleting a message for this account only or, for own messages, for both sides.
@Composable fun ChatDeletionChoices(message: NativeMessage, policy:JSONObject, busy:Boolean, error:String, onRetry:()->Unit, onSelf: () -> Unit, onBoth: () -> Unit, onDismiss: () -> Unit) {
    // Delete-for-me needs an idle state, no error, a version-1 policy with self set, and a message
    // that ChatMessagePolicy considers deletable. The delete-for-both button is shown only for
    // outgoing messages and is gated by ChatMessagePolicy.permitsBoth.
    AlertDialog(onDismissRequest = onDismiss, title = deleteMessageTitleText, text = { Column { Text("\u4ec5\u4e3a\u6211\u5220\u9664\u4f1a\u4ece\u672c\u8d26\u53f7\u7684\u804a\u5929\u8bb0\u5f55\u79fb\u9664\u8fd9\u6761\u6d88\u606f\u3002\u81ea\u5df1\u53d1\u9001\u7684\u6d88\u606f\u53ef\u6309\u670d\u52a1\u5668\u6743\u9650\u4e3a\u53cc\u65b9\u5220\u9664\u3002"); ChatDeletionPermissionNotice(busy,error,policy,onRetry) } }, confirmButton = { TextButton(onClick = onSelf, enabled=!busy && error.isBlank() && policy.optInt("version")==1 && policy.optBoolean("self") && ChatMessagePolicy.deletable(message), content = deleteForMeText) }, dismissButton = { Row { if (message.outgoing) TextButton(onClick = onBoth, enabled=!busy && error.isBlank() && ChatMessagePolicy.permitsBoth(policy,message), content = deleteForBothText); TextButton(onClick = onDismiss, content = deleteCancelText) } })
}

@Composable
fun ChatAIReplyDialog(
    controller: ChatAIReplyController,
    source: NativeMessage,
    currentDraft: String,
    use: (String) -> Unit,
    dismiss: () -> Unit,
) {
    // Controller state drives the use button, the busy bar, errors and the generated result.
    val state = controller.state.collectAsState()
    // All local state is keyed by the source message's chatUiKey, so opening the dialog for
    // another message starts fresh. The intent field starts from the composer's current draft.
    val draft = rememberSaveable(source.chatUiKey) { mutableStateOf(currentDraft) }
    // This flag is passed to the body as the consent checkbox state and to generate as its last
    // argument. It starts unchecked for each source message.
    val editing = rememberSaveable(source.chatUiKey) { mutableStateOf(false) }
    // The tone starts at "natural", one of the three keys offered in the body.
    val mode = rememberSaveable(source.chatUiKey) { mutableStateOf("natural") }

    // The controller is refreshed when the dialog opens, which loads the config that decides
    // whether generating is available.
    LaunchedEffect(controller) {
        controller.refresh()
    }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = { useReplyResult(use, dismiss, state) },
                enabled = readReplyState(state).result.isNotBlank() && !readReplyState(state).busy,
            ) {
                Text("使用")
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
            ) {
                Text("关闭")
            }
        },
        title = {
            Text(if (source.outgoing) "AI 润色我的文字" else "AI 回复")
        },
        text = {
            ChatAIReplyBody(
                message = source,
                draft = draft,
                controller = controller,
                tone = mode,
                agreed = editing,
                reply = state,
            )
        },
    )
}

private fun readDraft(
    state: MutableState<String>,
): String = state.value

private fun readFlag(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readMode(
    state: MutableState<String>,
): String = state.value

private fun readReplyState(state: State<ChatAIReplyState>): ChatAIReplyState = state.value

// Style option label, marked with a check when it is the selected style.
@Composable
private fun RowScope.styleOptionLabel(
    style: String,
    item: String,
    selectedStyle: MutableState<String>
) {
    // The check is added when the stored mode equals this option's key, compared without trimming.
    Text("$style${if (readMode(selectedStyle) == item) " ✓" else ""}")
}

private fun generateReply(
    controller: ChatAIReplyController,
    message: NativeMessage,
    promptState: MutableState<String>,
    selectedStyle: MutableState<String>,
    flagState: MutableState<Boolean>
) {
    // The draft, tone and consent flag are read at click time, so the request carries exactly what
    // the dialog shows at that moment.
    controller.generate(
        message,
        readDraft(promptState),
        readMode(selectedStyle),
        readFlag(flagState)
    )
}

// Hands the generated result over, then closes the dialog.
private fun useReplyResult(
    apply: (String) -> Unit,
    dismiss: () -> Unit,
    state: State<ChatAIReplyState>
) {
    // The result is read from the state at click time, and dismiss runs only after the caller has
    // received it.
    apply(readReplyState(state).result)
    dismiss()
}

@Composable
fun ChatStickerPicker(
    send: (ChatSticker) -> Unit,
    dismiss: () -> Unit
) {
    // The chosen series survives configuration changes and starts at "daily".
    val pack = rememberSaveable { mutableStateOf("daily") }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The sheet fills the width but is capped at 520 dp tall, so long series scroll inside the
        // grid.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .navigationBarsPadding()
        ) {
            StickerPickerColumn(pack, send, dismiss)
        }
    }
}

private fun readStickerPack(state: MutableState<String>): String = state.value

// Small state readers and writers, the pan-bounding step for the chat image gallery,
// and the launch helpers that drive its pager.

private fun readByteArray(state: MutableState<ByteArray?>): ByteArray? = state.value

private fun readString(state: MutableState<String?>): String? = state.value

private fun readInt(state: MutableIntState): Int = state.intValue

private fun readOffset(state: MutableState<Offset>): Offset = state.value

private fun writeOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun readIntSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeIntSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

// Rescales the current pan to the new layout size and keeps it within bounds, then remembers the size.
private fun boundPanOffset(
    panLimit: Float,
    sizeState: MutableState<IntSize>,
    offsetState: MutableState<Offset>,
    size: IntSize,
) {
    val previousSize = readIntSize(sizeState)
    // Rescaling is skipped when the stored size is zero, as on the first layout, which also avoids
    // dividing by zero.
    if (previousSize.width > 0 && previousSize.height > 0) {
        // The pan is scaled by the ratio of new to old size, then passed to
        // ChatInteractionPolicy.boundedPan with the new size and panLimit. For example, a width
        // going from 1000 to 500 turns an x pan of 200 into 200*500/1000 = 100 before bounding.
        writeOffset(
            offsetState,
            Offset(
                x = ChatInteractionPolicy.boundedPan(
                    readOffset(offsetState).x * size.width / previousSize.width,
                    size.width,
                    panLimit,
                ),
                y = ChatInteractionPolicy.boundedPan(
                    readOffset(offsetState).y * size.height / previousSize.height,
                    size.height,
                    panLimit,
                ),
            ),
        )
    }
    // The size is stored last, so the next call rescales from this layout.
    writeIntSize(sizeState, size)
}

/**
 * The scroll is launched in the given scope because animateScrollToPage suspends and click
 * handlers cannot.
 */
private fun showPreviousPage(scope: CoroutineScope, state: PagerState) { scope.launch { state.animateScrollToPage(state.currentPage - 1) } }

private fun showNextPage(scope: CoroutineScope, state: PagerState) { scope.launch { state.animateScrollToPage(state.currentPage + 1) } }

@Composable
fun ChatVideoPreview(model: AppModel, message: NativeMessage, openedRevision: Int, foreground: Boolean = true, menu: (() -> Unit)? = null, open: () -> Unit) {
    // The thumbnail is remembered per message key, so a recycled tile never shows another video's
    // frame.
    var thumbnail by remember(message.chatUiKey) { mutableStateOf<Bitmap?>(null) }
    // One retained-bitmap holder per message tracks the bitmaps produced for this tile through
    // begin, end and releaseExcept.
    val retainedBitmaps = remember(message.chatUiKey) { ChatPhotoBitmaps() }
    // Leaving composition runs the disposable returned for this holder.
    DisposableEffect(retainedBitmaps) { ChatVideoPreviewDisposable(retainedBitmaps) }
    LaunchedEffect(thumbnail) {
        // Wait one frame before releasing bitmaps that are no longer shown
        withFrameNanos { }
        // Every retained bitmap except the one now displayed is released, after the frame has
        // passed, so an image still being drawn is not freed.
        retainedBitmaps.releaseExcept(listOfNotNull(thumbnail))
    }
    // The load restarts when the message, the opened revision or the foreground flag changes.
    LaunchedEffect(message.chatUiKey, openedRevision, foreground) {
        // Nothing is loaded in the background or once a thumbnail exists. The holder's begin must
        // also succeed before any file is requested.
        if (!foreground) return@LaunchedEffect
        if (thumbnail != null) return@LaunchedEffect
        if (!retainedBitmaps.begin()) return@LaunchedEffect
        var leased: ChatMediaFileLease? = null
        try {
            // A null lease ends the load quietly, and finally still calls end.
            leased = model.videoMediaFile(message, true) ?: return@LaunchedEffect
            val file = leased.file
            // Frame extraction runs on the Default dispatcher to keep decoding off the main
            // thread. The holder is passed along so the produced bitmap is tracked for release.
            thumbnail = withContext(Dispatchers.Default) { videoFrameBitmap(file, retainedBitmaps) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled effect stops properly. Any other exception
            // is swallowed and leaves the thumbnail null, showing only the play icon.
            throw error
        } catch (_: Exception) {
        } finally {
            // The file lease is closed and end is called on every path, including cancellation and
            // failure.
            leased?.close()
            retainedBitmaps.end()
        }
    }
    // The tile has a fixed 210 by 148 dp size. Long press and double tap open the menu when one is
    // given, and a tap opens the video.
    Box(
        modifier = Modifier.width(210.dp).height(148.dp).background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onLongClick = menu, onDoubleClick = menu, hapticFeedbackEnabled = false, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        thumbnail?.let {
            Image(it.asImageBitmap(), "视频封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Icon(Icons.Outlined.PlayCircle, "播放视频", Modifier.size(44.dp), tint = MaterialTheme.colorScheme.primary)
        // The duration is whole seconds from the media's "durationMs". For example, 125000 ms
        // gives 125 s, shown as "2:05". A missing value or anything under one second gives 0 and
        // hides the label.
        val duration = map(message.payload, "media").optLong("durationMs") / 1000
        if (duration > 0) Text(
            "${duration / 60}:${(duration % 60).toString().padStart(2, '0')}",
            Modifier.align(Alignment.BottomEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.6f)),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
