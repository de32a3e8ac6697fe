/*
 * Helpers that a chat conversation calls with its own remembered state objects passed in, so the
 * screen keeps ownership and these functions only read and write that state. They handle picking
 * messages for a batch, opening image, voice and video messages, ending or cancelling voice
 * recordings, choosing which rows count as read, naming quote authors, drawing image and search
 * rows, reading a picked video and committing photo edits. Work that suspends is launched on the
 * caller's scope. Afterwards it checks the account id again, and for recordings the session
 * generation too, and drops the result when either has changed. The accessible voice start, send
 * and cancel steps share the hold-recording flags, and sending goes through finishRecording.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMediaLimits
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatReadPolicy
import cc.draravan.nativeapp.domain.ChatViewportItem
import cc.draravan.nativeapp.domain.MediaAttachment
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.contactName
import cc.draravan.nativeapp.sendChatAttachment
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The conversation's shared steps that its item contents, gestures and dispose effects call.

/** Adds or removes one message from the batch selection; messages that cannot be deleted stay out. */
internal fun CoroutineScope.toggleBatch(
    batchBusy: MutableState<Boolean>,
    batchSelection: MutableState<Set<String>>,
    snackbar: SnackbarHostState,
    message: NativeMessage,
) {
    // Removal is checked first, so a selected message can always be unselected, even at the limit.
    // With 100 selected, the 101st tap shows the limit snackbar and adds nothing.
    if (batchBusy.value) return
    val key = message.chatUiKey
    when {
        key in batchSelection.value -> batchSelection.value -= key
        !ChatMessagePolicy.deletable(message) -> launch { snackbar.showSnackbar("这条消息不能选择") }
        batchSelection.value.size >= 100 -> launch { snackbar.showSnackbar("一次最多选择 100 条消息") }
        else -> batchSelection.value += key
    }
}

/**
 * Opens a media message: an image in the gallery, a voice clip in the shared player (a second tap
 * stops it), a video as a decrypted file lease for the video viewer.
 */
