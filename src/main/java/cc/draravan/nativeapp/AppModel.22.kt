package cc.draravan.nativeapp

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.MeetingAdmission
import cc.draravan.nativeapp.domain.MeetingCredentials
import cc.draravan.nativeapp.domain.NativeMeeting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application, internal val api: DraravanApi) : AndroidViewModel(application) {
    private var sessionJob: Job? = null
    private var meetingPoll: Job? = null
    var meeting: NativeMeeting? = null
    var epoch = 0L
    private var meetingEntryGeneration = 0L
    var meetingAudioOwner: String? = null

    private suspend fun connectMeeting(
        credentials: MeetingCredentials,
        access: JSONObject,
        t: String,
        generation: Long,
        entry: Long,
    ) {
        val service = NativeMeeting(getApplication(), api, t)
        val owner = try {
            currentCoroutineContext().ensureActive()
            // Rejects a join that is now stale: the epoch changed or a newer entry request started
            // while this one was suspended.
            check(epoch == generation && meetingEntryGeneration == entry) { "登录状态或入会请求已变化，请重新加入会议" }
            check(!(access.str("role") == "host" && access.str("meetingScope") == "professional")) { "专业会议请使用电脑端主持" }
            // The returned owner identifies this audio session; later steps end only this owner's
            // session.
            AudioSessionService.begin(getApplication(), false) { refresh() }
        } catch (exception: Exception) {
            // Release the admission even when the caller has been cancelled.
            withContext(NonCancellable) { MeetingAdmission(api, credentials.roomId, access.str("participantSessionProof")).release() }
            throw exception
        }
        try {
            service.connect(credentials, access)
        } catch (exception: Exception) {
            AudioSessionService.end(getApplication(), owner)
            service.close()
            throw exception
        }
        try {
            currentCoroutineContext().ensureActive()
            // Checked again because connect suspends; the audio session may also have been
            // replaced by another owner meanwhile.
            check(epoch == generation && meetingEntryGeneration == entry && AudioSessionService.isCurrent(owner)) { "语音会话已取消" }
        } catch (exception: Exception) {
            AudioSessionService.end(getApplication(), owner)
            service.close()
            throw exception
        }
        // Published only after every check passes, so a failed join never becomes the current
        // meeting.
        meetingAudioOwner = owner
        meeting = service
        state.value = state.value.copy(
            meetingState = service.state.value,
            meetingNotice = "",
            meetingShare = null,
            meetingChatOpen = false,
            meetingSpeakers = emptySet(),
            meetingChatDraft = "",
        )
        // The poll runs as a child of sessionJob when t is set, so cancelling that job stops
        // polling; otherwise it runs under the view model's job.
        val poll = if (t.isBlank()) viewModelScope.coroutineContext[Job]!! else sessionJob ?: viewModelScope.coroutineContext[Job]!!
        // Refreshes the meeting every 2 s; stops after 6 failed refreshes in a row or 20 s without connected audio.
        meetingPoll = viewModelScope.launch(poll) {
            val media = launch { mediaUpdates(service, generation) }
            var unhealthyAt = 0L
            var failures = 0
            try {
                while (isActive && meeting === service && epoch == generation && !service.state.value.ended) {
                    try {
                        service.refresh()
                        currentCoroutineContext().ensureActive()
                        val now = SystemClock.elapsedRealtime()
                        if (service.state.value.connected || service.state.value.ended) unhealthyAt = 0L
                        else {
                            if (unhealthyAt == 0L) unhealthyAt = now
                            // For example, first seen disconnected at 10_000 ms, this fails at
                            // 30_000 ms or later.
                            check(now - unhealthyAt < 20_000) { "会议音频重连超时" }
                        }
                        if (epoch == generation) state.value = state.value.copy(meetingState = service.state.value)
                        failures = 0
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so it is never counted as a refresh failure.
                        throw exception
                    } catch (exception: Exception) {
                        failures += 1
                        // Failures reset on every success, so only six in a row end the poll.
                        if (failures >= 6) throw exception
                    }
                    delay(2_000)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                service.close()
                if (epoch == generation) state.value = state.value.copy(meetingState = service.state.value, error = exception.message ?: "会议状态同步失败")
            } finally {
                // Without this, a normal loop exit would wait on the media child forever.
                media.cancel()
                service.close()
                // Only the current meeting clears state, so a newer meeting's audio session is
                // left running.
                if (meeting === service) {
                    meeting = null
                    AudioSessionService.end(getApplication(), owner)
                    meetingAudioOwner = null
                }
            }
        }
    }
}
