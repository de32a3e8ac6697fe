/*
 * Draws a single row of a chat timeline, given its index, as either a centred call-history record
 * or a message bubble with its date header, sender name, selection checkbox, translation and time
 * footer. All the lists and mutable states come in through the constructor, so each row reads and
 * writes the same screen state: batch selection, removal, highlight, media playback and gallery.
 * Taps, double taps and long presses go to action objects built from that state, and the bubble
 * body is handed to NativeMessageItemContent. The date-header check reads `timeline` at the row's
 * index and the one after it, so `items` and `timeline` are expected to line up index for index.
 */
package cc.draravan.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatTimelineEntry
import cc.draravan.nativeapp.domain.ChatTranslationController
import cc.draravan.nativeapp.domain.ChatTranslationPolicy
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/** Renders one timeline row of the conversation: either a call record or a message bubble. */
internal class ChatMediaItemContent(
    private val items: List<ChatTimelineEntry>,
    private val timeline: List<ChatTimelineEntry>,
    private val callPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val removingIds: MutableState<Set<String>>,
    private val groupId: String,
    private val state: AppState,
    private val translation: ChatTranslationController,
    private val scope: CoroutineScope,
    private val motionEnabled: Boolean,
    private val haptic: HapticFeedback,
    private val model: AppModel,
    private val busy: Boolean,
    private val owner: LifecycleOwner,
    private val draftAccount: String,
    private val batchSelecting: MutableState<Boolean>,
    private val batchSelection: MutableState<Set<String>>,
    private val batchBusy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val selected: MutableState<NativeMessage?>,
    private val entranceKeys: MutableState<Set<String>>,
    private val highlightedKey: MutableState<String?>,
    private val mediaOpenJob: MutableState<Job?>,
    private val openedVideoRevisions: SnapshotStateMap<String, Int>,
    private val displaying: MutableState<Boolean>,
    private val playing: MutableState<String?>,
    private val player: MutableState<MediaPlayback?>,
    private val video: MutableState<ChatMediaFileLease?>,
    private val videoMessageId: MutableState<String?>,
    private val galleryId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val permissionSettings: MutableState<Boolean>,
    private val windowInfo: WindowInfo,
    private val messageList: LazyListState,
    private val messages: List<NativeMessage>,
    private val uid: String,
    private val peer: JSONObject?,
    private val resumed: MutableState<Boolean>,
) {
    // One instance serves as the per-index content of a lazy list.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The entry is read from `items`, while the date comparisons below look up neighbours in
        // `timeline` at the same index.
        val entry = items[index]
        // A call entry takes this branch and skips all the message handling below.
        entry.call?.let { call ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A date header appears when this row is the last in the timeline or the entry at
                // index + 1 falls on a different date label. For example, if this entry and entry
                // index + 1 both give the same label, no header is drawn, and the label is shown
                // only on the row at the higher index.
                if (index == timeline.lastIndex || chatDateLabel(timeline[index + 1].timestamp.toString()) != chatDateLabel(entry.timestamp.toString())) {
                    Text(chatDateLabel(entry.timestamp.toString()), modifier = Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.labelSmall)
                }
                // The audio-permission launcher is wrapped so the call row can ask for microphone
                // access before a call is placed.
                CallHistoryTimelineRow(call, RecordAudioPermissionRequest(callPermission))
            }
            // The early return keeps a call entry from reaching the message code, which would
            // otherwise fail on the non-null assertion.
            return
        }
        // Any entry without a call must carry a message, or this assertion throws.
        val message = entry.message!!
        // The UI key feeds the test tags, the removal check, batch selection and the highlight, so
        // all of them must use the same key to match.
        val key = message.chatUiKey
        Column(
            modifier = Modifier.fillMaxWidth().testTag("chat-message-$key").then(chatDeletionModifier(key in removingIds.value)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start,
        ) {
            // This is the same header rule used for calls, but this row's side comes from
            // `message.date`, while the neighbour's side still comes from the timeline timestamp.
            if (index == timeline.lastIndex || chatDateLabel(timeline[index + 1].timestamp.toString()) != chatDateLabel(message.date)) {
                Text(
                    chatDateLabel(message.date),
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Sender names appear only for incoming messages in a group conversation. One-to-one
            // chats and the user's own messages leave this line out.
            if (groupId.isNotBlank() && !message.outgoing) {
                // The sender is looked up by uid in the friend list. When no friend matches, the
                // raw uid is shown as "UID <id>".
                val sender = state.friends.firstOrNull { it.str("uid") == message.peerUid }
                Text(
                    sender?.name() ?: "UID ${message.peerUid}",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (message.outgoing) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox shows up only in batch-selection mode. It is disabled while a batch
                // operation runs or when the policy says the message cannot be deleted, so such
                // messages cannot be added to a deletion batch.
                if (batchSelecting.value) {
                    Checkbox(
                        checked = key in batchSelection.value,
                        onCheckedChange = BatchSelectionToggle(message, scope, batchBusy, batchSelection, snackbar),
                        modifier = Modifier.testTag("chat-select-$key"),
                        enabled = !batchBusy.value && ChatMessagePolicy.deletable(message),
                    )
                }
                // A recalled message shows only a centred notice and no bubble, so none of the
                // media or content handling below runs for it.
                if (message.payload.str("kind") == "recalled") {
                    // The wording depends on direction: one notice for a message the user
                    // recalled, another for one the other side recalled.
                    Text(
                        text = if (message.outgoing) "你撤回了一条消息" else "对方撤回了一条消息",
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 4.dp)
                            .testTag("chat-recall-$key")
                            .combinedClickable(
                                onClick = MessageBatchTapAction(message, batchSelecting, scope, batchBusy, batchSelection, snackbar),
                                onDoubleClick = MessageTapAction(message, batchSelecting, scope, batchBusy, batchSelection, snackbar, selected),
                                onLongClick = RecalledMessageLongPressAction(message, batchSelecting, scope, batchBusy, batchSelection, snackbar, selected),
                            ),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The bubble is capped at 300 dp wide. Its entrance animation runs only when
                    // motion is enabled and the entry's key is in `entranceKeys`. The highlight
                    // border uses the same 18 dp rounded shape as the surface so the outline
                    // follows the bubble edge.
                    Surface(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .then(chatEntranceModifier(key, motionEnabled && entry.key in entranceKeys.value))
                            .then(if (highlightedKey.value == key) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(18.dp)) else Modifier)
                            .combinedClickable(
                                hapticFeedbackEnabled = false,
                                onClick = MediaTapAction(
                                    message = message,
                                    model = model,
                                    media = message.payload.str("kind") in setOf("image", "voice", "video"),
                                    busy = busy,
                                    batchSelecting = batchSelecting,
                                    scope = scope,
                                    batchBusy = batchBusy,
                                    batchSelection = batchSelection,
                                    snackbar = snackbar,
                                    mediaOpenJob = mediaOpenJob,
                                    owner = owner,
                                    draftAccount = draftAccount,
                                    openedVideoRevisions = openedVideoRevisions,
                                    displaying = displaying,
                                    playing = playing,
                                    player = player,
                                    video = video,
                                    videoMessageId = videoMessageId,
                                    galleryId = galleryId,
                                    error = error,
                                    permissionSettings = permissionSettings,
                                ),
                                onDoubleClick = MessageBubbleDoubleTapAction(message, haptic, batchSelecting, scope, batchBusy, batchSelection, snackbar, selected),
                                onLongClick = LongPressIfNotRemovingAction(message, haptic, removingIds, batchSelecting, scope, batchBusy, batchSelection, snackbar, selected),
                            ),
                        shape = RoundedCornerShape(18.dp),
                        color = if (message.outgoing) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        // The bubble contents receive nearly all of the shared state, so playback,
                        // gallery and selection changes made inside a bubble show up in every
                        // other row.
                        NativeMessageItemContent(
                            message = message,
                            model = model,
                            scope = scope,
                            haptic = haptic,
                            busy = busy,
                            removingIds = removingIds,
                            owner = owner,
                            draftAccount = draftAccount,
                            openedVideoRevisions = openedVideoRevisions,
                            windowInfo = windowInfo,
                            timeline = timeline,
                            messageList = messageList,
                            messages = messages,
                            appState = state,
                            groupId = groupId,
                            uid = uid,
                            peer = peer,
                            batchSelecting = batchSelecting,
                            batchBusy = batchBusy,
                            batchSelection = batchSelection,
                            snackbar = snackbar,
                            highlightedKey = highlightedKey,
                            selected = selected,
                            mediaOpenJob = mediaOpenJob,
                            displaying = displaying,
                            playing = playing,
                            player = player,
                            video = video,
                            videoMessageId = videoMessageId,
                            galleryId = galleryId,
                            error = error,
                            permissionSettings = permissionSettings,
                            resumed = resumed,
                        )
                    }
                }
            }
            // Translation results appear only in one-to-one chats (blank groupId) and only for
            // messages the translation policy accepts.
            if (groupId.isBlank() && ChatTranslationPolicy.eligible(message)) {
                ChatTranslationResultView(translation, message)
            }
            // Recalled messages get no time or status footer, to match their bubble-less layout.
            if (message.payload.str("kind") != "recalled") {
                // The time is joined with the status for outgoing messages, and blank parts are
                // dropped. For example, a time "10:05" with a blank status gives just "10:05", not
                // "10:05 · ". Incoming messages always show only the time.
                Text(
                    text = listOf(chatTimeLabel(message.date), if (message.outgoing) message.status else "").filter { !it.isBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
