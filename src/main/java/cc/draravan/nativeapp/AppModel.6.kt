package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.MediaDraftCoordinator
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.awaitUpdate
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var api: DraravanApi
    private lateinit var vault: SecretStore
    private val chatUploads = MutableStateFlow<Map<String, ChatUploadProgress>>(emptyMap())
    private lateinit var token: String
    private var consent = ""
    private var chat: ChatRepository? = null
    private var foregroundJob: Job? = null
    private var sessionJob: Job? = null
    private lateinit var profileCoverDraft: MutableStateFlow<String?>
    private lateinit var mediaDrafts: MediaDraftCoordinator
    private lateinit var videoFileLeases: ChatMediaFileLeases
    private var callEngine: NativeCall? = null
    private var meeting: NativeMeeting? = null
    private var interactiveAIOwner: String? = null
    private lateinit var feedRequests: LatestRequestGate
    private var epoch = 0L
    private var loadingActions = 0
    private var socialBlockRevision = 0L

    fun logout() {
        // The token is captured before it is blanked below, because the background server logout
        // still needs it.
        val old = token
        IncomingCallNotifications.clear(getApplication())
        ChatMessageNotifications.clear(getApplication())
        feedRequests.invalidate()
        socialBlockRevision += 1
        epoch += 1
        loadingActions = 0
        // The state is rebuilt with the new epoch, and every account field returns to its default.
        state.value = AppState(accountRevision = epoch)
        foregroundJob?.cancel()
        sessionJob?.cancel()
        chatUploads.value = emptyMap()
        mediaDrafts.clear()
        videoFileLeases.closeAll()
        profileCoverDraft.value = null
        ScreenAssistance.stop(getApplication(), true)
        interactiveAIOwner = null
        meeting?.close()
        stopMeetingAudio()
        // The engine is closed and then dropped, so the next session creates a new one.
        callEngine?.close()
        callEngine = null
        meeting = null
        chat = null
        token = ""
        consent = ""
        // State was already reset above, so if the stored session cannot be removed, only a notice
        // is added and no account data is shown.
        if (runCatching { vault.put("session", null) }.isFailure) {
            state.value = state.value.copy(
                notice = "\u672c\u673a\u5b58\u50a8\u5f02\u5e38\uff0c\u767b\u5f55\u51ed\u636e\u672a\u80fd\u6e05\u9664\u3002\u8bf7\u68c0\u67e5\u53ef\u7528\u7a7a\u95f4\u540e\u91cd\u8bd5\uff1b\u5f53\u524d\u4f1a\u8bdd\u5185\u5bb9\u5df2\u9690\u85cf\u3002"
            )
        }
        // Tell the server about the logout in the background; failures are ignored.
        if (!old.isBlank()) {
            // This runs in viewModelScope rather than the session jobs cancelled above, so the
            // request still goes out after those jobs stop.
            viewModelScope.launch {
                runCatching { api.request("/api/accounts/logout", old, "POST") }
            }
        }
    }

    fun refresh() {
        sessionAction { sessionToken, me, repository ->
            val read = profileSnapshots.snapshot()
            val accountResponse = api.request("/api/accounts/me", sessionToken)
            // This stops a refresh cancelled during the request, for example by logout, from
            // writing into the reset state.
            currentCoroutineContext().ensureActive()
            if (map(accountResponse, "account").str("id") != me.str("id")) {
                throw IllegalStateException("\u8d26\u53f7\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
            }
            state.value = state.value.copy(
                account = if (profileSnapshots.accepts(read)) map(
                    accountResponse,
                    "account"
                ) else state.value.account,
                membership = map(accountResponse, "membership")
            )
            // The revision is taken before both friend requests, so only the latest refresh
            // overwrites the friend lists.
            friendRefreshRevision += 1
            val revision = friendRefreshRevision
            val friendsResponse = api.request("/api/accounts/friends", sessionToken)
            val friends = list(friendsResponse, "friends")
            val requestsResponse = api.request("/api/accounts/friends/requests", sessionToken)
            currentCoroutineContext().ensureActive()
            // Drop the friend lists when a newer refresh has started meanwhile.
            if (revision == friendRefreshRevision) {
                state.value = state.value.copy(
                    friends = friends,
                    incomingFriends = list(requestsResponse, "incoming"),
                    outgoingFriends = list(requestsResponse, "outgoing")
                )
            }
            refreshChatNotificationPreferences(sessionToken)
            repository.register()
            val messages = repository.sync()
            setMessages(
                messages,
                synced = true
            )
            awaitUpdate(state, { repository.conversations() }) { current, conversations ->
                current.copy(conversations = conversations)
            }
        }
    }
}