internal fun display(
    scope: CoroutineScope,
    mediaOpenJob: MutableState<Job?>,
    model: AppModel,
    owner: LifecycleOwner,
    draftAccount: String,
    openedVideoRevisions: SnapshotStateMap<String, Int>,
    displaying: MutableState<Boolean>,
    playing: MutableState<String?>,
    player: MutableState<MediaPlayback?>,
    video: MutableState<ChatMediaFileLease?>,
    videoMessageId: MutableState<String?>,
    galleryId: MutableState<String?>,
    error: MutableState<String?>,
    permissionSettings: MutableState<Boolean>,
    message: NativeMessage,
) {
    val key = message.chatUiKey
    val kind = str(message.payload, "kind")
    // An image only sets the gallery id and returns before the player is released, so a playing
    // voice clip keeps going.
    if (kind == "image") {
        galleryId.value = key
        return
    }
    player.value?.release()
    player.value = null
    // A second tap on the clip now playing finds playing equal to its key. The player has just
    // been released, so clearing playing stops it.
    if (kind == "voice" && playing.value == key) {
        playing.value = null
        return
    }
    playing.value = null
    // Any earlier open job is cancelled, so only the latest tap's media is shown.
    mediaOpenJob.value?.cancel()
    mediaOpenJob.value = scope.launch {
        displaying.value = true
        try {
            if (kind == "voice") {
                val bytes = model.mediaBytes(message)
                // The account may have changed while the bytes were loading; in that case the clip
                // is not played.
                if (model.state.value.account?.str("id") != draftAccount) return@launch
                // The callback clears the playing key once a prepared clip stops, which resets the
                // play control.
                val playback = MediaPlayback { state -> if (!state.playing && state.prepared) playing.value = null }
                // Playback is marked foreground only if the lifecycle is at least RESUMED when the
                // clip opens.
                playback.foreground(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                playback.prepare(bytes)
                player.value = playback
                playing.value = key
            } else if (kind == "video") {
                // A null lease is thrown as an error, and the generic catch below shows its
                // message.
                val lease = model.videoMediaFile(message) ?: error("视频暂不可用")
                // The lease is closed before returning, so the decrypted file is not left open for
                // another account.
                if (model.state.value.account?.str("id") != draftAccount) {
                    lease.close()
                    return@launch
                }
                video.value?.close()
                video.value = lease
                videoMessageId.value = key
                // The count rises on every open: the first open gives 1, a reopen of the same
                // message gives 2. Observers of this map see a reopen as a new value.
                openedVideoRevisions[key] = (openedVideoRevisions[key] ?: 0) + 1
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a job cancelled by a newer tap shows no error.
            throw cause
        } catch (cause: SecurityException) {
            permissionSettings.value = true
        } catch (cause: Exception) {
            error.value = cause.message ?: "无法打开媒体"
        } finally {
            displaying.value = false
        }
    }
}

/**
 * Ends a recording. With send the clip goes out as a voice message; without it (the conversation
 * closing) it is kept as the conversation's pending attachment.
 */
internal fun finishRecording(
    model: AppModel,
    draftAccount: String,
    conversationGeneration: Long,
    recorder: VoiceCapture,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    uid: String,
    groupId: String,
    draftConversation: String,
    error: MutableState<String?>,
    holdGesture: Boolean = false,
    send: Boolean = true,
) {
    // Failures become the error text. Successes are checked first for the same account and session
    // generation.
    recorder.finish { result ->
        result.onFailure { error.value = it.message ?: "录音失败" }
        result.onSuccess { (bytes, duration) ->
            // A clip from another account or an earlier conversation is dropped.
            if (model.state.value.account?.str("id") != draftAccount || model.state.value.sessionGeneration != conversationGeneration) return@onSuccess
            // The clip is attached as audio/mp4 with the duration the recorder reported.
            val attachment = MediaAttachment(bytes, "audio/mp4", duration)
            if (send) {
                // The long-press haptic plays only for a hold-gesture send.
                if (holdGesture) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                model.sendChatAttachment(uid, groupId, attachment)
            } else {
                // Keeping a draft runs in the scope, and a failed save shows its message.
                scope.launch {
                    runCatching { model.mediaDrafts.set(draftAccount, draftConversation, attachment) }
                        .onFailure { error.value = it.message }
                }
            }
        }
    }
}

/**
 * Returns true only if recording starts. It refuses when sending is not allowed, when the screen
 * is busy, when a recording is already active, or while a call or meeting blocks audio. The hold
 * flags are cleared so the hold gesture does not act on this recording. A start failure shows its
 * message and requests the microphone permission; the user has to start again after granting.
 */
internal fun startAccessibleVoice(
    canSend: Boolean,
    busy: Boolean,
    audioBlocked: Boolean,
    recorder: VoiceCapture,
    holdRecording: MutableState<Boolean>,
    accessibleRecording: MutableState<Boolean>,
    cancelHold: MutableState<Boolean>,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>,
): Boolean {
    if (!canSend || busy || recorder.state.value.active) return false
    if (audioBlocked) {
        error.value = "请先结束通话或会议，再录制语音"
        return false
    }
    holdRecording.value = false
    cancelHold.value = false
    return try {
        recorder.start()
        accessibleRecording.value = true
        true
    } catch (caught: Exception) {
        error.value = caught.message ?: "无法开始录音"
        microphone.launch(Manifest.permission.RECORD_AUDIO)
        false
    }
}

internal fun sendAccessibleVoice(
    recorder: VoiceCapture,
    holdRecording: MutableState<Boolean>,
    accessibleRecording: MutableState<Boolean>,
    cancelHold: MutableState<Boolean>,
    model: AppModel,
    draftAccount: String,
    conversationGeneration: Long,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    uid: String,
    groupId: String,
    draftConversation: String,
    error: MutableState<String?>,
): Boolean {
    // Returns false unless this path started the recording and the recorder can finish. The flags
    // are cleared before finishing, so a repeated tap does nothing.
    if (!accessibleRecording.value || !recorder.state.value.canFinish) return false
    holdRecording.value = false
    accessibleRecording.value = false
    cancelHold.value = false
    // The default arguments send the clip with no haptic.
    finishRecording(model, draftAccount, conversationGeneration, recorder, scope, haptic, uid, groupId, draftConversation, error)
    return true
}

internal fun cancelAccessibleVoice(
    recorder: VoiceCapture,
    haptic: HapticFeedback,
    holdRecording: MutableState<Boolean>,
    accessibleRecording: MutableState<Boolean>,
    cancelHold: MutableState<Boolean>,
): Boolean {
    // Any active recording is cancelled, whether it came from the hold gesture or the accessible
    // path, and all three flags are cleared.
    if (!recorder.state.value.active) return false
    recorder.cancel()
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    holdRecording.value = false
    accessibleRecording.value = false
    cancelHold.value = false
    return true
}

/** The keys of the message rows at least half on screen, or none while the chat cannot be read. */
internal fun visibleReadIds(
    windowInfo: WindowInfo,
    messageList: LazyListState,
    positionReady: MutableState<Boolean>,
    resumed: MutableState<Boolean>,
    obscured: State<Boolean>,
): Set<String> {
    // Reading counts only once the list position is ready, the screen is resumed and focused, the
    // chat is not obscured, and the list is not scrolling.
    if (!positionReady.value || !ChatReadPolicy.isEligible(resumed.value, windowInfo.isWindowFocused, obscured.value, messageList.isScrollInProgress)) return emptySet()
    val layout = messageList.layoutInfo
    // Keys that are not strings are passed as an empty string, and the policy judges each item
    // from its offset and size against the viewport bounds.
    return ChatReadPolicy.visibleIds(
        layout.visibleItemsInfo.map { ChatViewportItem(it.key as? String ?: "", it.offset, it.size) },
        layout.viewportStartOffset,
        layout.viewportEndOffset,
    )
}

/**
 * Naming order: your own message first; then the peer in a direct chat (blank groupId) when the
 * peer is known; then a friend-list match; otherwise "UID " plus the sender's uid.
 */
internal fun resolvedQuote(
    messages: List<NativeMessage>,
    state: AppState,
    groupId: String,
    uid: String,
    peer: JSONObject?,
    reply: JSONObject,
): ChatResolvedQuote = ChatInteractionPolicy.quote(messages, reply, state.account?.str("uid").orEmpty()) { source ->
    when {
        source.outgoing -> "我"
        groupId.isBlank() && source.peerUid == uid && peer != null -> peer.contactName()
        else -> state.friends.firstOrNull { it.str("uid") == source.peerUid }?.contactName() ?: "UID ${source.peerUid}"
    }
}

/** An image message: the decrypted picture, opened on tap, with the message menu on long press. */
@Composable
internal fun ImageMessage(model: AppModel, message: NativeMessage, menu: () -> Unit, open: () -> Unit) {
    // Keyed by the message's UI key, so a row reused for another message starts empty. A cached
    // copy is used before decrypting; a failure leaves null and the placeholder text.
    var bytes by remember(message.chatUiKey) { mutableStateOf<ByteArray?>(null) }
    LaunchedEffect(message.chatUiKey) {
        bytes = runCatching { model.cachedMediaBytes(message) ?: model.mediaBytes(message) }.getOrNull()
    }
    // Long press and double tap both open the menu, with haptics turned off.
    Box(
        Modifier.size(210.dp).combinedClickable(onLongClick = menu, onDoubleClick = menu, hapticFeedbackEnabled = false, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        bytes?.let { AsyncImage(model = it, contentDescription = "聊天图片", modifier = Modifier.size(210.dp)) }
            ?: Text("正在解密图片…", style = MaterialTheme.typography.bodySmall)
    }
}

/** A search result row: who sent it and when, and the text; a tap opens it in the conversation. */
@Composable
internal fun ChatMessageRow(message: NativeMessage, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 8.dp)) {
        Text("${if (message.outgoing) "我" else "UID ${message.peerUid}"} · ${chatDateLabel(message.date)} ${chatTimeLabel(message.date)}", style = MaterialTheme.typography.labelSmall)
        Text(ChatMessagePolicy.preview(message), maxLines = 3)
    }
}

/** Reads a picked video whole, within the chat video limit, with its duration. */
internal suspend fun readChatVideo(
    context: Context,
    uri: Uri,
    draftAccount: String,
    uid: String,
    groupId: String?,
): MediaAttachment = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // An unknown type is treated as video/mp4, and the type is checked against the allowed list
    // before any bytes are read.
    val mime = resolver.getType(uri) ?: "video/mp4"
    require(mime in ChatMediaLimits.videoTypes) { "仅支持 MP4、MOV 或 WebM 视频" }
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val output = java.io.ByteArrayOutputStream()
        // The video is read in 64 KiB chunks, and the size is checked after each write. Reading
        // therefore stops within one chunk of passing the limit instead of loading the whole file.
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            require(output.size() <= ChatMediaLimits.videoBytes) { "视频超过大小限制" }
        }
        output.toByteArray()
    } ?: error("无法读取视频")
    // A second check uses the rule for this specific type on the final size.
    require(ChatMediaLimits.accepts(mime, bytes.size.toLong())) { "视频超过大小限制" }
    // The duration comes from the metadata retriever, which is released in finally. Any failure or
    // missing value gives 0.
    val duration = runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                release()
            }
        }
    }.getOrDefault(0L)
    MediaAttachment(bytes, mime, duration)
}

