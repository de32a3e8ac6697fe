package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.AndroidCommercialCatalog
import cc.draravan.nativeapp.domain.GuestMeetingService
import cc.draravan.nativeapp.domain.MeetingCredentials
import cc.draravan.nativeapp.domain.NativeMeeting
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.coroutineContext

// This file is an excerpt of AppModel: it holds the meeting entry points that join a guest
// meeting or start a hosted meeting, and the state they keep. The members below are declared
// in the other parts and are used here:
// public val state: MutableStateFlow<AppState>
// internal val vault: SecretStore
// internal fun launchAction(block: suspend () -> Unit)
// internal fun sessionAction(z: Boolean = false, function: suspend (String, JSONObject, ChatRepository) -> Unit)
// private suspend fun connectMeeting(credentials: MeetingCredentials, access: JSONObject, t: String, generation: Long, entry: Long)
class AppModel(application: Application) : AndroidViewModel(application) {
    internal var epoch = 0L
    internal var meeting: NativeMeeting? = null
    private var meetingEntryGeneration = 0L
    private var meetingEntryJob: Job? = null
    internal val api: DraravanApi
    // 串行化会议进入，同一时间只允许一个入会流程。
    private val meetingLock = Mutex()

    fun joinGuestMeeting(link: String, password: String, name: String) = launchAction {
        // 已登录用户必须使用账号会议入口。
        check(state.value.account == null) { "已登录，请使用账号加入会议" }
        // 与账号会议入口共用同一把进入锁。
        if (!meetingLock.tryLock()) return@launchAction
        try {
            check(meeting == null && state.value.call == null) { "请先结束当前语音会话" }
            // Snapshot taken before any network call and handed to connectMeeting together with
            // the entry number.
            val generation = epoch
            // Each attempt gets a number larger than any earlier one, as the counter only grows.
            val entry = ++meetingEntryGeneration
            // Overwritten on every attempt, so it holds the job of the latest entry.
            meetingEntryJob = coroutineContext[Job]
            val (credentials, invite) = MeetingCredentials.invitation(link)
            val service = GuestMeetingService(api, vault)
            val access = service.join(credentials, invite, password, name)
            // Guests have no account session, so an empty token is passed.
            connectMeeting(credentials, access, "", generation, entry)
        } finally { meetingLock.unlock() }
    }

    private fun meetingAction(link: String?, title: String, password: String) = sessionAction { token, access, _ ->
        if (!meetingLock.tryLock()) return@sessionAction
        // A second entry attempt while the lock is held returns silently, so repeated taps are
        // dropped rather than queued.
        try {
            check(meeting == null) { "请先离开当前会议" }
            check(state.value.call == null) { "请先结束语音通话" }
            val generation = epoch
            val entry = ++meetingEntryGeneration
            meetingEntryJob = coroutineContext[Job]
            // Without a link, fresh credentials are created and the invite token is empty;
            // otherwise both come from the link.
            val (credentials, invite) = if (link == null) MeetingCredentials.create() to "" else MeetingCredentials.invitation(link)
            // An empty password is sent as null, and invitation meetings send no participant
            // limit.
            val body = obj("roomId" to credentials.roomId, "title" to title,
                "mode" to if (link == null) "audio" else "video",
                // 无邀请链接时为私有会议，否则为专业会议。
                "meetingScope" to if (link == null) "private" else "professional",
                // 私有会议本地选择上限。
                "participantLimit" to if (link == null) AndroidCommercialCatalog.meetingParticipantLimit(state.value.membership) else null,
                "clientType" to "mobile", "meetingType" to "小型语音会议",
                "community" to "DRARAVAN 社区", "description" to "DRARAVAN 加密语音会议",
                "joinLeaveAnnouncements" to true, "assistantEnabled" to false,
                "waitingRoomEnabled" to false, "meetingPasscode" to password.ifEmpty { null },
                "inviteToken" to invite, "name" to access.name())
            val service = api.request("/api/accounts/meetings/token", token, "POST", body)
            connectMeeting(credentials, service, token, generation, entry)
        } finally { meetingLock.unlock() }
    }

}
