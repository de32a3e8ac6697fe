package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.MediaDraftCoordinator
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AppModel @JvmOverloads constructor(
    app: Application,
    preview: Boolean = false,
) : AndroidViewModel(app) {
    private var callEngine: NativeCall? = null
    private var interactiveAIOwner: String? = null

    private var meeting: NativeMeeting? = null
    private var meetingAudioOwner: String? = null
    private var meetingEntryGeneration: Long = 0L
    private var meetingEntryJob: Job? = null
    private var meetingPoll: Job? = null
    private val profileCoverDraft = MutableStateFlow<String?>(null)
    private val mediaDrafts = MediaDraftCoordinator()
    private val videoFileLeases = ChatMediaFileLeases()

    fun setMeetingChatVisible(visible: Boolean) {
        meeting?.setChatVisible(visible)
    }

    fun sendMeetingChat(text: String, finished: (Boolean) -> Unit) {
        meetingOperation {
            val meeting = meeting
            if (meeting == null) {
                finished(false)
                return@meetingOperation
            }
            // Success only counts if the same meeting is still active and connected.
            val sent = try {
                meeting.sendChat(text) && this.meeting === meeting && meeting.state.value.connected
            } catch (error: Throwable) {
                finished(false)
                throw error
            }
            finished(sent)
        }
    }

    fun meetingAudioRoute(route: String) {
        meetingOperation { meeting?.selectAudioRoute(route) }
    }

    fun openActiveAudio(id: String?) {
        // Navigation is requested only while this meeting owns the current audio session.
        if (id != meetingAudioOwner || !AudioSessionService.isCurrent(id) || meeting == null) return
        // Bumping a counter makes each request a new state value, even when the rest of the state
        // is unchanged.
        state.value = state.value.copy(
            meetingNavigationRequest = state.value.meetingNavigationRequest + 1,
        )
    }

    fun requestMeetingFloor() {
        meetingOperation { meeting?.toggleRaisedHand() }
    }

    fun leaveMeetingFloor() {
        meetingOperation { meeting?.leaveFloor() }
    }

    fun endMeeting() {
        sessionAction { _, _, _ ->
            val meeting = meeting ?: return@sessionAction
            meeting.end()
            // end() may have let the meeting be replaced or cleared, and then this stale instance
            // must not overwrite the state.
            if (this.meeting !== meeting) return@sessionAction
            state.value = state.value.copy(
                meetingState = meeting.state.value,
                meetingRoom = "",
                meetingError = null,
            )
            this.meeting = null
            stopMeetingAudio()
        }
    }

    fun leaveMeeting() {
        // Invalidates any meeting entry that is still in progress.
        meetingEntryGeneration += 1
        // The pending entry is cancelled before the meeting is closed, so it cannot reattach a
        // meeting afterwards.
        meetingEntryJob?.cancel()
        meetingEntryJob = null
        meeting?.close()
        meeting = null
        stopMeetingAudio()
        state.value = state.value.copy(
            meetingState = cc.draravan.nativeapp.domain.MeetingState(),
            meetingRoom = "",
            meetingError = null,
            meetingJoining = false,
            meetingInvitees = emptySet(),
            meetingInviteQuery = "",
        )
    }

    private fun stopMeetingAudio() {
        meetingPoll?.cancel()
        meetingPoll = null
        // The session has to be ended while the owner is still known, so the owner is cleared only
        // afterwards.
        AudioSessionService.end(getApplication<Application>(), meetingAudioOwner)
        meetingAudioOwner = null
    }

    override fun onCleared() {
        mediaDrafts.clear()
        videoFileLeases.closeAll()
        profileCoverDraft.value = null
        ScreenAssistance.stop(getApplication<Application>(), true)
        interactiveAIOwner = null
        meeting?.close()
        stopMeetingAudio()
        callEngine?.close()
        super.onCleared()
    }

}