internal fun setForwardRecipient(forwardRecipient: MutableState<JSONObject?>, friend: JSONObject) {
    forwardRecipient.value = friend
}

@Composable
internal fun ForwardRecipientLabel(friend: JSONObject) = Text("${friend.contactName()} · UID ${str(friend, "uid")}")

/** Applies the pending stroke to the photo being edited and keeps the previous bitmap for undo. */
internal fun commitChatPhotoEdit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    points: MutableState<List<Offset>>,
    bitmap: MutableState<Bitmap>,
    tool: MutableState<String>,
    brush: MutableFloatState,
    color: MutableIntState,
    pixels: ChatPhotoBitmaps,
    history: MutableState<List<Bitmap>>,
    error: MutableState<String>,
) {
    // Nothing happens while busy or with no stroke. The points are cleared before the work starts,
    // so new drawing begins a fresh stroke.
    if (busy.value || points.value.isEmpty()) return
    val path = points.value
    val source = bitmap.value
    points.value = emptyList()
    busy.value = true
    scope.launch {
        // If begin fails, the edit is dropped and busy is cleared. The stroke is gone, because its
        // points were already cleared.
        if (!pixels.begin()) {
            busy.value = false
            return@launch
        }
        try {
            // The stroke is drawn on the Default dispatcher, with the tool, brush and color read
            // when the work runs.
            val next = withContext(Dispatchers.Default) { applyChatPhotoStroke(pixels, source, tool.value, path, brush.floatValue, color.intValue) }
            val kept = history.value + source
            // The old bitmap joins the undo list. Only the newest N are kept, with N taken from
            // the policy's look at their byte sizes: if it returns 3 for five bitmaps, the oldest
            // two are dropped.
            history.value = kept.takeLast(ChatInteractionPolicy.retainedUndoCount(kept.map { it.allocationByteCount.toLong() }))
            bitmap.value = next
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message ?: "编辑未完成"
        } finally {
            // end runs only after a successful begin, whether the edit succeeded, failed or was
            // cancelled.
            pixels.end()
            busy.value = false
        }
    }
}
