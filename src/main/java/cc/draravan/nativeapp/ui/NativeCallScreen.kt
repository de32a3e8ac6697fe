/*
 * Shows the call held in `AppState.call` either as a full-screen dialog or, after the user
 * collapses it, as a top banner inside the normal layout. Direction, state, peer and id are read
 * from the call map with `str` and `map`, and the peer's avatar falls back to the matching
 * friend's profile. Answering always goes through a `RECORD_AUDIO` permission request, started by
 * the on-screen button or by a pending answer request from `IncomingCallNotifications`. The
 * permission callback answers only if the same call is still ringing. A later presentation request
 * from the notifications flow brings the collapsed view back to full screen.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.IncomingCallNotifications
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.domain.IncomingCallHint
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
fun NativeCallScreen(model: AppModel, state: AppState) {
    // With no call in state the composable emits nothing, so every value below can assume a call
    // map exists.
    val call = state.call ?: return
    val incoming = str(call, "direction") == "incoming"
    val ringing = str(call, "state") == "ringing"
    // Any direction other than "incoming" is treated as outgoing, so the peer is read from
    // "callee".
    val peer = map(call, if (incoming) "caller" else "callee")
    val displayName = str(peer, "displayName", "DRARAVAN 用户")
    // When the call carries no avatar, the friend whose uid matches the peer's uid supplies
    // `profile.avatarDataUrl`; with no match the result is an empty string.
    val peerAvatar = str(peer, "avatarDataUrl").ifBlank {
        state.friends.firstOrNull { str(it, "uid") == str(peer, "uid") }?.let { map(it, "profile") }?.let { str(it, "avatarDataUrl") }.orEmpty()
    }
    // The same "active-call" fallback is used in the permission callback, so a call map without an
    // id still compares equal there.
    val callId = str(call, "id", "active-call")
    // 默认全屏显示；用户点“收起”后切换为顶部悬浮横幅，状态按通话 id 保存。
    var minimized by rememberSaveable(callId) { mutableStateOf(false) }
    // Keyed on `callId`, so a new call restarts the counter at 0; unlike `minimized`, it is not
    // saved across recreation.
    var elapsedSeconds by remember(callId) { mutableLongStateOf(0L) }
    val connectedAt = str(call, "connectedAt")
    // Keyed on `connectedAt` as well as `callId`, so the timer starts once the connection time
    // first appears and restarts if it changes.
    LaunchedEffect(callId, connectedAt) {
        // A missing or unparseable connectedAt ends the effect, so the timer never runs and
        // elapsedSeconds stays 0.
        val startedAt = runCatching { Instant.parse(str(call, "connectedAt")).toEpochMilli() }.getOrNull() ?: return@LaunchedEffect
        // Each tick recomputes from the wall clock rather than adding one, so a late delay does
        // not make the counter drift. Example: connected 125400 ms ago gives 125400 / 1000 = 125.
        // A clock behind `connectedAt` is clamped to 0.
        while (true) { elapsedSeconds = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(0); delay(1000) }
    }
    // 通知再次请求展示通话页时恢复全屏：请求值比已处理的值大即视为新的展示请求。
    val callPresentationTick by IncomingCallNotifications.presentationRequests.collectAsState()
    // Seeded with the tick current when this call's screen first composes, so only later
    // increments count as new requests; saved per call id.
    var handledPresentationTick by rememberSaveable(callId) { mutableLongStateOf(callPresentationTick) }
    LaunchedEffect(callPresentationTick) {
        if (callPresentationTick > handledPresentationTick) {
            minimized = false
            handledPresentationTick = callPresentationTick
        }
    }
    // 麦克风授权结果只对仍在响铃的同一来电生效：允许则接听，拒绝则提示。
    var microphoneDenied by remember { mutableStateOf(false) }
    // Saveable so the id of the call the permission was asked for survives recreation while the
    // system dialog is showing.
    var pendingCallId by rememberSaveable { mutableStateOf<String?>(null) }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val requestedCallId = pendingCallId
        pendingCallId = null
        // Reads the model's live state rather than the captured `call`, because the call may have
        // ended or changed while the permission dialog was open.
        val current = model.state.value.call
        val stillRelevant = requestedCallId == current?.let { str(it, "id", "active-call") } &&
            current?.let { str(it, "direction") } == "incoming" &&
            current?.let { str(it, "state") } == "ringing"
        if (stillRelevant) {
            // When the call is no longer relevant, the result is dropped entirely: no answer and
            // no denial message.
            if (granted) model.answerCall() else microphoneDenied = true
        }
    }
    // 处理通知里的「接听」：仅当请求未过期、属于当前响铃来电且登录会话未变时，才申请麦克风权限。
    val answerRequest by IncomingCallNotifications.answerRequests.collectAsState()
    val context = LocalContext.current
    // Re-runs when the request, the call or its ringing/incoming status changes, so a request for
    // a call that has not started ringing yet is rechecked later.
    LaunchedEffect(answerRequest, callId, ringing, incoming) {
        val request = answerRequest ?: return@LaunchedEffect
        // 过期请求直接丢弃。
        if (request.expiresAt <= System.currentTimeMillis()) {
            IncomingCallNotifications.consumeAnswer()
            return@LaunchedEffect
        }
        // A mismatch returns without consuming, so the request stays available to a later run of
        // this effect.
        if (request.callId != callId || !ringing || !incoming) return@LaunchedEffect
        // Any failure reading the stored session becomes an empty string, which is then judged by
        // `IncomingCallHint.sameSession`.
        val currentSession = runCatching { PrivateStore(context).get("session").orEmpty() }.getOrDefault("")
        if (!IncomingCallHint.sameSession(request.session, currentSession)) return@LaunchedEffect
        // Consumed before the permission launch, so this effect re-running cannot request the
        // permission a second time for one request.
        IncomingCallNotifications.consumeAnswer()
        pendingCallId = callId
        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The collapsed path returns before the `Dialog` is built, so the banner sits in the ordinary
    // layout instead of covering the screen.
    if (minimized) {
        AdaptiveSinglePane { safeModifier ->
        Box(safeModifier.padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.TopCenter) {
            MinimizedCallBanner(displayName, peerAvatar) { minimized = false }
        }
        }
        return
    }

    // 屏幕密度变化时重建对话框。
    key(LocalDensity.current) {
    // The dismiss handler is empty and back/outside dismissal is off, so the screen can only be
    // left through the collapse, hang-up or answer controls.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AdaptiveSinglePane { safeModifier ->
            Column(
                safeModifier.testTag("call-safe-pane").verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { minimized = true }, modifier = Modifier.semantics { contentDescription = "收起通话" }) { MinimizedGlyph() }
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)) {
                        CallSessionNotice()
                    }
                    // Fills the right-hand slot, so `SpaceBetween` keeps the session notice
                    // between the collapse button and this gap.
                    Spacer(Modifier.size(48.dp))
                }
                Column(
                    Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Avatar(peerAvatar, 112)
                    Text(displayName, style = MaterialTheme.typography.headlineMedium)
                    // The order of the cases matters: ending outranks connected, and connected
                    // outranks any ringing state.
                    val status = when {
                        state.callEnding -> "正在结束通话…"
                        // For example, elapsedSeconds = 125 shows "2:05".
                        state.callConnected -> "${elapsedSeconds / 60}:${(elapsedSeconds % 60).toString().padStart(2, '0')} · 语音已连接"
                        incoming && ringing -> "邀请你语音通话"
                        // Reached only for outgoing calls, because incoming ringing was matched on
                        // the line above.
                        ringing -> "正在等待对方接听…"
                        else -> "正在建立加密连接…"
                    }
                    Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (microphoneDenied) Text("麦克风权限未开启，请授权后接听。", color = MaterialTheme.colorScheme.error)
                }
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (state.callConnected) {
                        // Each toggle sends the opposite of the current flag, and the label names
                        // the action the tap will perform.
                        ControlButton(if (state.callMuted) Icons.Outlined.MicOff else Icons.Outlined.Mic, if (state.callMuted) "取消通话静音" else "通话静音", onClick = { model.muteCall(!state.callMuted) })
                        ControlButton(Icons.Outlined.VolumeUp, "切换扬声器", onClick = { model.speakerCall(!state.callSpeaker) }, active = state.callSpeaker)
                    }
                    // Disabled while the call is ending, so repeated taps cannot call `endCall`
                    // again during teardown.
                    ControlButton(Icons.Outlined.CallEnd, if (incoming && ringing) "拒接" else "挂断", danger = true, enabled = !state.callEnding, onClick = model::endCall)
                    // `pendingCallId` is set before the launch so the permission callback can
                    // confirm the result belongs to this call.
                    if (incoming && ringing) ControlButton(Icons.Outlined.Call, "接听", active = true, enabled = !state.callEnding, onClick = {
                        pendingCallId = callId
                        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    })
                }
            }
        }
        }
    }
    }
}

/**
 * Renders the collapsed call as a single-line row; tapping anywhere on it calls `onRestore`, which
 * the call screen uses to clear `minimized`.
 */
@Composable
private fun MinimizedCallBanner(peerName: String, peerAvatar: String, onRestore: () -> Unit) {
    Row(
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .draravanGlass(26.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .clickable(onClick = onRestore)
            .semantics { contentDescription = "返回通话" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(peerAvatar, 38)
        // The weighted column takes the width left over, keeping the arrow icon at the row's end,
        // and the one-line limits stop long names from growing the banner.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(peerName, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Call, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary)
                Text("通话进行中 · 点击返回通话", maxLines = 1, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        Icon(Icons.Outlined.KeyboardArrowUp, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
