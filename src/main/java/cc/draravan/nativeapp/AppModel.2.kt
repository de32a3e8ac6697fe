package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatActivityPreferences
import cc.draravan.nativeapp.domain.ChatDraftCoordinator
import cc.draravan.nativeapp.domain.ChatDraftStore
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.ChatMediaFiles
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.ConversationPreferences
import cc.draravan.nativeapp.domain.DepositIntentStore
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.MediaDraftCoordinator
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.ProfileSnapshotGate
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class AppModel(
    app: Application,
    restoreSession: Boolean = true,
    storeOverride: SecretStore? = null,
) : AndroidViewModel(app) {
    val state = MutableStateFlow(AppState())
    val chatHistoryClearDates = MutableStateFlow<Map<String, Instant>>(emptyMap())
    val chatDeletionKeys = MutableStateFlow<Set<String>>(emptySet())
    val chatUploads = MutableStateFlow<Map<String, ChatUploadProgress>>(emptyMap())
    val listProjection: StateFlow<AppListProjection> =
        state.listProjections(locale = Locale.getDefault())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppListProjection.empty())
    val profileCoverDraft = MutableStateFlow<String?>(null)
    val appearance = MutableStateFlow("system")
    val glassEnabled = MutableStateFlow(true)
    internal val vault: SecretStore = storeOverride ?: PrivateStore(app)
    internal val conversationPreferences = ConversationPreferences(vault)
    internal val chatActivityPreferences = ChatActivityPreferences(vault)
    internal val chatDrafts = ChatDraftCoordinator(ChatDraftStore(vault), viewModelScope)
    internal val mediaDrafts = MediaDraftCoordinator(viewModelScope)
    private val videoFileLeases = ChatMediaFileLeases()
    private val videoFileRoot: File = File(app.cacheDir, "chat-media-playback").also {
        // Leftover playback and draft files from an earlier process are removed at startup.
        ChatMediaFiles.cleanPreviousProcess(it)
        ChatMediaFiles.cleanPreviousProcess(File(app.cacheDir, "chat-encrypted-drafts"))
    }
    private var chat: ChatRepository? = null
    internal val api = DraravanApi("https://chat.example")
    private var token = ""
    private var sessionJob: Job? = null
    private var epoch = 0L
    private var foregroundJob: Job? = null
    private var meetingPoll: Job? = null
    private var meetingEntryJob: Job? = null
    private var meetingEntryGeneration = 0L
    private var ephemeralAIPending: JSONObject? = null
    private var aiEphemeral = false
    private var aiActiveJobId: String? = null
    private val profileSnapshots = ProfileSnapshotGate()
    private val profileWriteLock = Mutex()
    private var socialBlockRevision = 0L
    private var notificationPreferenceRevision = 0L
    private var friendRefreshRevision = 0L
    private val loginGate = Mutex()
    private val meetingLock = Mutex()
    private var meeting: NativeMeeting? = null
    private var callEngine: NativeCall? = null
    private val depositIntents = DepositIntentStore(vault)
    private val depositLock = Mutex()
    private var consent: String = ""
    private var aiOperation: Job? = null
    private var interactiveAIOwner: String? = null
    private var meetingAudioOwner: String? = null
    private val aiLock = Mutex()
    private val screenRefreshLock = Mutex()
    private var aiOperationOwner: String? = null
    private var aiConversationId = ""
    private var aiConversationAccount = ""
    private val feedRequests = LatestRequestGate()
    private var loadingActions = 0

    init {
        AppFeedback.load(app)
        ChatMessageNotifications.ensureChannel(app)
        try {
            appearance.value = vault.get("appearance") ?: "system"
            // Only the literal "false" turns glass off. A missing value keeps it on.
            glassEnabled.value = vault.get("glassEnabled") != "false"
            // With restoreSession false, the saved session is ignored and the app starts logged
            // out.
            token = if (restoreSession) vault.get("session").orEmpty() else ""
        } catch (error: Throwable) {
            // Unreadable secure storage keeps the app running and asks the user to log in again.
            state.value = AppState(
                status = "本机安全存储无法读取，请重新登录",
            )
        }
        if (token.isNotEmpty()) {
            // The token and epoch are captured first, so a response that arrives after a logout or
            // account switch can be recognised and discarded.
            val sessionToken = token
            val generation = epoch
            launchAction {
                try {
                    val response = api.request("/api/accounts/me", sessionToken)
                    if (epoch != generation) return@launchAction
                    installSession(response, sessionToken)
                } catch (error: ApiFailure) {
                    // The stored session is cleared only for expired-session codes and only if no
                    // newer session exists. Other failures, such as network errors, keep the token
                    // for a later retry.
                    if (epoch == generation && error.code in expiredSessionCodes) {
                        token = ""
                        vault.put("session", null)
                    }
                    // The failure is rethrown so that it still reaches launchAction.
                    throw error
                }
            }
        }
    }

    /** Publishes or clears upload progress for a key of the current session's account. */
    internal fun publishChatUpload(key: String, progress: ChatUploadProgress?, expectedGeneration: Long = state.value.sessionGeneration) {
        viewModelScope.launch {
            // Progress is dropped if the session changed or the key belongs to another account.
            // For account id 42, only keys starting with "42|" are accepted.
            if (state.value.sessionGeneration != expectedGeneration ||
                !key.startsWith("${state.value.account?.str("id")}|")
            ) {
                return@launch
            }
            // A null progress removes the key. Any other value adds or replaces that key's entry.
            chatUploads.value = progress?.let { chatUploads.value + (key to it) }
                ?: chatUploads.value - key
        }
    }

    /** Sends an allow-listed chat request with the current session and rejects it if the account changed meanwhile. */
    suspend fun chatParityRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // Epoch and token are read before the suspending request so they can be compared
        // afterwards.
        val generation = epoch
        val sessionToken = token
        check(sessionToken.isNotBlank()) { "请先登录" }
        // Only these paths are allowed. Conversation ids run from 1 to 99999 with no leading zero,
        // and AI job ids are exactly 64 lowercase hex characters, optionally followed by
        // "/cancel".
        val allowed = path == "/api/chat/deletion/config" ||
            path.startsWith("/api/chat/activity") ||
            path.matches(Regex("/api/chat/conversations/[1-9][0-9]{0,4}/auto-delete")) ||
            path == "/api/ai/config" || path == "/api/ai/jobs" ||
            path.matches(Regex("/api/ai/jobs/[a-f0-9]{64}(/cancel)?"))
        require(allowed) { "无效的聊天请求" }
        // A requestId in the body is passed separately to the request.
        val requestId = body?.str("requestId")
        val response = api.request(path, sessionToken, method, body, requestId)
        // A caller cancelled during the request gets a cancellation instead of the response.
        currentCoroutineContext().ensureActive()
        // This rejects responses that arrive after the session was replaced, even if the request
        // itself succeeded.
        check(generation == epoch && token == sessionToken) { "账号已切换" }
        return response
    }

}
