package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.awaitUpdate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AppModel(application: Application) : AndroidViewModel(application) {

    private var meeting: NativeMeeting? = null

    private fun meetingOperation(block: suspend () -> Unit) {
        if (state.value.account == null) {
            launchAction(block)
        } else {
            sessionAction(false) { _, _, _ -> block() }
        }
    }

    fun refreshMeetingParticipation() {
        meetingOperation {
            meeting?.refreshParticipation()
        }
    }

    fun voteMeeting(optionId: String) {
        meetingOperation {
            meeting?.vote(optionId)
        }
    }

    fun microphone(enabled: Boolean) {
        meetingOperation {
            meeting?.microphone(enabled)
        }
    }

    fun shareMeeting() {
        sessionAction { _, _, _ ->
            val currentMeeting = meeting
            if (currentMeeting != null) {
                awaitUpdate(state, { currentMeeting.share() }) { current, wrapper ->
                    if (meeting == currentMeeting) {
                        current.copy(
                            invite = wrapper.url,
                            meetingInvitation = wrapper,
                            meetingInviteRecipients = if (current.invite == wrapper.url) current.meetingInviteRecipients else setOf(),
                            meetingInviteError = "",
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }

    fun inviteMeetingFriends(selected: Set<String>) {
        sessionAction(false) { _, _, repo ->
            val currentMeeting = meeting ?: return@sessionAction
            val wrapper = state.value.meetingInvitation ?: return@sessionAction
            check(wrapper.reusable()) { "会议邀请已过期，请重新生成" }
            // Prevents a second concurrent send from overlapping this one.
            if (state.value.meetingInviteBusy) return@sessionAction
            val friendIds = state.value.friends.map { it.str("uid") }.toSet()
            // Only current friends not already invited, e.g. selected {a,b,c}, friends {a,b},
            // recipients {a} gives {b}.
            val targets = (selected intersect friendIds) - state.value.meetingInviteRecipients
            if (targets.isEmpty()) return@sessionAction
            state.value = state.value.copy(meetingInviteBusy = true, meetingInviteError = "")
            var failed = 0
            try {
                for (type in targets) {
                    currentCoroutineContext().ensureActive()
                    // Stops early if the meeting or invitation was replaced or has expired;
                    // targets not yet reached are not counted as failed.
                    if (meeting != currentMeeting || state.value.meetingInvitation != wrapper || !wrapper.reusable()) break
                    // A friend removed while the loop runs counts as a failure.
                    if (state.value.friends.none { it.str("uid") == type }) {
                        failed = failed + 1
                        continue
                    }
                    var delivered = false
                    try {
                        repo.sendText(
                            to = type,
                            summary = "邀请你加入 DRARAVAN 会议\n${wrapper.url}",
                            messages = {
                                delivered = true
                                if (meeting == currentMeeting && state.value.meetingInvitation == wrapper) {
                                    state.value = state.value.copy(
                                        meetingInviteRecipients = state.value.meetingInviteRecipients + type
                                    )
                                    setMessages(repo.visible())
                                }
                            },
                        )
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a cancelled coroutine is never counted as a
                        // failed invite.
                        throw error
                    } catch (_: Exception) {
                        // If the messages callback already ran before the exception, the invite
                        // counts as queued, not failed.
                        if (!delivered) failed = failed + 1
                    }
                    if (meeting == currentMeeting) setMessages(repo.visible())
                }
                if (meeting == currentMeeting && state.value.meetingInvitation == wrapper) {
                    val message = when {
                        // Expiry is checked first, so it is reported even when there were also
                        // failures.
                        !wrapper.reusable() -> "会议邀请已过期，请重新生成。"
                        failed == 0 -> "邀请已加入发送队列，可在聊天中查看送达状态。"
                        else -> "部分邀请未加入发送队列，可重试未发送的好友。"
                    }
                    state.value = state.value.copy(meetingInviteError = message)
                }
            } finally {
                if (meeting == currentMeeting) {
                    state.value = state.value.copy(meetingInviteBusy = false)
                }
            }
        }
    }

}
