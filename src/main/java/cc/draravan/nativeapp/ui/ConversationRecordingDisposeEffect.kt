/*
 * Tears down a conversation screen's voice recording and media state when its Compose effect is
 * disposed. The recorder is first either finished into a draft or cancelled, and then closed.
 * After that the player, the pending media-open job and the video lease are released. The job and
 * lease MutableState holders are reset to null so later reads see nothing already ended.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// 会话退出时：结束或取消录音，释放播放器、媒体打开任务和视频租约。
internal class ConversationRecordingDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recorder: VoiceCapture,
    private val resumed: MutableState<Boolean>,
    private val holdRecording: MutableState<Boolean>,
    private val accessibleRecording: MutableState<Boolean>,
    private val model: AppModel,
    private val draftAccount: String,
    private val conversationGeneration: Long,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val uid: String,
    private val groupId: String,
    private val draftConversation: String,
    private val error: MutableState<String?>,
    private val cancelHold: MutableState<Boolean>,
    private val player: MutableState<MediaPlayback?>,
    private val mediaOpenJob: MutableState<Job?>,
    private val video: MutableState<ChatMediaFileLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before the observer is removed, so the flag reads false from the very start of
        // teardown.
        resumed.value = false
        owner.lifecycle.removeObserver(observer)
        // A finishable recording that is neither a hold gesture nor an accessibility recording is
        // finished with send = false, so it is kept rather than sent. Otherwise, unless the
        // recorder is already in the Finishing phase, the recording is cancelled and the hold,
        // accessible and cancel-hold flags are all reset.
        if (recorder.state.value.canFinish && !holdRecording.value && !accessibleRecording.value) {
            cc.draravan.nativeapp.ui.finishRecording(
                model = model,
                draftAccount = draftAccount,
                conversationGeneration = conversationGeneration,
                recorder = recorder,
                scope = scope,
                haptic = haptic,
                uid = uid,
                groupId = groupId,
                draftConversation = draftConversation,
                error = error,
                send = false,
            )
        } else if (recorder.state.value.phase != ChatVoicePhase.Finishing) {
            recorder.cancel()
            holdRecording.value = false
            accessibleRecording.value = false
            cancelHold.value = false
        }
        // Reached on every path, including when a finish was already under way in the Finishing
        // phase.
        recorder.closeAfterPendingFinish()
        player.value?.release()
        mediaOpenJob.value?.cancel()
        // Set to null after cancelling, as the video lease is below, so the state holds no ended
        // job.
        mediaOpenJob.value = null
        video.value?.close()
        video.value = null
    }
}
