/*
 * Provides three Compose surfaces for meetings: a guest join screen, a poll sheet for
 * participants, and a private notes sheet that sends notes to an AI model. Each one reads
 * `AppState` for what to show and calls `AppModel` for every action (join, leave, vote, refresh,
 * AI requests), so results come back only through a later `state`. The guest screen shows a join
 * form until the meeting is connected or reconnecting, then shows `MeetingScreen`. Leaving a live
 * meeting always goes through a confirmation dialog. The poll and notes sheets keep local drafts
 * (the selected option, the notes text) apart from the server's confirmed values.
 */
package cc.draravan.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.GuestMeetingService
import cc.draravan.nativeapp.domain.MeetingState
import kotlinx.coroutines.delay

@Composable
fun GuestMeetingEntryScreen(
    model: AppModel,
    state: AppState,
    initialLink: String,
    onClose: () -> Unit,
) {
    // Keyed by `initialLink`, so opening the screen with a different link resets the field, while
    // edits survive configuration changes.
    var link by rememberSaveable(initialLink) { mutableStateOf(initialLink) }
    var guestName by rememberSaveable { mutableStateOf("") }
    // The password uses plain `remember` rather than `rememberSaveable`, so it is not restored
    // after the activity is recreated.
    var password by remember { mutableStateOf("") }
    var showLeaveDialog by remember { mutableStateOf(false) }
    // Counting `reconnecting` as in-meeting keeps the meeting view and the leave confirmation
    // during a dropped connection, instead of falling back to the join form.
    val inMeeting = state.meeting.connected || state.meeting.reconnecting
    // Outside a meeting, `leaveMeeting` still runs before `onClose` (through `also`), so any
    // partial join attempt is torn down before the screen closes.
    fun requestClose() {
        if (inMeeting) showLeaveDialog = true
        else model.leaveMeeting().also { onClose() }
    }
    // Sends system back through the same path as the header button, so back cannot skip the leave
    // dialog.
    BackHandler { requestClose() }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "受邀参会",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = ::requestClose) {
                Text(if (inMeeting) "退出并返回" else "返回")
            }
        }
        if (inMeeting) {
            // Receives the link this screen was opened with, not whatever is in the edited field.
            MeetingScreen(model, state, initialLink)
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("无需注册，使用会议邀请加入", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(
                    link,
                    { link = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("会议邀请链接") },
                    maxLines = 3,
                )
                OutlinedTextField(
                    guestName,
                    {
                        // The limit counts code points, not UTF-16 units: 40 emoji (length 80) are
                        // accepted. An edit that would reach 41 code points is rejected whole,
                        // including a long paste.
                        if (it.codePointCount(0, it.length) <= 40) guestName = it
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text("参会名称") },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("会议密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Text(
                    "默认静音进入。参会名称会展示给会议成员；麦克风在你主动开启后使用。",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (state.error.isNotBlank()) {
                    Text(state.error, color = MaterialTheme.colorScheme.error)
                }
                // Clears the previous error first, so the error text below reflects only this
                // attempt.
                Button(
                    onClick = {
                        model.dismissError()
                        model.joinGuestMeeting(link, password, guestName)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.loading && link.isNotBlank() &&
                        GuestMeetingService.normalizeName(guestName) != null,
                ) { Text(if (state.loading) "正在加入…" else "加入加密会议") }
            }
        }
    }
    if (showLeaveDialog) {
        // Confirming leaves the meeting, hides the dialog and then closes the screen; dismissing
        // only hides the dialog.
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.leaveMeeting()
                        showLeaveDialog = false
                        onClose()
                    },
                ) { Text("退出会议") }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) { Text("取消") }
            },
            title = { Text("退出会议？") },
            text = { Text("退出后将离开当前会议。") },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeetingPollControls(model: AppModel, meeting: MeetingState) {
    // Hosts and non-professional meetings get no poll controls at all.
    if (!meeting.professional || meeting.isHost) return
    val participation = meeting.participation
    val poll = participation.poll
    // Keyed by room, so moving to another meeting collapses the sheet.
    var expanded by remember(meeting.roomId) { mutableStateOf(false) }
    // With no poll, or a poll still in draft, only a manual refresh is offered.
    if (poll != null && poll.status != "draft") {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("会议投票 · ${poll.question}", maxLines = 2)
        }
    } else {
        TextButton(onClick = { model.refreshMeetingParticipation() }) { Text("刷新投票") }
    }
    // Everything below is composed only while the sheet is open, so the selection and the ticker
    // start fresh each time it is reopened.
    if (!expanded || poll == null) return
    // A new poll id or a changed option list resets the draft choice to the confirmed vote.
    var selected by remember(poll.id, poll.options) { mutableStateOf(poll.myVote) }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once per second to drive the countdown.
    LaunchedEffect(poll.id) {
        // The loop ends only when the effect is cancelled, which happens when the poll id changes
        // or the sheet leaves composition.
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // When the confirmed vote changes to a non-blank value, it overrides the local draft; a blank
    // vote leaves the user's pick alone.
    LaunchedEffect(poll.myVote) {
        if (poll.myVote.isNotBlank()) selected = poll.myVote
    }
    val remaining = poll.remainingSeconds(nowMs)
    // Voting needs an open poll with time left, a live connection, interaction not paused and no
    // request awaiting the host.
    val canVote = poll.status == "open" && remaining > 0 && meeting.connected &&
        !participation.paused && participation.pending == null
    ModalBottomSheet(onDismissRequest = { expanded = false }) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("会议投票", style = MaterialTheme.typography.titleLarge)
            Text(poll.question, style = MaterialTheme.typography.titleMedium)
            // Formats minutes and zero-padded seconds: 125 remaining seconds shows as 2:05.
            Text(if (poll.status != "open" || remaining <= 0) "投票已结束" else "剩余 ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}")
            poll.options.forEach { option ->
                OutlinedButton(
                    onClick = { selected = option.id },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canVote,
                ) {
                    val prefix = if (selected == option.id) "● " else "○ "
                    // Tallies stay hidden while the user has not voted and the poll is still
                    // running. Once they have voted or the poll has ended, counts appear, and a
                    // missing count shows as 0.
                    val votes = if (poll.myVote.isBlank() && poll.status == "open" && remaining > 0) "" else " · ${poll.counts[option.id] ?: 0} 票"
                    Text(prefix + option.label + votes)
                }
            }
            if (participation.paused) Text("主持人已暂停互动")
            if (!meeting.connected) Text("连接恢复后可继续投票")
            if (participation.error.isNotBlank()) {
                Text(participation.error, color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = { model.voteMeeting(selected) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canVote && selected.isNotBlank() && selected != poll.myVote,
            ) {
                Text(
                    when {
                        participation.pending != null -> "等待主持人确认"
                        poll.myVote.isNotBlank() && selected == poll.myVote -> "已确认投票"
                        else -> "确认投票"
                    },
                )
            }
            TextButton(onClick = { model.refreshMeetingParticipation() }) { Text("刷新") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeetingNotesSheet(model: AppModel, state: AppState, onClose: () -> Unit) {
    // Notes and purpose survive recreation, but consent and the submission markers do not, so
    // consent must be given again.
    var notes by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("整理我的笔记") }
    var consent by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var submittedPrompt by remember { mutableStateOf("") }
    // Runs once when the sheet first composes, which loads the AI configuration that `canSubmit`
    // reads.
    LaunchedEffect(Unit) { model.loadAI() }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "私人会议笔记助手",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                TextButton(onClick = onClose) { Text("关闭") }
            }
            Text("只处理你主动填写的笔记，不录音、不读取会内消息。结果由你查看，不会自动发送给其他成员。")
            listOf("整理我的笔记", "准备讨论议程", "生成后续待办", "起草会后跟进").forEach { item ->
                FilterChip(selected = purpose == item, onClick = { purpose = item }, label = { Text(item) })
            }
            OutlinedTextField(
                notes,
                {
                    // Caps the notes at 8,000 UTF-16 characters; an edit that goes over the cap is
                    // dropped whole.
                    if (it.length <= 8_000) notes = it
                },
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp),
                enabled = !state.aiBusy,
                label = { Text("我的笔记") },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(consent, { consent = it })
                Text("我同意将这次笔记通过 DRARAVAN 交给 OpenAI 整理", style = MaterialTheme.typography.bodySmall)
            }
            if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
            // Submission also depends on server config: a non-blank `consentVersion` and
            // `available` true in `aiConfig`. No request may be busy or pending.
            val canSubmit = consent && notes.isNotBlank() &&
                str(state.aiConfig, "consentVersion").isNotBlank() &&
                state.aiConfig.optBoolean("available") &&
                !state.aiBusy && !state.aiHasPendingRequest
            Button(
                onClick = {
                    val prompt = "请帮我$purpose。仅使用我提供的笔记，不推测缺失的会议内容，不自动发送。\n\n我的笔记：\n${notes.trim()}"
                    if (!submitted || prompt != submittedPrompt) model.newAIConversation()
                    model.consentAI(true)
                    model.askAI("plan", prompt)
                    submitted = true
                    submittedPrompt = prompt
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
            ) { Text(if (state.aiBusy) "正在整理…" else "交给 AI 整理") }
            // Cancel is offered only for a request that is queued but not yet being processed.
            if (submitted && state.aiHasPendingRequest && !state.aiBusy) {
                TextButton(onClick = model::cancelAI) { Text("取消请求") }
            }
            if (submitted) {
                // Only assistant replies are shown, and only after a submission from this sheet
                // instance, so earlier conversation content stays hidden until then.
                state.aiMessages.filter { str(it, "role") == "assistant" }.forEach { message ->
                    SelectionContainer { Text(str(message, "text")) }
                }
            }
            Text(
                "会议中仅处理文字，不占用会议麦克风或播放 AI 声音。",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
