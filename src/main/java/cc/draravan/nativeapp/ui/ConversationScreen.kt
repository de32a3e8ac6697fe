/*
 * Composes a single conversation and connects it to AppModel. It is a friend chat when the group
 * id is blank, and a group chat otherwise. The account id and the "friend:" or "group:" key
 * identify the conversation. They key the remembered controllers, the text and media drafts and
 * the upload entry, so switching conversation or account rebuilds those, while unkeyed remembered
 * UI state stays. Messages and calls from AppState are filtered to this conversation and merged
 * into a timeline shown in a reversed LazyColumn. snapshotFlows over that list's state feed read
 * reporting, translation visibility and the follow-latest logic. Nullable state values such as
 * selected, deleting, forwarding, cancelAttachment and video each open one dialog while set.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.blockContact
import cc.draravan.nativeapp.cancelPendingChatMedia
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.deleteChatMessage
import cc.draravan.nativeapp.deleteChatMessages
import cc.draravan.nativeapp.domain.ChatAIReplyController
import cc.draravan.nativeapp.domain.ChatAutoDeleteController
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.ChatTimeline
import cc.draravan.nativeapp.domain.ChatTranslationController
import cc.draravan.nativeapp.domain.ChatTranslationPolicy
import cc.draravan.nativeapp.domain.ConversationActivity
import cc.draravan.nativeapp.domain.MediaAttachment
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.contactName
import cc.draravan.nativeapp.forwardChatMessage
import cc.draravan.nativeapp.loadHistory
import cc.draravan.nativeapp.lookupContact
import cc.draravan.nativeapp.recallMessage
import cc.draravan.nativeapp.sendChatAttachment
import cc.draravan.nativeapp.sendChatText
import cc.draravan.nativeapp.ChatMessageNotifications
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject
import cc.draravan.nativeapp.ui.ChatScreenLabels as Labels

/**
 * One conversation, with a friend (peer) or a group: the timeline, the composer with its media
 * tools, and the message menu with its dialogs. Builds the conversation's controllers and closes
 * them when it leaves.
 */
