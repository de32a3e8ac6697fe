/*
 * Shows a row of buttons that open live AI help in voice, camera or screen mode. For voice and
 * camera, InteractiveAIPanel keeps every round value in remembered MutableState holders and passes
 * them to the top-level functions. A permission grant goes through awaitResumedThenBegin into
 * begin, which launches one job with a time limit, and stop tears the same holders down. Each
 * round is tagged with a request-owner string, so only the job that still owns the run clears the
 * shared holders when it ends. Screen mode keeps no round of its own: it shows
 * ScreenAssistance.state for the current account, starts capture through a system consent
 * activity, and polls the model while a session id exists.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.AudioSessionService
import cc.draravan.nativeapp.ScreenAssistance
import cc.draravan.nativeapp.ScreenAssistanceState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.InteractiveAIPolicy
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

// Polls for up to 20 * 50 ms until the lifecycle is resumed, then starts the session once.
private suspend fun awaitResumedThenBegin(
    occupied: Boolean,
    lifecycle: Lifecycle,
    model: AppModel,
    account: String,
    owner: String,
    scope: CoroutineScope,
    authorized: MutableState<Boolean>,
    active: MutableState<Boolean>,
    job: MutableState<Job?>,
    error: MutableState<String>,
    runOwner: MutableState<String?>,
    speech: InteractiveSpeech,
    camera: InteractiveCamera,
    mode: String,
    temporary: Boolean,
    phase: MutableState<String>,
    question: MutableState<String>,
    transcript: MutableState<String>,
    answer: MutableState<String>,
    speaker: MutableState<TextToSpeech?>,
    readyToSpeak: MutableState<Boolean>
) {
    // If the lifecycle does not reach RESUMED within about one second, the loop runs out and the
    // function returns without starting anything and without setting an error.
    repeat(20) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // begin checks RESUMED again and returns early, so a state change between this check
            // and the call cannot start a round.
            begin(
                occupied, lifecycle, model, account, owner, scope, authorized, active, job,
                error, runOwner, speech, camera, mode, temporary, phase, question, transcript,
                answer, speaker, readyToSpeak
            )
            return
        }
        delay(50)
    }
}

// Ends the current round and silences listening, camera and playback.
internal fun stop(
    speech: InteractiveSpeech,
    camera: InteractiveCamera,
    model: AppModel,
    active: MutableState<Boolean>,
    job: MutableState<Job?>,
    speaker: MutableState<TextToSpeech?>,
    runOwner: MutableState<String?>,
    phase: MutableState<String>,
) {
    active.value = false
    // Cancelling the job makes begin's finally block run later; runOwner is deliberately left set
    // here, so that block still sees its own owner and resets runOwner to null.
    job.value?.cancel()
    job.value = null
    speech.stop()
    camera.stop()
    speaker.value?.stop()
    // The model is told to stop the owned run here, and begin's finally block calls
    // stopInteractiveAI again with the same owner.
    runOwner.value?.let { model.stopInteractiveAI(it) }
    phase.value = "已停止"
}

// Reads the text aloud in chunks and waits until the last chunk is done, at most two minutes.
internal suspend fun speak(owner: String, speaker: MutableState<TextToSpeech?>, readyToSpeak: MutableState<Boolean>, text: String) {
    // The function returns at once when there is no engine, when the engine has not reported a
    // successful init, or when the text is blank, so callers cannot tell whether anything was
    // spoken.
    val engine = speaker.value ?: return
    if (!readyToSpeak.value || text.isBlank()) return
    val done = CompletableDeferred<Unit>()
    // Only the last chunk uses this exact id, and earlier chunks get base-index, so onDone for
    // them is ignored. The random UUID keeps utterances from an earlier call from completing this
    // wait.
    val base = "sample-live-$owner-${UUID.randomUUID()}"
    // Setting the listener replaces any earlier one on the shared engine, so only the most recent
    // speak call is signalled.
    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(id: String?) = Unit
        override fun onDone(id: String?) { if (id == base) done.complete(Unit) }
        // Any error completes the wait, whatever its id.
        @Suppress("DEPRECATION") override fun onError(id: String?) { done.complete(Unit) }
    })
    // Worked example: if the limit were 4000, a 9000-character text would become chunks of 4000,
    // 4000 and 1000. The first flushes the queue, the others are appended, and only the third
    // carries the base id.
    val parts = text.chunked(TextToSpeech.getMaxSpeechInputLength())
    parts.forEachIndexed { index, part ->
        if (engine.speak(part, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, if (index == parts.lastIndex) base else "$base-$index") == TextToSpeech.ERROR) {
            // A rejected chunk ends the wait at once, but the loop still queues the chunks after
            // it.
            done.complete(Unit)
        }
    }
    // A timeout gives null rather than throwing. The finally block stops the engine on completion,
    // on timeout and on cancellation, so cancelling the caller also halts playback.
    try { withTimeoutOrNull(120_000) { done.await() } } finally { engine.stop() }
}

/**
 * Starts one round only when every guard passes, then launches the job that runs
 * interactiveAIBeginLoop under a five-minute cap.
 */
