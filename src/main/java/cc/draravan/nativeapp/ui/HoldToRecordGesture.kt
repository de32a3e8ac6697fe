/*
 * Runs one press-and-hold voice recording gesture inside a pointer input scope. On the first down
 * it resets the shared hold, accessible and cancel flags, then either starts the recorder or asks
 * for microphone permission, and follows that pointer until it lifts or vanishes. Dragging flips
 * the cancel flag according to the policy, and a lift without cancel hands off to finishRecording.
 * A finally block cancels any recording still in progress and clears the hold flags.
 */
package cc.draravan.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.AudioSessionService

import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.holdToRecordGesture(
    recorder: VoiceCapture,
    context: Context,
    model: AppModel,
    microphone: ManagedActivityResultLauncher<String, Boolean>,
    haptic: HapticFeedback,
    holdRecording: MutableState<Boolean>,
    accessibleRecording: MutableState<Boolean>,
    cancelHold: MutableState<Boolean>,
    error: MutableState<String?>,
    draftAccount: String,
    conversationGeneration: Long,
    scope: CoroutineScope,
    uid: String,
    groupId: String,
    draftConversation: String
) {
    // requireUnconsumed = false lets a press that another handler already consumed still begin the
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A recording that is already running, such as one started through the accessible actions, is
    // left alone, and the shared flags are not touched.
    if (recorder.state.value.active) return
    holdRecording.value = true
    accessibleRecording.value = false
    cancelHold.value = false
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        try {
            // check throws IllegalStateException while an audio session, call or meeting is
            // active. It and any failure from start land in the catch, whose message becomes the
            // error text. holdRecording stays true, so the loop still tracks the pointer.
            check(!AudioSessionService.hasActiveSession() && model.state.value.call == null && !model.state.value.meeting.connected && !model.state.value.meeting.reconnecting) { "请先结束通话或会议，再录制语音" }
            recorder.start()
        } catch (caught: Exception) {
            error.value = caught.message ?: "无法开始录音"
        }
    } else {
        // Without permission the flag is cleared before the request, so the later finish and the
        // finally cleanup are both skipped.
        holdRecording.value = false
        microphone.launch(Manifest.permission.RECORD_AUDIO)
    }
    var reachedEnd = false
    var lastCancelHapticMs = 0L
    try {
        // Follow the pressed pointer until it is lifted or disappears
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from the event, the loop exits with reachedEnd
            // false, so nothing is sent.
            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
            val drag = pointer.position - down.position
            // Drag is converted from pixels to dp, and the current cancel flag is passed as
            // wasCancelling alongside it.
            val shouldCancel = ChatInteractionPolicy.voiceCancel(
                horizontal = drag.x / density,
                vertical = drag.y / density,
                wasCancelling = cancelHold.value
            )
            if (shouldCancel != cancelHold.value) {
                cancelHold.value = shouldCancel
                // Throttle haptics while the cancel state flips
                val nowMs = SystemClock.elapsedRealtime()
                // Flips at 1000 ms and 1050 ms give one vibration, and a third flip at 1130 ms
                // vibrates again. Starting lastCancelHapticMs at 0 lets the first flip vibrate.
                if (nowMs - lastCancelHapticMs >= 120L) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    lastCancelHapticMs = nowMs
                }
            }
            pointer.consume()
            if (!pointer.pressed) {
                reachedEnd = true
                break
            }
        }
        if (holdRecording.value && recorder.state.value.canFinish && reachedEnd && !cancelHold.value) {
            finishRecording(
                model, draftAccount, conversationGeneration, recorder, scope, haptic,
                uid, groupId, draftConversation, error, holdGesture = true
            )
        }
    } finally {
        // This also runs when the coroutine is cancelled or finishRecording throws. A recorder
        // still in any of these four phases is cancelled, with a vibration only if the lift was
        // seen.
        if (holdRecording.value && recorder.state.value.phase in setOf(
                ChatVoicePhase.Preparing,
                ChatVoicePhase.Recording,
                ChatVoicePhase.Limiting,
                ChatVoicePhase.Limited
            )
        ) {
            recorder.cancel()
            if (reachedEnd) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        holdRecording.value = false
        cancelHold.value = false
    }
}
