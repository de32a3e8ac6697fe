/*
 * Renders the body of one chat message as a column: a quoted-reply strip when the payload carries
 * a reply that passes validation, then either a sticker image or a body chosen by the payload's
 * kind (image, video, voice, or a text fallback that shows a bracketed kind label when the text is
 * blank). The composable keeps no state of its own. It reads a few caller-owned holders to decide
 * what to draw and passes the rest into action objects built under remember, so taps and long
 * presses update the caller's selection, batch, playback and media state.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatStickers
import cc.draravan.nativeapp.domain.ChatTimelineEntry
import cc.draravan.nativeapp.domain.NativeMessage
import coil.compose.AsyncImage
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Only playing, resumed, openedVideoRevisions and windowInfo are read here to pick what to draw.
 * Every other MutableState is passed untouched into the action objects, so they all share one set
 * of holders with the rest of the screen.
 */
@Composable
internal fun NativeMessageItemContent(
    message: NativeMessage,
    model: AppModel,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    busy: Boolean,
    removingIds: MutableState<Set<String>>,
    owner: LifecycleOwner,
    draftAccount: String,
    openedVideoRevisions: SnapshotStateMap<String, Int>,
    windowInfo: WindowInfo,
    timeline: List<ChatTimelineEntry>,
    messageList: LazyListState,
    messages: List<NativeMessage>,
    appState: AppState,
    groupId: String,
    uid: String,
    peer: JSONObject?,
    batchSelecting: MutableState<Boolean>,
    batchBusy: MutableState<Boolean>,
    batchSelection: MutableState<Set<String>>,
    snackbar: SnackbarHostState,
    highlightedKey: MutableState<String?>,
    selected: MutableState<NativeMessage?>,
    mediaOpenJob: MutableState<Job?>,
    displaying: MutableState<Boolean>,
    playing: MutableState<String?>,
    player: MutableState<MediaPlayback?>,
    video: MutableState<ChatMediaFileLease?>,
    videoMessageId: MutableState<String?>,
    galleryId: MutableState<String?>,
    error: MutableState<String?>,
    permissionSettings: MutableState<Boolean>,
    resumed: MutableState<Boolean>,
) {
    Column {
        // The strip below is drawn only when validatedReply returns non-null.
        val reply = ChatMessagePolicy.validatedReply(message.payload.optJSONObject("reply"))
        // Quoted reply strip; tapping jumps to the quoted message when it is known
        reply?.let { replyPayload ->
            val quote = resolvedQuote(messages, appState, groupId, uid, peer, replyPayload)
            // open is null when the quote has no targetKey, so a quote with no known target gets
            // no tap handler. The open action is rebuilt only when scope, message, timeline, quote
            // or messageList changes. Any other argument is captured when the action is created.
            ChatReplyStrip(obj("senderName" to quote.senderName, "preview" to quote.preview), modifier = Modifier.testTag("chat-quote-${message.chatUiKey}"), open = if (quote.targetKey != null) remember(
                            scope,
                            message,
                            timeline,
                            quote,
                            messageList
                        ) {
                            // The quote action receives the timeline, the list state and
                            // highlightedKey along with the batch holders, so it can both act on
                            // the list and respect batch selection mode.
                            ScrollToQuoteAction(
                                message,
                                timeline,
                                scope,
                                batchSelecting,
                                batchBusy,
                                batchSelection,
                                snackbar,
                                quote,
                                messageList,
                                highlightedKey
                            )
                        } else null, menu = remember(
                            scope,
                            message,
                            haptic
                        ) {
                            // The menu action is keyed only on scope, message and haptic. It
                            // writes to the same selected holder that the media long-press actions
                            // below use.
                            LongPressFromQuoteAction(
                                message,
                                haptic,
                                batchSelecting,
                                scope,
                                batchBusy,
                                batchSelection,
                                snackbar,
                                selected
                            )
                        })
        }
        // A sticker replaces the regular body regardless of the message kind
        val sticker = ChatStickers.resolve(message.payload.optJSONObject("sticker"))
        // AsyncImage returns Unit, so let yields a non-null value whenever a sticker resolves and
        // the Elvis branch is skipped. The when runs only when resolve returns null. The image
        // takes a 180dp box with 6dp of padding inside it.
        sticker?.let { currentSticker ->
            AsyncImage(
                model = currentSticker.asset,
                contentDescription = currentSticker.title,
                modifier = Modifier.size(180.dp).padding(6.dp)
            )
        } ?: when (str(message.payload, "kind")) {
            "image" -> ImageMessage(model, message, remember(
                scope,
                message,
                haptic
            ) {
                // This is the image-specific long-press action. It receives the same holders as
                // the quote menu action.
                ChatMediaLongPressAction(
                    message,
                    haptic,
                    batchSelecting,
                    scope,
                    batchBusy,
                    batchSelection,
                    snackbar,
                    selected
                )
            },
                remember(scope, message, busy, removingIds, model, owner, draftAccount) {
                    // The tap action is remembered on seven keys, while it captures twenty-one
                    // arguments. Holders such as mediaOpenJob, player or galleryId are the
                    // instances present when the action was first built for those keys.
                    ChatMediaDisplayTapAction(
                        message,
                        busy,
                        batchSelecting,
                        scope,
                        batchBusy,
                        batchSelection,
                        snackbar,
                        removingIds,
                        mediaOpenJob,
                        model,
                        owner,
                        draftAccount,
                        openedVideoRevisions,
                        displaying,
                        playing,
                        player,
                        video,
                        videoMessageId,
                        galleryId,
                        error,
                        permissionSettings
                    )
                })

            "video" -> {
                // A message that has never been opened has no map entry and uses revision 0.
                // Because this reads a SnapshotStateMap during composition, writing a new revision
                // for this key recomposes the preview.
                val revision = openedVideoRevisions[message.chatUiKey] ?: 0
                // The preview counts as focused only when both the resumed holder is true and the
                // window has focus. Losing either one turns it false.
                val focused = resumed.value && windowInfo.isWindowFocused
                // The long-press action for videos is LongPressAction. Images use
                // ChatMediaLongPressAction instead.
                ChatVideoPreview(model, message, revision, focused, remember(
                                scope,
                                message,
                                haptic
                            ) {
                                LongPressAction(
                                    message,
                                    haptic,
                                    batchSelecting,
                                    scope,
                                    batchBusy,
                                    batchSelection,
                                    snackbar,
                                    selected
                                )
                            },
                    remember(
                        scope,
                        message,
                        busy,
                        removingIds,
                        model,
                        owner,
                        draftAccount
                    ) {
                        // Videos use ChatMediaBatchTapAction, while images use
                        // ChatMediaDisplayTapAction. Both receive the same arguments in the same
                        // order and the same remember keys.
                        ChatMediaBatchTapAction(
                            message,
                            busy,
                            batchSelecting,
                            scope,
                            batchBusy,
                            batchSelection,
                            snackbar,
                            removingIds,
                            mediaOpenJob,
                            model,
                            owner,
                            draftAccount,
                            openedVideoRevisions,
                            displaying,
                            playing,
                            player,
                            video,
                            videoMessageId,
                            galleryId,
                            error,
                            permissionSettings
                        )
                    })
            }

            "voice" -> {
                // The label flips to the stop text while playing.value equals this message's
                // chatUiKey. Reading that holder here recomposes the label when playback changes.
                // Otherwise the duration in milliseconds is divided by 1000 using integer
                // division, then raised to at least 1. For example, 2500 ms shows 2, and 400 ms
                // gives 0 and shows 1. A missing durationMs makes optLong return 0, which also
                // shows 1.
                Text(
                    if (playing.value == message.chatUiKey) "■  停止播放" else "▶  语音 ${
                        map(
                            message.payload,
                            "media"
                        ).optLong("durationMs").div(1000).coerceAtLeast(1)
                    } 秒", Modifier.padding(16.dp)
                )
            }

            else -> Text(str(message.payload, "text").ifBlank { "[${str(message.payload, "kind")}消息]" }, Modifier.padding(14.dp))
        }
    }
}