private fun begin(
    occupied: Boolean,
    lifecycle: Lifecycle,
    model: AppModel,
    account: String,
    owner: String,
    scope: CoroutineScope,
    authorized: MutableState<Boolean>,
    active: MutableState<Boolean>,
    job: MutableState<Job?>,
    error: MutableState<String>,
    runOwner: MutableState<String?>,
    speech: InteractiveSpeech,
    camera: InteractiveCamera,
    mode: String,
    temporary: Boolean,
    phase: MutableState<String>,
    question: MutableState<String>,
    transcript: MutableState<String>,
    answer: MutableState<String>,
    speaker: MutableState<TextToSpeech?>,
    readyToSpeak: MutableState<Boolean>
) {
    // Consent must be checked, and no round may be active or have a live job, so a repeated
    // permission result cannot start a second round.
    if (!authorized.value || active.value || job.value?.isActive == true) return
    if (occupied || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    val current = model.state.value
    // The signed-in account id must still equal the id the panel was built with, and no audio
    // session may be active; either failure returns silently.
    if (current.account?.let { str(it, "id") } != account || AudioSessionService.hasActiveSession()) return
    error.value = ""
    // Consent is reported to the model only after all guards have passed.
    model.consentAI(true)
    active.value = true
    // Each round gets a fresh UUID after the panel owner, so two rounds in the same panel stay
    // distinguishable.
    val requestOwner = "$owner:${UUID.randomUUID()}"
    runOwner.value = requestOwner
    job.value = scope.launch {
        try {
            // 5 * 60_000L is 300000 ms, which is the five-minute limit shown in the voice
            // description text.
            withTimeout(5 * 60_000L) {
                interactiveAIBeginLoop(mode, camera, lifecycle, speech, model, requestOwner, temporary, active, phase, question, transcript, answer, owner, speaker, readyToSpeak)
            }
        } catch (e: TimeoutCancellationException) {
            phase.value = "本轮已结束，可再次开始"
        } catch (e: CancellationException) {
            // Other cancellations, such as from stop or the camera failure callback, are rethrown
            // so the coroutine ends as cancelled.
            throw e
        } catch (failure: Exception) {
            // Any other exception shows its message, or a fixed fallback text when the message is
            // null.
            error.value = failure.message ?: "实时协助中断，请重试"
        } finally {
            // The model is told to stop on every kind of ending, even when a newer round has
            // already taken over.
            model.stopInteractiveAI(requestOwner)
            // stop resets job to null, so a new round can start before this block runs. Local
            // state is therefore cleared only while this round still owns the run, which leaves a
            // newer round's flags alone.
            if (runOwner.value == requestOwner) {
                active.value = false
                speech.stop()
                camera.stop()
                speaker.value?.stop()
                runOwner.value = null
            }
        }
    }
}

@Composable
fun InteractiveAIEntry(model: AppModel, state: AppState, temporary: Boolean) {
    // With no account the id is empty, and the panel's effect then stops any round.
    val accountId = state.account?.let { str(it, "id") }.orEmpty()
    // Holds "" (no panel), "voice", "camera" or "screen", and resets to "" when the account id
    // changes.
    var interactive by remember(accountId) { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Voice and camera need aiConfig "available" and an idle AI.
        TextButton(
            { interactive = "voice" },
            enabled = state.aiConfig.optBoolean("available") && !state.aiBusy,
        ) { voiceLabel() }
        TextButton(
            { interactive = "camera" },
            enabled = state.aiConfig.optBoolean("available") && !state.aiBusy,
        ) { cameraLabel() }
        // Screen help is offered only outside temporary mode and ignores "available"; its panel
        // checks "screenAvailable" instead.
        TextButton({ interactive = "screen" }, enabled = !temporary && !state.aiBusy) { screenLabel() }
    }
    // Panels are reset whenever the signed-in account changes.
    key(accountId) {
        // Each panel's close callback resets interactive to "", which removes that panel from
        // composition.
        when (interactive) {
            "screen" -> AIScreenAssistancePanel(model, state) { interactive = "" }
            "camera", "voice" -> InteractiveAIPanel(model, state, interactive, temporary) { interactive = "" }
        }
    }
}

@Composable
private fun InteractiveAIPanel(model: AppModel, state: AppState, mode: String, temporary: Boolean, close: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val accountId = state.account?.let { str(it, "id") }.orEmpty()
    // A new owner on an account or mode change also recreates speech, camera and the TTS effect
    // below.
    val owner = remember(accountId, mode) { UUID.randomUUID().toString() }
    // Holders are kept as MutableState objects as well as delegates, because begin, stop and speak
    // write them directly.
    val consentState = remember { mutableStateOf(false) }
    var consent by consentState
    val runningState = remember { mutableStateOf(false) }
    val running by runningState
    val phaseState = remember { mutableStateOf("准备开始") }
    val phase by phaseState
    val transcriptState = remember { mutableStateOf("") }
    val transcript by transcriptState
    val answerState = remember { mutableStateOf("") }
    val answer by answerState
    val questionState = remember { mutableStateOf("") }
    var question by questionState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val runJob = remember { mutableStateOf<Job?>(null) }
    val activeOwner = remember { mutableStateOf<String?>(null) }
    val readyToSpeak = remember { mutableStateOf(false) }
    val speaker = remember { mutableStateOf<TextToSpeech?>(null) }
    val speech = remember(context, owner) { InteractiveSpeech(context.applicationContext) }
    val camera = remember(context, owner) {
        // On a camera failure, this callback shows the message, marks the round not running and
        // cancels the job. activeOwner stays set, so the job's finally block clears the rest.
        InteractiveCamera(context) {
            error = it
            runningState.value = false
            runJob.value?.cancel()
            activeOwner.value?.let { requestOwner -> model.stopInteractiveAI(requestOwner) }
        }
    }
    // Any call, or a meeting that is connected or reconnecting, blocks starting and ends a running
    // round.
    val busy = state.call != null || state.meeting.connected || state.meeting.reconnecting

    fun stop() = stop(speech, camera, model, runningState, runJob, speaker, activeOwner, phaseState)

    DisposableEffect(owner, lifecycle) {
        // readyToSpeak turns true only when init reports SUCCESS; until then, speak returns at
        // once.
        val engine = TextToSpeech(context.applicationContext) { readyToSpeak.value = it == TextToSpeech.SUCCESS }
        speaker.value = engine
        // Every ON_PAUSE ends the current round.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                stop()
            }
        }
        lifecycle.addObserver(observer)
        // The last expression is the effect's dispose result, built from the observer and engine
        // created here.
        InteractiveAIPanelDisposable(lifecycle, observer, engine, speech, camera, model, runningState, runJob, speaker, activeOwner, phaseState)
    }
    // This re-runs when busy or the account changes. Starting a call or meeting, or signing out,
    // stops the round.
    LaunchedEffect(busy, accountId) {
        if (busy || accountId.isBlank()) {
            stop()
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The start runs in a coroutine so it can wait for RESUMED, since begin refuses to
            // start otherwise.
            scope.launch {
                awaitResumedThenBegin(
                    busy, lifecycle, model, accountId, owner, scope, consentState, runningState, runJob,
                    errorState, activeOwner, speech, camera, mode, temporary, phaseState, questionState, transcriptState,
                    answerState, speaker, readyToSpeak
                )
            }
        } else {
            // On denial, only the error text changes, chosen by mode.
            error = if (mode == "camera") "需要相机权限才能分析画面" else "需要麦克风权限才能识别语音"
        }
    }
    // Dismissing the dialog stops the round before closing, just like the close button.
    Dialog({ stop(); close() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(if (mode == "camera") "相机协助" else "实时语音", style = MaterialTheme.typography.headlineSmall)
                    TextButton(onClick = { stop(); close() }) { closeLabel() }
                }
                Text(
                    if (mode == "camera") {
                        "开启后，每轮最多分享6幅相机画面，相邻分析至少间隔20秒。画面交给AI分析，可随时停止。"
                    } else {
                        "使用系统语音识别，将你说的话交给AI回答。回答结束后继续聆听；每轮最多5分钟，可随时停止。"
                    },
                )
                if (mode == "camera") {
                    // The camera's own view is embedded as is, at a fixed height of 260 dp.
                    AndroidView(factory = { camera.view }, modifier = Modifier.fillMaxWidth().height(260.dp))
                    // Input is cut to 1000 characters and locked while a round runs.
                    OutlinedTextField(question, { question = it.take(1000) }, enabled = !running, label = { cameraQuestionLabel() }, modifier = Modifier.fillMaxWidth())
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Consent is locked during a round, and begin reads it through consentState.
                    Checkbox(consent, { consent = it }, enabled = !running)
                    Text("我同意本次内容交由 AI 服务处理", Modifier.padding(top = 12.dp))
                }
                Text(phase, color = MaterialTheme.colorScheme.primary)
                if (busy) Text("请先结束通话或会议", color = MaterialTheme.colorScheme.error)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (running) {
                    Button({ stop() }, Modifier.fillMaxWidth()) { stopLabel() }
                } else {
                    // The button only requests the permission for the current mode; the round
                    // itself starts in the permission callback.
                    Button({ permission.launch(if (mode == "camera") Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO) }, Modifier.fillMaxWidth(), enabled = consent && !busy && state.aiConfig.optBoolean("available") && !state.aiBusy) {
                        startLabel()
                    }
                }
                if (transcript.isNotBlank()) Text(transcript, style = MaterialTheme.typography.bodyMedium)
                // The answer is rendered through AIResponseText, while the transcript stays plain
                // text.
                if (answer.isNotBlank()) AIResponseText(answer)
            }
        }
    }
}