@Composable
internal fun ConversationScreen(model: AppModel, state: AppState, peer: JSONObject?, group: JSONObject?, onBack: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    val windowInfo = LocalWindowInfo.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // A missing peer gives an empty uid. The friend-only calls below check for this.
    val uid = peer?.str("uid").orEmpty()
    val groupId = group?.str("id").orEmpty()
    val draftAccount = state.account?.str("id").orEmpty()
    // For example, group id "7" gives "group:7", and a blank group id with uid "42" gives
    // "friend:42". Paired with draftAccount, this string keys the drafts, the uploads and the
    // controllers.
    val draftConversation = if (groupId.isBlank()) "friend:$uid" else "group:$groupId"
    // The session generation is read once per composition and handed to every voice-send path,
    // together with the conversation key.
    val conversationGeneration = state.sessionGeneration
    // A random owner id is remembered for this screen instance. It stays fixed across
    // recompositions, and two screens never share one.
    val notificationVisibilityOwner = remember { "conversation-${UUID.randomUUID()}" }
    BackHandler(onBack = onBack)

    // Controllers of this conversation; the friend-only ones stay null in a group.
    val translation = remember(draftAccount, draftConversation) { ChatTranslationController(scope, model::chatTranslationRequest) }
    val aiReply = remember(draftAccount, draftConversation) { ChatAIReplyController(scope, model::chatParityRequest) }
    // The auto-delete controller is handed a lambda that calls model.refreshMessages. It and the
    // activity controller are built only when groupId is blank.
    val autoDelete = remember(draftAccount, draftConversation) {
        if (groupId.isBlank()) ChatAutoDeleteController(scope, uid, model::chatParityRequest) { model.refreshMessages() } else null
    }
    val activity = remember(draftAccount, draftConversation) {
        if (groupId.isBlank()) ConversationActivity(scope, uid, model::chatParityRequest) else null
    }
    // The recorder is remembered with no keys, so one instance serves every conversation this
    // screen shows. It gets the application context, not the activity.
    val recorder = remember { VoiceCapture(context.applicationContext) }
    // Each effect is keyed on its controller instance. When a new controller is remembered for
    // another conversation, the old effect is disposed for the old instance.
    DisposableEffect(translation) { TranslationDisposeEffect(translation) }
    DisposableEffect(aiReply) { CloseAiReplyOnDispose(aiReply) }
    DisposableEffect(activity, autoDelete) { DisposeChatControllers(activity, autoDelete) }

    // Conversation state shared by the rows, the gestures and the dialogs.
    val snackbar = remember { SnackbarHostState() }
    val messageList = rememberLazyListState()
    // Keys of messages whose deletion is in progress. A key is added before the delete call and
    // removed again if the call reports failure.
    val removingIds = remember { mutableStateOf(emptySet<String>()) }
    val batchSelecting = remember { mutableStateOf(false) }
    val batchBusy = remember { mutableStateOf(false) }
    val batchSelection = remember { mutableStateOf(emptySet<String>()) }
    val highlightedKey = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<NativeMessage?>(null) }
    val mediaOpenJob = remember { mutableStateOf<Job?>(null) }
    val openedVideoRevisions = remember { mutableStateMapOf<String, Int>() }
    val displaying = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<MediaPlayback?>(null) }
    val video = remember { mutableStateOf<ChatMediaFileLease?>(null) }
    val videoMessageId = remember { mutableStateOf<String?>(null) }
    val galleryId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val permissionSettings = remember { mutableStateOf(false) }
    // The starting value comes from the lifecycle's current state. The observer below keeps it
    // updated after that.
    val resumed = remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    val entranceKeys = remember { mutableStateOf(emptySet<String>()) }
    val holdRecording = remember { mutableStateOf(false) }
    val accessibleRecording = remember { mutableStateOf(false) }
    val cancelHold = remember { mutableStateOf(false) }
    val positionReady = remember { mutableStateOf(false) }
    // Starts true, so the first rows to arrive scroll into view instead of raising the new-message
    // button.
    val followLatest = remember { mutableStateOf(true) }
    val hasNewMessages = remember { mutableStateOf(false) }
    val newMessageCount = remember { mutableIntStateOf(0) }
    val scrollGeneration = remember { mutableLongStateOf(0L) }
    val savedAnchorId = remember { mutableStateOf<String?>(null) }
    val savedAnchorOffset = remember { mutableIntStateOf(0) }
    // Keyed on the conversation, so a pending quote is dropped when the screen switches to another
    // chat.
    var reply by remember(draftConversation) { mutableStateOf<JSONObject?>(null) }
    var toolsExpanded by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var autoDeleteOpen by remember { mutableStateOf(false) }
    var contactOpen by remember { mutableStateOf(false) }
    var translationFor by remember { mutableStateOf<NativeMessage?>(null) }
    var translationOpen by remember { mutableStateOf(false) }
    var aiSource by remember { mutableStateOf<NativeMessage?>(null) }
    var stickers by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ByteArray?>(null) }
    var forwarding by remember { mutableStateOf<NativeMessage?>(null) }
    val forwardRecipient = remember { mutableStateOf<JSONObject?>(null) }
    var forwardBusy by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<NativeMessage?>(null) }
    var deletingBatch by remember { mutableStateOf(false) }
    // Holds the deferred "delete for both" action. onBoth sets it, and it runs only after the
    // confirm dialog is accepted.
    var confirmBoth by remember { mutableStateOf<() -> Unit>({}) }
    var askBoth by remember { mutableStateOf(false) }
    var deletionPolicy by remember { mutableStateOf(JSONObject()) }
    var deletionBusy by remember { mutableStateOf(false) }
    var deletionError by remember { mutableStateOf("") }
    var cancelAttachment by remember { mutableStateOf<NativeMessage?>(null) }
    // True while the gallery, the video player or the message menu covers the list. It is passed
    // with resumed and positionReady to visibleReadIds and the read reporter.
    val obscured = remember {
        derivedStateOf { galleryId.value != null || video.value != null || selected.value != null }
    }

    // The messages of this conversation, oldest first, and the timeline with its calls, newest first.
    val messages = remember(state.messages, draftConversation) {
        // Group chats match the exact "group:<id>" key. Friend chats match peerUid but exclude any
        // key starting with "group:", so this friend's group messages stay out of the one-to-one
        // chat.
        state.messages.filter {
            if (groupId.isNotBlank()) it.conversationKey == "group:$groupId"
            else it.peerUid == uid && !it.conversationKey.startsWith("group:")
        }
    }
    // Call history appears only in friend chats; a group gets an empty list.
    val calls = remember(state.callHistory, uid) { if (groupId.isBlank()) state.callHistory.filter { it.peerUid == uid } else emptyList() }
    val timeline = remember(messages, calls) { ChatTimeline.merge(messages, calls) }
    val uploads by model.chatUploads.collectAsState()
    // The upload entry is looked up by "<account>|<conversation>", for example "5|friend:42".
    val upload = uploads["$draftAccount|$draftConversation"]
    val draft by remember(draftAccount, draftConversation) { model.chatDrafts.open(draftAccount, draftConversation) }.collectAsState()
    val mediaDraft by remember(draftAccount, draftConversation) { model.mediaDrafts.open(draftAccount, draftConversation) }.collectAsState()
    // Falls back to "idle" when there is no activity controller, which is always the case in a
    // group.
    val peerActivity = activity?.peerState?.collectAsState()?.value ?: "idle"
    // Typing and recording are shared only while the account's typing-status privacy allows it.
    val activityRevision by model.chatActivityPreferences.revision.collectAsState()
    // load returns a Result, and a failure counts as false, so activity is shared only when the
    // setting reads successfully. The revision key reloads the setting whenever the preferences
    // change.
    val shareActivity = remember(draftAccount, activityRevision) { model.chatActivityPreferences.load(draftAccount).getOrDefault(false) }
    val voice by recorder.state.collectAsState()

    // The grant result is ignored here, so after granting the user starts the recording again.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Dials only when the permission is granted and the uid is not blank.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted && uid.isNotBlank()) model.dial(uid) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.mediaDrafts.load(draftAccount, draftConversation) { ImportImageAttachment(context.applicationContext, uri)(scope) }
    }
    // The preview bitmap is compressed to JPEG at quality 88 and opened in the photo editor, not
    // stored as a draft directly.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) editing = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
    }
    // The video is read through readChatMovie with the account, uid and group id, and loaded into
    // the media draft.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.mediaDrafts.load(draftAccount, draftConversation) { readChatMovie(context.applicationContext, uri, draftAccount, uid, groupId) }
    }

    // Lifecycle: foreground state for the player, typing indicator and read receipts; teardown on leave.
    val observer = remember {
        // The observer recomputes resumed on every lifecycle event and tells any active player
        // whether it is in the foreground.
        LifecycleEventObserver { _, _ ->
            resumed.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            player.value?.foreground(resumed.value)
        }
    }
    DisposableEffect(owner) {
        // The observer is added here. The helper's result becomes this effect's dispose step; it
        // receives the owner, the observer, the recorder and the playback state.
        owner.lifecycle.addObserver(observer)
        ConversationRecordingDisposeEffect(
            owner, observer, recorder, resumed, holdRecording, accessibleRecording, model, draftAccount,
            conversationGeneration, scope, haptic, uid, groupId, draftConversation, error, cancelHold, player, mediaOpenJob, video,
        )
    }
    DisposableEffect(notificationVisibilityOwner) { VisibleConversationDisposeEffect(notificationVisibilityOwner) }
    // Keyed on resumed and the conversation, so every foreground change or chat switch re-reports
    // the active conversation and disposes the previous registration.
    DisposableEffect(resumed.value, draftConversation) {
        ChatMessageNotifications.activeConversation(context, draftAccount, notificationVisibilityOwner, uid, groupId, resumed.value)
        ActiveConversationDisposeEffect(notificationVisibilityOwner)
    }
    // Set once the timeline has rows, and never reset here. Read reporting and translation
    // visibility wait for it.
    LaunchedEffect(timeline.isNotEmpty()) { if (timeline.isNotEmpty()) positionReady.value = true }
    // collectLatest cancels a report still running when the visible set changes.
    // distinctUntilChanged stops the same set from being reported twice.
    LaunchedEffect(messageList, draftAccount, draftConversation) {
        val reporter = VisibleReadReporter(
            context, draftAccount, notificationVisibilityOwner, model, uid, groupId, owner, windowInfo, messageList, positionReady, resumed, obscured,
        )
        snapshotFlow { visibleReadIds(windowInfo, messageList, positionReady, resumed, obscured) }
            .distinctUntilChanged()
            .collectLatest { reporter(it) }
    }
    LaunchedEffect(messageList) {
        snapshotFlow {
            // Snapshots the scroll flag, the first visible index, its offset and its key. Only
            // distinct tuples reach the tracker, which updates the follow, anchor and new-message
            // state.
            ConversationViewport(
                messageList.isScrollInProgress,
                messageList.firstVisibleItemIndex,
                messageList.firstVisibleItemScrollOffset,
                messageList.layoutInfo.visibleItemsInfo.firstOrNull()?.key as? String,
            )
        }.distinctUntilChanged().collect(
            ViewportScrollTracker<ConversationViewport>(
                kotlin.jvm.internal.Ref.BooleanRef(), keyboard, 48, scrollGeneration, savedAnchorId, savedAnchorOffset,
                followLatest, hasNewMessages, newMessageCount,
            ),
        )
    }
    // A new newest row scrolls into view while following the latest, else it is announced.
    val latestKey = timeline.firstOrNull()?.key
    // Runs once per change of the newest key, not once per message. Two messages arriving in one
    // update raise newMessageCount by 1, and two separate arrivals raise it by 2.
    LaunchedEffect(latestKey) {
        if (latestKey == null) return@LaunchedEffect
        // The new key is marked for an entrance animation.
        entranceKeys.value = entranceKeys.value + latestKey
        // With reverseLayout, index 0 is the bottom row, so this scroll reveals the newest entry.
        if (followLatest.value) messageList.animateScrollToItem(0) else {
            hasNewMessages.value = true
            newMessageCount.intValue += 1
        }
    }
    // The translation controller's sources are refreshed whenever the filtered message list
    // changes.
    LaunchedEffect(translation, messages) { translation.setSources(messages) }
    LaunchedEffect(translation, messageList) {
        // The same visible-id flow used for read receipts also tells the translation controller
        // which rows are on screen.
        snapshotFlow { visibleReadIds(windowInfo, messageList, positionReady, resumed, obscured) }
            .distinctUntilChanged()
            .collect(TranslationVisibilityReporter<Set<String>>(translation, windowInfo, resumed))
    }
    // Sends typing only while the draft has text, and recording only while voice capture is
    // active.
    LaunchedEffect(activity, draft.text) { activity?.edit(draft.text.isNotEmpty()) }
    LaunchedEffect(activity, voice.active) { activity?.recording(voice.active) }
    // Activity is marked as foreground only when the screen is resumed and the privacy setting
    // allows sharing.
    LaunchedEffect(activity, resumed.value, shareActivity) { activity?.foreground(resumed.value && shareActivity) }
    // A new error arriving while one is shown restarts the effect and cancels the current
    // snackbar. Resetting to null lets the same message show again later.
    LaunchedEffect(error.value) {
        error.value?.let { snackbar.showSnackbar(it); error.value = null }
    }

    // Audio is blocked while a call exists or a meeting is connected or reconnecting. This flag is
    // passed to the tap-mode voice start.
    val audioBlocked = state.call != null || state.meeting.connected || state.meeting.reconnecting
    // Sending needs a non-blank account and no load in progress.
    val canSend = !state.loading && draftAccount.isNotBlank()
    // A group's title falls back to its uid when the name is blank. A friend's title is the
    // contact name, or empty when there is no peer.
    val title = if (group != null) str(group, "name").ifBlank { str(group, "uid") } else peer?.contactName().orEmpty()

    Surface(Modifier.fillMaxSize().testTag("conversation")) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // Title bar with the conversation's tools.
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    // Peer activity replaces the subtitle only for "typing" and "recording"; every
                    // other value shows the group uid or "UID <uid>".
                    val status = when (peerActivity) {
                        "typing" -> "对方正在输入…"
                        "recording" -> "对方正在录音…"
                        else -> if (group != null) str(group, "uid") else "UID $uid"
                    }
                    Text(status, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("chat-peer-activity"))
                }
                IconButton(onClick = { searching = true }, content = Labels.searchChatIcon)
                if (groupId.isBlank()) {
                    IconButton(onClick = { autoDeleteOpen = true }, content = Labels.autoDeleteIcon)
                    IconButton(onClick = { translationFor = null; translationOpen = true }, content = Labels.translationIcon)
                    // Dials directly when RECORD_AUDIO is already granted. Otherwise it asks for
                    // it, and the launcher's callback dials on a grant.
                    IconButton(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.dial(uid)
                        else callPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }, content = Labels.voiceCallIcon)
                    // The contact dialog opens only after the lookup's callback runs. It then
                    // shows only when state.contactDetail matches this uid.
                    IconButton(onClick = { model.lookupContact(uid) { contactOpen = true } }, content = Labels.contactProfileIcon)
                }
            }
            // Loads earlier history for the friend or the group, whichever id is set.
            TextButton(onClick = { model.loadHistory(uid, groupId) }, enabled = !state.loading, content = Labels.loadEarlierLabel)
            // The timeline, newest row at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The row renderer is built on each composition from the current timeline and the
                // shared state, then called per index below.
                val itemContent = ChatMediaItemContent(
                    timeline, timeline, callPermission, removingIds, groupId, state, translation, scope, true, haptic, model,
                    state.loading, owner, draftAccount, batchSelecting, batchSelection, batchBusy, snackbar, selected, entranceKeys,
                    highlightedKey, mediaOpenJob, openedVideoRevisions, displaying, playing, player, video, videoMessageId, galleryId,
                    error, permissionSettings, windowInfo, messageList, messages, uid, peer, resumed,
                )
                // Rows are keyed by timeline key, so their state follows them as new rows are
                // inserted at index 0.
                LazyColumn(Modifier.fillMaxSize().testTag("chat-messages"), state = messageList, reverseLayout = true) {
                    items(timeline.size, key = { timeline[it].key }) { index -> itemContent(this, index) }
                }
                if (hasNewMessages.value) {
                    // Scrolls to the newest row through scrollToLatest, which receives the follow
                    // and counter state.
                    TextButton(
                        onClick = { scope.launch { scrollToLatest(messageList, followLatest, hasNewMessages, newMessageCount) } },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    ) { Text("${newMessageCount.intValue} 条新消息") }
                }
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
            }
            // Upload progress for this account and conversation appears only while an entry
            // exists.
            upload?.let { ChatUploadStatus(it) }
            // Multi-select bar.
            if (batchSelecting.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已选择 ${batchSelection.value.size} 条", Modifier.weight(1f).padding(start = 12.dp))
                    // messages is oldest first, so asReversed starts from the newest. For example,
                    // with 250 messages of which 180 are deletable, this selects the newest 100
                    // deletable ones and replaces any previous selection.
                    TextButton(onClick = {
                        batchSelection.value = messages.asReversed().filter(ChatMessagePolicy::deletable).take(100).map { it.chatUiKey }.toSet()
                    }, enabled = !batchBusy.value, content = Labels.selectRecent100Label)
                    TextButton(onClick = { deletingBatch = true }, enabled = batchSelection.value.isNotEmpty() && !batchBusy.value, content = Labels.deleteLabel)
                    // Leaving batch mode also empties the selection, so the next batch starts
                    // fresh.
                    TextButton(onClick = { batchSelecting.value = false; batchSelection.value = emptySet() }, content = Labels.batchDoneLabel)
                }
            }
            // The quote strip appears while a reply is set; closing it clears only the quote.
            reply?.let { ChatReplyStrip(it, close = { reply = null }) }
            // The pending attachment: send it, edit a photo, or remove it.
            if (mediaDraft.loading) Text("正在读取媒体…", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            if (mediaDraft.error.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(mediaDraft.error, Modifier.weight(1f).padding(start = 16.dp), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { model.mediaDrafts.dismissError(draftAccount, draftConversation) }, content = Labels.closeLabel)
                }
            }
            mediaDraft.attachment?.let { attachment ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // KB uses integer division: 1500 bytes shows "1 KB", and anything under 1024
                    // shows "0 KB".
                    Text("待发送：${attachment.mime} · ${attachment.size / 1024} KB", Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.bodySmall)
                    // Only image attachments can be edited.
                    if (attachment.mime.startsWith("image/")) TextButton(onClick = { editing = attachment.bytes }, content = Labels.editAttachmentLabel)
                    // clearIfSame receives this exact attachment, so it is tied to the draft shown
                    // here. The send path below passes the same value in its success callback.
                    TextButton(onClick = { model.mediaDrafts.clearIfSame(draftAccount, draftConversation, attachment) }, content = Labels.removeAttachmentLabel)
                    TextButton(onClick = {
                        model.sendChatAttachment(uid, groupId, attachment) { model.mediaDrafts.clearIfSame(draftAccount, draftConversation, attachment) }
                    }, enabled = canSend, content = Labels.sendAttachmentLabel)
                }
            }
            // Voice recording feedback, with the buttons of the tap mode.
            if (voice.active) {
                ChatVoiceCaptureFeedback(voice)
                // Tap mode shows explicit cancel and finish buttons, since no finger is held down
                // to end the recording.
                if (accessibleRecording.value) Row {
                    TextButton(onClick = { CancelAccessibleVoice(recorder, haptic, holdRecording, accessibleRecording, cancelHold)() }, content = Labels.cancelRecordingLabel)
                    TextButton(onClick = {
                        SendAccessibleVoice(recorder, holdRecording, accessibleRecording, cancelHold, model, draftAccount, conversationGeneration, scope, haptic, uid, groupId, draftConversation, error)()
                    }, content = Labels.finishRecordingLabel)
                }
            }
            if (toolsExpanded) {
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { pickImage.launch("image/*") }, enabled = canSend, content = Labels.pickImageIcon)
                    IconButton(onClick = { takePhoto.launch(null) }, enabled = canSend, content = Labels.takePhotoIcon)
                    IconButton(onClick = { pickVideo.launch("video/*") }, enabled = canSend, content = Labels.pickVideoIcon)
                    // Hold to talk; a tap (or an accessibility click) starts the tap mode instead.
                    Box(
                        Modifier.size(48.dp).testTag("chat-voice")
                            .semantics {
                                // The accessibility click starts tap-mode recording. It gets the
                                // same send and block flags the buttons use.
                                onClick("录制语音") {
                                    StartAccessibleVoice(canSend, state.loading, audioBlocked, recorder, holdRecording, accessibleRecording, cancelHold, microphone, error)()
                                }
                            }
                            .pointerInput(recorder, draftConversation) {
                                // Keyed on the recorder and the conversation, so the handler
                                // restarts when the chat changes. awaitEachGesture handles one
                                // press after another.
                                awaitEachGesture {
                                    holdToRecordGesture(
                                        recorder, context, model, microphone, haptic, holdRecording, accessibleRecording, cancelHold, error,
                                        draftAccount, conversationGeneration, scope, uid, groupId, draftConversation,
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) { Labels.recordVoiceIcon() }
                    IconButton(onClick = { stickers = true }, enabled = canSend, content = Labels.stickersIcon)
                }
            }
            // The draft text lives in model.chatDrafts under this account and conversation, not in
            // local state.
            ChatTextComposer(
                value = draft.text,
                onChange = { model.chatDrafts.edit(draftAccount, draftConversation, it) },
                onSend = {
                    val revision = draft.revision
                    val quoted = reply
                    model.sendChatText(uid, groupId, draft.text, quoted) {
                        // The draft revision and the quote are captured before sending. The clear
                        // receives that revision, so it is tied to the text that was sent, and the
                        // quote is dropped only after success.
                        model.chatDrafts.clearIfUnchanged(draftAccount, draftConversation, revision)
                        reply = null
                    }
                },
                label = if (voice.active) "正在录音…" else "输入消息",
                sendLabel = "发送",
                enabled = canSend && draft.text.isNotBlank(),
                modifier = Modifier.padding(8.dp),
                editable = !draft.loading,
                toolsExpanded = toolsExpanded,
                onToggleTools = { toolsExpanded = !toolsExpanded },
            )
        }
    }

    // The message menu.
    selected.value?.let { message ->
        val failed = message.status.startsWith("发送失败")
        // A message counts as failed when its status begins with the "发送失败" prefix; that flag
        // gates resend and attachment cancel below.
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = { TextButton(onClick = { selected.value = null }, content = Labels.messageActionsCloseLabel) },
            title = Labels.messageActionsTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(ChatMessagePolicy.preview(message), maxLines = 3, style = MaterialTheme.typography.bodySmall)
                    // Copies the payload's "text" field, closes the menu and shows a copied
                    // notice.
                    if (ChatInteractionPolicy.canCopy(message)) TextButton(onClick = {
                        copy(context, str(message.payload, "text"))
                        selected.value = null
                        scope.launch { ShowCopiedSnackbar(snackbar)(this) }
                    }, content = Labels.copyTextLabel)
                    // The quote's name is this account's contact name for outgoing messages,
                    // otherwise the friend's name or "UID <peerUid>". If building the reply
                    // throws, reply becomes null and no quote is set.
                    if (ChatMessagePolicy.valid(message)) TextButton(onClick = {
                        val name = if (message.outgoing) state.account?.contactName().orEmpty()
                        else state.friends.firstOrNull { it.str("uid") == message.peerUid }?.contactName() ?: "UID ${message.peerUid}"
                        reply = runCatching { ChatMessagePolicy.reply(message, state.account?.str("uid").orEmpty(), name) }.getOrNull()
                        selected.value = null
                    }, content = Labels.quoteReplyLabel)
                    // Resetting the recipient makes the forward flow start at the friend picker.
                    TextButton(onClick = { forwarding = message; forwardRecipient.value = null; selected.value = null }, content = Labels.forwardLabel)
                    if (ChatMessagePolicy.deletable(message)) TextButton(onClick = { deleting = message; selected.value = null }, content = Labels.deleteLabel)
                    // Enters batch mode with this message toggled through toggleBatch.
                    TextButton(onClick = {
                        batchSelecting.value = true
                        scope.toggleBatch(batchBusy, batchSelection, snackbar, message)
                        selected.value = null
                    }, content = Labels.selectMultipleLabel)
                    // Per-message translation is offered only in friend chats and only for
                    // messages the policy marks eligible.
                    if (groupId.isBlank() && ChatTranslationPolicy.eligible(message)) TextButton(onClick = {
                        translationFor = message
                        translationOpen = true
                        selected.value = null
                    }, content = Labels.translateMessageLabel)
                    if (str(message.payload, "kind") == "text") TextButton(onClick = { aiSource = message; selected.value = null }) { Text("AI 回复") }
                    // Recall needs an outgoing message that the policy still allows to be
                    // recalled.
                    if (message.outgoing && ChatMessagePolicy.canRecall(message)) TextButton(onClick = {
                        model.recallMessage(message)
                        selected.value = null
                    }, content = Labels.recallLabel)
                    if (failed) TextButton(onClick = { model.retry(message); selected.value = null }, content = Labels.resendLabel)
                    // Cancelling is offered only for failed image, video, voice or attachment
                    // messages, and goes through a confirmation dialog.
                    if (failed && str(message.payload, "kind") in setOf("image", "video", "voice", "attachment")) TextButton(onClick = {
                        cancelAttachment = message
                        selected.value = null
                    }, content = Labels.cancelUnsentAttachmentLabel)
                    // Blocking is offered on incoming messages in friend chats, and it blocks this
                    // conversation's uid.
                    if (!message.outgoing && groupId.isBlank()) TextButton(onClick = {
                        model.blockContact(uid, true)
                        selected.value = null
                    }, content = Labels.blockUserLabel)
                }
            },
        )
    }

    // Deleting: read the server's policy, then for me or for both sides.
    val deletionTarget = deleting
    // The deletion flow runs for a single message or for a batch, whichever is pending.
    if (deletionTarget != null || deletingBatch) {
        // The server's deletion policy is fetched again each time the target or the batch flag
        // changes. While fetching, busy is true and any earlier error is cleared.
        LaunchedEffect(deletionTarget, deletingBatch) {
            deletionBusy = true
            deletionError = ""
            // Uses the response's "policy" object when present, otherwise the whole response.
            runCatching { model.chatParityRequest("/api/chat/deletion/config") }
                .onSuccess { deletionPolicy = it.optJSONObject("policy") ?: it }
                .onFailure { deletionError = it.message ?: "无法确认删除权限" }
            deletionBusy = false
        }
        // The batch is rebuilt from the current messages, so selected keys whose messages are gone
        // drop out.
        val batch = messages.filter { it.chatUiKey in batchSelection.value }
        val close = { deleting = null; deletingBatch = false }
        val delete = { scopeName: String ->
            if (deletionTarget != null) {
                // The row is hidden before the request and shown again only if the callback
                // reports failure.
                removingIds.value += deletionTarget.chatUiKey
                model.deleteChatMessage(deletionTarget, scopeName) { ok -> if (!ok) removingIds.value -= deletionTarget.chatUiKey }
            } else {
                // For a batch, succeeded keys leave the selection and the first failure message is
                // shown. For example, with 5 selected and 3 succeeding, 2 stay selected and batch
                // mode stays on.
                batchBusy.value = true
                model.deleteChatMessages(batch, scopeName) { result ->
                    batchBusy.value = false
                    batchSelection.value = batchSelection.value - result.succeededKeys
                    result.failures.values.firstOrNull()?.let { error.value = it }
                    if (batchSelection.value.isEmpty()) batchSelecting.value = false
                }
            }
            close()
        }
        // With no single target and no matching batch message, `?: return` ends this composable's
        // body here.
        ChatDeletionChoices(
            message = deletionTarget ?: batch.firstOrNull() ?: return,
            policy = deletionPolicy,
            busy = deletionBusy,
            error = deletionError,
            onRetry = { deletionTarget?.let { deleting = null; deleting = it } },
            onSelf = { delete("self") },
            onBoth = { confirmBoth = { delete("both") }; askBoth = true },
            onDismiss = close,
        )
    }
    // Runs the deferred action stored by onBoth only on confirm; dismissing just closes.
    if (askBoth) AlertDialog(
        onDismissRequest = { askBoth = false },
        confirmButton = { TextButton(onClick = { askBoth = false; confirmBoth() }, content = Labels.confirmDeleteForBothLabel) },
        dismissButton = { TextButton(onClick = { askBoth = false }, content = Labels.deleteForBothCancelLabel) },
        title = Labels.deleteForBothTitle,
    )
    // Confirming hands the message to model.cancelPendingChatMedia and closes the dialog.
    cancelAttachment?.let { message ->
        AlertDialog(
            onDismissRequest = { cancelAttachment = null },
            confirmButton = { TextButton(onClick = { model.cancelPendingChatMedia(message); cancelAttachment = null }, content = Labels.confirmCancelAttachmentLabel) },
            dismissButton = { TextButton(onClick = { cancelAttachment = null }, content = Labels.keepAttachmentLabel) },
            title = Labels.cancelAttachmentTitle,
            text = Labels.cancelAttachmentText,
        )
    }

    // Forwarding: choose a friend, then confirm.
    forwarding?.let { message ->
        val recipient = forwardRecipient.value
        // Forwarding has two stages: the friend picker while there is no recipient, then the
        // confirmation.
        if (recipient == null) {
            AlertDialog(
                onDismissRequest = { forwarding = null },
                confirmButton = { TextButton(onClick = { forwarding = null }, content = Labels.forwardCancelLabel) },
                title = Labels.forwardToFriendTitle,
                text = {
                    val item = ForwardRecipientItem(state.friends, state, forwardRecipient)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Each friend row writes the chosen friend into forwardRecipient, which
                        // switches to the confirmation.
                        items(state.friends.size) { index -> item(this, index) }
                    }
                },
            )
        } else {
            ChatForwardConfirmation(message, recipient, forwardBusy, onConfirm = {
                forwardBusy = true
                model.forwardChatMessage(message, str(recipient, "uid")) { forwarding = null }
                forwardBusy = false
            }, onCancel = { forwardRecipient.value = null; forwarding = null })
        }
    }

    // A search result's key is looked up in the timeline. A key not found (-1) does nothing; a key
    // found is highlighted and scrolled to.
    if (searching) ChatSearchDialog(messages, state.loading, { model.loadHistory(uid, groupId) }, { key ->
        val index = timeline.indexOfFirst { it.key == key }
        if (index >= 0) scope.launch {
            highlightedKey.value = key
            ScrollToMessageItem(messageList, index)(this)
        }
    }, { searching = false })
    // The gallery gets only image messages and starts at the chosen id. Closing it clears the id.
    galleryId.value?.let { start ->
        val images = messages.filter { str(it.payload, "kind") == "image" }
        ChatImageGallery(model, images, start) { galleryId.value = null }
    }
    // Playback is remembered per lease, prepared from the file and set to the foreground. It is
    // released when the dialog leaves the composition.
    video.value?.let { lease ->
        val playback = remember(lease) { MediaPlayback(needsSurface = true).also { it.prepareFile(lease); it.foreground(true) } }
        DisposableEffect(playback) { onDispose { playback.release() } }
        // Closing the dialog closes the file lease before clearing it; the close button does the
        // same.
        Dialog(onDismissRequest = { video.value?.close(); video.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(Color.Black), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
                AndroidView(
                    factory = { viewContext ->
                        SurfaceView(viewContext).apply {
                            // The surface is attached to playback when created and detached when
                            // destroyed, so the player never draws to a dead surface.
                            holder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) = playback.display(holder)
                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                                override fun surfaceDestroyed(holder: SurfaceHolder) = playback.display(null)
                            })
                        }
                    },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).testTag("chat-video-player"),
                )
                TextButton(onClick = { video.value?.close(); video.value = null }, content = Labels.closeVideoLabel)
            }
        }
    }
    // Shown when media could not be read for lack of permission. It only informs and closes.
    if (permissionSettings.value) AlertDialog(
        onDismissRequest = { permissionSettings.value = false },
        confirmButton = { TextButton(onClick = { permissionSettings.value = false }, content = Labels.closeLabel) },
        title = Labels.mediaNoticeTitle,
        text = { Text("没有读取媒体的权限，请在系统设置中允许后重试。") },
    )
    // Auto-delete settings exist only in friend chats, where the controller is not null.
    if (autoDeleteOpen && autoDelete != null) ChatAutoDeleteDialog(autoDelete) { autoDeleteOpen = false }
    // The chat partner's card as the lookup read it, with the remark this account gave them.
    state.contactDetail?.takeIf { contactOpen && str(it, "uid") == uid }?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactOpen = false },
            confirmButton = { TextButton(onClick = { contactOpen = false }, content = Labels.closeLabel) },
            title = { Text(name(contact)) },
            text = {
                Column {
                    Text("@${str(contact, "username")}")
                    Text("UID ${str(contact, "uid")}")
                    // The remark is read from the peer object passed in, not from the looked-up
                    // contact.
                    if (str(peer, "remark").isNotBlank()) Text("备注：${str(peer, "remark")}")
                }
            },
        )
    }
    // A null translationFor opens the settings for the whole chat, as the title-bar button does. A
    // message opens them for that message.
    if (translationOpen) ChatTranslationSettings(translation, translationFor) { translationOpen = false }
    // The AI reply dialog receives the current draft text. Using a suggestion writes it into the
    // draft rather than sending it.
    aiSource?.let { source ->
        ChatAIReplyDialog(aiReply, source, draft.text, use = { model.chatDrafts.edit(draftAccount, draftConversation, it) }) { aiSource = null }
    }
    // A sticker is sent as text: its fallback string, with the descriptor attached.
    if (stickers) ChatStickerPicker(send = { sticker ->
        model.sendChatText(uid, groupId, sticker.fallback, sticker = sticker.descriptor())
    }) { stickers = false }
    // The edited image is sent as a new JPEG attachment. The media draft captured at send time is
    // cleared only if it is still the same one, and there is none when the photo came from the
    // camera.
    editing?.let { bytes ->
        ChatPhotoEditor(bytes, send = { edited ->
            val attachment = mediaDraft.attachment
            model.sendChatAttachment(uid, groupId, MediaAttachment(edited, "image/jpeg")) {
                if (attachment != null) model.mediaDrafts.clearIfSame(draftAccount, draftConversation, attachment)
            }
        }) { editing = null }
    }
}
