/*
 * Runs the AI assistant screen through AppModel: everything shown comes from AppState, and every
 * user action goes back as a model call. Remembered local state holds the composer and the
 * dialogs. The prompt and the action are MutableState objects because the message rows also get
 * them; the attached image, the temporary flag, the open panel and the held draft are delegated
 * vars. A request is built as an AIWebSearchDraft and sent through send(), except that a web
 * search first opens its confirmation panel. A text-to-speech engine and a speech recognizer live
 * as long as the context and are stopped on dispose.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.graphics.Bitmap
import android.speech.tts.TextToSpeech
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AICapabilities
import cc.draravan.nativeapp.domain.AIWebCitations
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

private val labels = DraravanAppLabels

/**
 * The AI tab: config and usage, saved and temporary conversations, the composer (text, image, text
 * file, camera, voice; chat, web search with its consent, image and video), the answers with their
 * actions, job history with resume, recovering or cancelling a request, live assistance and the
 * personal assistant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AIWorkspaceScreen(model: AppModel, state: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accountId = state.account?.let { str(it, "id") }.orEmpty()
    val config = state.aiConfig
    val capabilities = AICapabilities(config)
    // prompt and action stay as MutableState objects, not delegated vars, because AIScreenItem
    // receives them and can read or change them from a message row.
    val prompt = remember { mutableStateOf("") }
    val action = remember { mutableStateOf("chat") }
    // Keyed on accountId, so switching accounts drops the attached image and resets the temporary
    // flag. An empty id, meaning no account, is a key of its own.
    var image by remember(accountId) { mutableStateOf("") }
    var temporary by remember(accountId) { mutableStateOf(false) }
    // An empty string means no panel. The when block below knows "search", "usage", "personal" and
    // "history"; any other value shows nothing.
    var panel by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<String?>(null) }
    // The request held while the consent or web-search dialog is shown, sent again once agreed.
    var draft by remember { mutableStateOf<AIWebSearchDraft?>(null) }
    val imageError = remember { mutableStateOf("") }
    // Runs again whenever the account id changes and loads nothing while it is blank.
    LaunchedEffect(accountId) { if (accountId.isNotBlank()) model.loadAI() }
    // Leaving the tab drops a temporary conversation.
    DisposableEffect(model) { DiscardAIConversationOnDispose(model) }
    // The engine sits in state because readAloud is remembered once. Reading speaker.value at call
    // time lets it see the engine this effect creates, or null after dispose.
    val speaker = remember { mutableStateOf<TextToSpeech?>(null) }
    // The engine is built on the application context with an empty init callback and is shut down
    // when the context changes or the screen leaves.
    DisposableEffect(context) {
        val engine = TextToSpeech(context.applicationContext) {}
        speaker.value = engine
        onDispose { engine.shutdown(); speaker.value = null }
    }
    val readAloud: (String) -> Unit = remember {
        { text: String ->
            val engine = speaker.value
            if (engine != null) {
                // A tap while speaking only stops speech, so the same action toggles. Otherwise
                // the text is cut to the engine's input limit and QUEUE_FLUSH replaces anything
                // already queued.
                if (engine.isSpeaking) engine.stop()
                else engine.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null, "ai-read-aloud")
            }
        }
    }

    // Only the prompt and tier come from the draft; the action, image and temporary flag are read
    // from the screen when the call is made. On success the prompt, image and draft are cleared;
    // on failure they stay for a retry. The consent dialog sends the draft's version only when the
    // action is search, and null otherwise.
    fun send(value: AIWebSearchDraft, consentVersion: String? = null) {
        model.askAI(
            action.value, value.prompt, image, value.tier, consentVersion, temporary = temporary,
            finished = { result -> if (result.isSuccess) { prompt.value = ""; image = ""; draft = null } },
        )
    }

    // The image is read inside a coroutine. On success it replaces any earlier attachment; a
    // failure only sets the error text.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { runCatching { readImage(context, uri) }.onSuccess { image = it }.onFailure { imageError.value = "无法读取图片" } }
    }
    // The file is decoded whole as UTF-8, and only its first 8000 characters are appended after a
    // blank line. trim removes the leading break when the prompt was empty: "" + "\n\n" + "abc"
    // becomes "abc".
    val pickText = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }.orEmpty()
        }.onSuccess { prompt.value = (prompt.value + "\n\n" + it.take(8_000)).trim() }.onFailure { imageError.value = "无法读取文字资料" }
    }
    // The preview bitmap is compressed to JPEG at quality 85 and sent as a base64 data URL.
    // NO_WRAP keeps the string on one line, and the result replaces any attached image.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            image = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }
    // The camera opens only after the permission is granted; a denial shows the error line
    // instead.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto.launch(null) else imageError.value = "需要相机权限才能拍照提问"
    }
    // Remembered per context and stopped on dispose, so a listen still running does not outlive
    // the screen.
    val speech = remember(context) { InteractiveSpeech(context.applicationContext) }
    DisposableEffect(speech) { onDispose { speech.stop() } }
    // Recognized text is appended after a space. A failed listen leaves the prompt unchanged and
    // shows nothing.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { runCatching { speech.listen() }.onSuccess { prompt.value = (prompt.value + " " + it).trim() } }
        else imageError.value = "需要麦克风权限才能语音输入"
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("AI 助手", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ panel = "history" }, content = labels.aiHistoryIcon)
            // Disabled while a request is running, like every other input on this screen.
            IconButton(model::newAIConversation, enabled = !state.aiBusy, content = labels.newAIConversationIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ panel = "usage" }) { Text(capabilities.modelLabel(action.value, false)) }
            if (capabilities.personal) TextButton({ panel = "personal" }, content = labels.personalAssistantLabel)
        }
        // A config with no keys counts as not loaded yet and shows no warning. Only a loaded
        // config whose available flag is false shows its message.
        if (!config.optBoolean("available") && config.length() > 0) Text(str(config, "message", "AI 服务暂不可用"), color = MaterialTheme.colorScheme.error)
        // Switching off discards the temporary conversation, and switching on starts a new
        // conversation. The model call comes first, and the local flag changes after it.
        if (capabilities.personal) SettingSwitch("临时对话", "不保存本次对话，也不用于个人助手记忆", temporary, !state.aiBusy) {
            if (!it) model.discardTemporaryAIConversation() else model.newAIConversation()
            temporary = it
        }
        InteractiveAIEntry(model, state, temporary)
        // The row renderer is built once per composition and then called for each index, including
        // the empty-list placeholder case.
        val row = AIScreenItem(state.aiMessages, state, prompt, action, readAloud, model, context, imageError)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.aiMessages.isEmpty()) item { Text(if (temporary) "临时对话：内容不会保存" else "有什么想问的？", color = MutedText) }
            items(state.aiMessages.size) { index -> row(this, index) }
        }
        val job = state.aiJob
        if (state.aiBusy) {
            Text(if (job != null) "正在回答… ${str(job, "status")}" else "正在提交…", color = MutedText)
            TextButton(remember(model) { CancelAIAction(model) }, content = labels.cancelTaskLabel)
        }
        // Shown only for a completed video job. The first https URL in the job text that safeURL
        // accepts is played. Because \S+ runs to the next whitespace, trailing punctuation is
        // passed on for safeURL to judge.
        if (job != null && str(job, "action") == "video" && str(job, "status") == "completed") {
            val video = Regex("https://\\S+").findAll(str(job, "text")).mapNotNull { AIWebCitations.safeURL(it.value) }.firstOrNull()
            TextButton({ video?.let { open(context, it) } }, enabled = video != null, content = labels.playGeneratedVideoLabel)
        }
        // Offered only when a request is pending and nothing is running, so it cannot overlap a
        // live request.
        if (state.aiHasPendingRequest && !state.aiBusy) TextButton(remember(model) { RecoverPendingAIAction(model) }, content = labels.recoverPendingRequestLabel)
        if (state.notice.isNotBlank()) Text(state.notice, color = MutedText)
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
        if (imageError.value.isNotBlank()) Text(imageError.value, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The chosen chip decides which action send() passes to the model.
            listOf("chat" to "对话", "search" to "联网", "image" to "图片", "video" to "视频").forEach { (value, label) ->
                FilterChip(action.value == value, { action.value = value }, { Text(label) }, enabled = !state.aiBusy)
            }
        }
        if (image.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已附加图片", Modifier.weight(1f), color = MutedText)
            TextButton({ image = "" }, content = labels.removeAIImageLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ pickImage.launch("image/*") }, enabled = !state.aiBusy, content = labels.aiPickImageIcon)
            IconButton({ pickText.launch("text/*") }, enabled = !state.aiBusy, content = labels.aiImportTextIcon)
            IconButton({ cameraPermission.launch(Manifest.permission.CAMERA) }, enabled = !state.aiBusy, content = labels.aiCameraIcon)
            IconButton({ microphonePermission.launch(Manifest.permission.RECORD_AUDIO) }, enabled = !state.aiBusy, content = labels.aiVoiceInputIcon)
        }
        Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.weight(1f).heightIn(max = 160.dp), placeholder = { Text("输入问题") })
            Button({
                // The draft uses the trimmed prompt, the "basic" tier, the consent version from
                // the webSearch config and the account id. It is stored before sending so the
                // consent dialog can send it again.
                val next = AIWebSearchDraft(prompt.value.trim(), "basic", str(config.optJSONObject("webSearch"), "consentVersion"), accountId)
                draft = next
                // A search waits for the confirmation panel; every other action is sent at once.
                if (action.value == "search") panel = "search" else send(next)
            }, Modifier.padding(start = 8.dp), enabled = prompt.value.isNotBlank() && !state.aiBusy) { Text("发送") }
        }
        // Shown only in chat mode, when web search is available and the prompt is not blank.
        // Tapping it only switches the action and sends nothing.
        if (action.value == "chat" && config.optJSONObject("webSearch")?.optBoolean("available") == true && prompt.value.isNotBlank()) {
            TextButton({ action.value = "search" }, content = labels.webSearchSuggestionLabel)
        }
    }

    // The consent the server asks for before any request.
    if (state.needsAIConsent) AlertDialog(
        onDismissRequest = { model.consentAI(false) },
        confirmButton = { TextButton({ model.consentAI(true); draft?.let { send(it, it.version.takeIf { action.value == "search" }) } }, content = labels.aiConsentAgreeLabel) },
        dismissButton = { TextButton({ model.consentAI(false) }, content = labels.aiConsentCancelLabel) },
        title = labels.aiConsentTitle,
        text = labels.aiConsentText,
    )
    // Only one panel dialog shows at a time, because panel holds a single value.
    when (panel) {
        // Each web search is confirmed on its own, against the version the config names.
        "search" -> AlertDialog(
            onDismissRequest = { panel = "" },
            confirmButton = { TextButton({ panel = ""; draft?.let { send(it, it.version) } }, content = labels.agreeAndSearchLabel) },
            dismissButton = { TextButton({ panel = "" }, content = labels.webSearchCancelLabel) },
            title = labels.webSearchConfirmTitle,
            text = { Text("只发送这次简短的问题用于联网检索，不发送图片或之前的对话。") },
        )
        "usage" -> AlertDialog(
            onDismissRequest = { panel = "" },
            confirmButton = { TextButton({ panel = "" }, content = labels.aiUsageDoneLabel) },
            title = labels.aiUsageTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each line asks capabilities for the remaining count of one quota key.
                    Text("文字：${capabilities.remaining("text")}")
                    Text("图片：${capabilities.remaining("images")}")
                    Text("视频：${capabilities.remaining("videos")}")
                    Text("高级体验：" + if (config.optBoolean("advancedAllowed")) "可用" else "不可用")
                }
            },
        )
        "personal" -> AIPersonalAssistantView(model, config.optJSONObject("personalAssistant") ?: config) { panel = "" }
        "history" -> ModalBottomSheet(onDismissRequest = { panel = "" }) {
            // Conversations and job entries are drawn with forEach inside a scrolling Column, so
            // every entry is composed at once.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { labels.aiHistoryTitle() }
                    TextButton({ panel = "" }, content = labels.aiHistoryCloseLabel)
                }
                state.aiConversations.forEach { conversation ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Choosing a conversation also closes the sheet.
                        TextButton({ model.selectAIConversation(str(conversation, "id")); panel = "" }, Modifier.weight(1f), enabled = !state.aiBusy) {
                            Text(str(conversation, "title"), maxLines = 1)
                        }
                        // This only records the id. Deletion waits for the confirmation dialog
                        // below.
                        TextButton({ deleting = str(conversation, "id") }, enabled = !state.aiBusy, content = labels.aiConversationDeleteLabel)
                    }
                }
                Text("AI 任务记录", style = MaterialTheme.typography.titleMedium)
                state.aiHistory.forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(str(entry, "prompt").ifBlank { str(entry, "action") }, maxLines = 2)
                            Text(str(entry, "status"), style = MaterialTheme.typography.bodySmall, color = MutedText)
                        }
                        // Only queued, running or completed entries can be resumed; any other
                        // status is listed without a button.
                        if (str(entry, "status") in setOf("queued", "running", "completed")) {
                            TextButton({ model.resumeAI(str(entry, "id")); panel = "" }, enabled = !state.aiBusy) { Text("查看") }
                        }
                    }
                }
            }
        }
    }
    // Shown whenever an id is held, apart from the panel switch, so the history sheet stays open
    // behind it.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton({ model.deleteAIConversation(id); deleting = null }, content = labels.confirmAIConversationDeleteLabel) },
            dismissButton = { TextButton({ deleting = null }, content = labels.aiConversationDeleteCancelLabel) },
            title = labels.aiConversationDeleteTitle,
            text = labels.aiConversationDeleteText,
        )
    }
}