@Composable
private fun AIScreenAssistancePanel(model: AppModel, state: AppState, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val assistance by ScreenAssistance.state.collectAsState()
    val accountId = state.account?.let { str(it, "id") }.orEmpty()
    // Shared assistance state is shown only when it belongs to this account; otherwise an empty
    // ScreenAssistanceState is used.
    val screen = if (assistance.accountId == accountId) assistance else ScreenAssistanceState()
    val questionState = remember(accountId) { mutableStateOf("") }
    var question by questionState
    var consent by remember(accountId) { mutableStateOf(false) }
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Holds the account id and session id between launching the system capture dialog and
    // receiving its result.
    val pendingStartState = remember(accountId) { mutableStateOf<Pair<String, String>?>(null) }
    var pendingStart by pendingStartState
    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val start = pendingStart
        pendingStart = null
        if (start == null) return@rememberLauncherForActivityResult
        val appState = model.state.value
        // If the account changed while the system dialog was open, the result is dropped without
        // stopping the session.
        if (start.first != appState.account?.let { str(it, "id") }) return@rememberLauncherForActivityResult
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // result.data is non-null by the check above. If start throws, the session is stopped
            // and the message is shown.
            runCatching { ScreenAssistance.start(context, result.resultCode, result.data!!, start.first, start.second) }
                .onFailure { throwable ->
                    ScreenAssistance.stop(context, sessionId = start.second)
                    error = throwable.message ?: "无法启动屏幕共享"
                }
        } else ScreenAssistance.stop(context, sessionId = start.second)
    }
    DisposableEffect(accountId) { PendingProjectionDisposer(context, pendingStartState) }
    // Polls the server for new analysis results while a session is open.
    LaunchedEffect(accountId, screen.sessionId) {
        // Runs every 4000 ms. Because the effect is keyed on sessionId, a new session restarts the
        // loop and a blank id ends it.
        while (isActive && screen.sessionId.isNotBlank()) {
            model.refreshScreenAssistance()
            delay(4000)
        }
    }
    fun request() {
        // preparing locks the question field and start button until the start step or the account
        // check resets it.
        preparing = true
        error = ""
        scope.launch {
            val appState = model.state.value
            if (appState.account?.let { str(it, "id") }.orEmpty() == accountId) {
                // The start action is invoked with this coroutine's scope. If the account no
                // longer matches, only preparing is reset.
                ScreenAssistanceStart(model, accountId, captureLauncher, context, questionState, pendingStartState, errorState, preparingState)(this)
            } else preparing = false
        }
    }
    // Stops the session by the id currently shown, which is blank when the shared state belongs to
    // another account.
    fun stop() { ScreenAssistance.stop(context, sessionId = screen.sessionId) }
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("屏幕协助", style = MaterialTheme.typography.headlineSmall); TextButton(close) { screenCloseLabel() } }
                Text("说明你要解决的问题，然后选择系统允许分享的画面。每轮最多5分钟、6幅画面，间隔至少20秒。只共享画面，不录音、不保存录屏，AI不能代替你操作手机。")
                Text("开始前请关闭密码、验证码、私聊和支付页面。共享期间会显示系统提示与停止按钮。", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(question, { question = it }, enabled = !screen.prepared && !preparing, label = { screenQuestionLabel() }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { Checkbox(consent, { consent = it }, enabled = !screen.prepared); Text("我同意把本次屏幕画面交给 AI 分析", Modifier.padding(top = 12.dp)) }
                // The start button appears only when no session is prepared or capturing. It needs
                // consent, no request in progress, a valid prompt, "screenAvailable" and no active
                // audio session.
                if (!screen.prepared && !screen.capturing) Button(onClick = { request() }, Modifier.fillMaxWidth(), enabled = consent && !preparing && InteractiveAIPolicy.promptValid(question) && state.aiConfig.optBoolean("screenAvailable") && !AudioSessionService.hasActiveSession()) { Text(if (preparing) "正在准备…" else "授权并选择共享画面") }
                else Button(onClick = { stop() }, Modifier.fillMaxWidth()) { screenStopLabel() }
                if (!state.aiConfig.optBoolean("screenAvailable")) Text("屏幕协助尚未开放，仍可使用聊天和拍照提问。")
                if (screen.message.isNotBlank()) Text(screen.message)
                // The local error takes precedence over the shared session error.
                if (error.isNotBlank() || screen.error.isNotBlank()) Text(error.ifBlank { screen.error }, color = MaterialTheme.colorScheme.error)
                if (screen.frames > 0) Text("已提交 ${screen.frames} 幅画面；分析结果也会保存在 AI 历史中。")
                // The refresh action is remembered per model, so it is rebuilt only when the model
                // changes.
                TextButton(remember(model) { RefreshScreenAssistanceAction(model) }) { screenRefreshLabel() }
                screen.answers.forEach { AIResponseText(it); HorizontalDivider() }
            }
        }
    }
}
