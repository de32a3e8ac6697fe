/*
 * Holds the signed-in client's state in one observable AppState flow and runs each user action
 * against it: sign-in, chat and groups, friends, the social feed, wallet deposits, AI jobs, calls
 * and meetings. Work is fenced by the epoch counter, which installSession and logout bump. Most
 * actions snapshot epoch and token when they start and drop or reject their result if either has
 * changed, so a late response is not written into another account's state. sessionAction runs work
 * as children of sessionJob, which a session change cancels, while launchAction runs under the
 * view-model scope. Both keep a loading counter and report failures through the error field.
 * sessionAction does nothing until installSession has set the account, chat repository and
 * sessionJob.
 */
package cc.draravan.nativeapp

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AICapabilities
import cc.draravan.nativeapp.domain.AIContextMessage
import cc.draravan.nativeapp.domain.AIConversationContext
import cc.draravan.nativeapp.domain.AIRequestRecovery
import cc.draravan.nativeapp.domain.AccountRepository
import cc.draravan.nativeapp.domain.AndroidCommercialCatalog
import cc.draravan.nativeapp.domain.AtomicAmount
import cc.draravan.nativeapp.domain.ChatActivityPreferences
import cc.draravan.nativeapp.domain.ChatDraftCoordinator
import cc.draravan.nativeapp.domain.ChatDraftStore
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.ChatMediaFiles
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.ConversationPreferences
import cc.draravan.nativeapp.domain.DepositIntentStore
import cc.draravan.nativeapp.domain.DepositPolicy
import cc.draravan.nativeapp.domain.ForegroundSyncSignal
import cc.draravan.nativeapp.domain.FriendParityPolicy
import cc.draravan.nativeapp.domain.GuestMeetingService
import cc.draravan.nativeapp.domain.InteractiveAIPolicy
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.MediaCipherCache
import cc.draravan.nativeapp.domain.MediaDraftCoordinator
import cc.draravan.nativeapp.domain.MeetingAdmission
import cc.draravan.nativeapp.domain.MeetingCredentials
import cc.draravan.nativeapp.domain.MeetingState
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.PendingMediaFiles
import cc.draravan.nativeapp.domain.ProfileSnapshotGate
import cc.draravan.nativeapp.domain.SocialBlockPolicy
import cc.draravan.nativeapp.domain.SocialRepository
import cc.draravan.nativeapp.domain.awaitUpdate
import cc.draravan.nativeapp.domain.hex
import cc.draravan.nativeapp.domain.segment
import cc.draravan.nativeapp.domain.sha256
import cc.draravan.nativeapp.domain.uuid
import io.livekit.android.room.track.RemoteVideoTrack
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Regex
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONArray
import org.json.JSONObject

/**
 * ApiFailure codes that mean the stored session can no longer be used. The startup check clears
 * the saved token on them, and foregroundSync logs out.
 */
internal val expiredSessionCodes =
    setOf("authentication_required", "session_replaced", "invalid_session", "session_expired")

// Observable composition root and use cases for the native Android client.
class AppModel @JvmOverloads constructor(
    app: Application,
    restoreSession: Boolean = true,
    storeOverride: SecretStore? = null,
) : AndroidViewModel(app) {
    // Single source of UI state. Methods replace it through copy, while installSession and logout
    // replace it with a fresh AppState that carries the new sessionGeneration.
    val state = MutableStateFlow(AppState())
    // Filled only by setMessages from the repository's read projection, and reset to empty when no
    // repository is present.
    val chatHistoryClearDates = MutableStateFlow<Map<String, Instant?>>(emptyMap())
    // Deletion keys the read projection has confirmed, republished by every setMessages call.
    val chatDeletionKeys = MutableStateFlow<Set<String>>(emptySet())
    // Keyed by "accountId|…" strings, as publishChatUpload requires. Emptied by installSession and
    // logout so progress never carries over to another account.
    val chatUploads = MutableStateFlow<Map<String, ChatUploadProgress>>(emptyMap())
    // Derived from state with the default locale. It stays shared for 5 seconds after the last
    // collector leaves and starts from an empty projection.
    val listProjection: StateFlow<AppListProjection> =
        state.listProjections(locale = Locale.getDefault())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppListProjection.empty())
    // Unsaved cover image, dropped on each session change and when the model is cleared.
    val profileCoverDraft = MutableStateFlow<String?>(null)
    // Restored from the vault at startup. setAppearance accepts only "system", "dark" or "light".
    val appearance = MutableStateFlow("system")
    val glassEnabled = MutableStateFlow(true)
    // Backing store for session, preferences, AI history and pending AI requests. Tests can pass
    // storeOverride so no PrivateStore is created.
    internal val vault: SecretStore = storeOverride ?: PrivateStore(app)
    internal val conversationPreferences = ConversationPreferences(vault)
    internal val chatActivityPreferences = ChatActivityPreferences(vault)
    // Draft coordinators run in the view-model scope, so they outlive session changes. mediaDrafts
    // is cleared explicitly on each change.
    internal val chatDrafts = ChatDraftCoordinator(ChatDraftStore(vault), viewModelScope)
    internal val mediaDrafts = MediaDraftCoordinator(viewModelScope)
    // Tracks every playback file lease videoMediaFile hands out. closeAll runs on session change
    // and in onCleared.
    private val videoFileLeases = ChatMediaFileLeases()
    // Per-account playback directories are created beneath this root by privateVideoDirectory.
    private val videoFileRoot: File = File(app.cacheDir, "chat-media-playback").also {
        // Leftover playback and draft files from an earlier process are removed at startup.
        ChatMediaFiles.cleanPreviousProcess(it)
        ChatMediaFiles.cleanPreviousProcess(File(app.cacheDir, "chat-encrypted-drafts"))
    }
    // Null while signed out. Callers compare it by identity with the repository they started with
    // to detect that the session was replaced.
    private var chat: ChatRepository? = null
    internal val api = DraravanApi(vault.server())
    // Empty when signed out. Assigned only in init, installSession and logout.
    internal var token = ""
    // Parent job of every sessionAction coroutine. logout cancels it, and installSession cancels
    // the old one and creates a new SupervisorJob.
    private var sessionJob: Job? = null
    // Session generation, incremented only by installSession and logout. Any captured value that
    // no longer matches marks stale work.
    internal var epoch = 0L
    // Job of the running foregroundSync scope, which installSession cancels and joins before it
    // builds a new repository.
    private var foregroundJob: Job? = null
    private var meetingPoll: Job? = null
    // Job of an in-progress meeting entry, which leaveMeeting cancels. meetingEntryGeneration is
    // bumped by each entry and each leave, so connectMeeting can tell its attempt has been
    // superseded.
    private var meetingEntryJob: Job? = null
    private var meetingEntryGeneration = 0L
    // Pending AI request for a temporary conversation, kept only in memory where a normal request
    // would be written to the vault under "aiPending.<id>".
    private var ephemeralAIPending: JSONObject? = null
    private var aiEphemeral = false
    // Server job id of the askAI call now running. stopInteractiveAI reads it to cancel the job on
    // the server.
    private var aiActiveJobId: String? = null
    // refresh takes a snapshot before fetching the account and applies the fetched account only if
    // the gate still accepts that snapshot.
    internal val profileSnapshots = ProfileSnapshotGate()
    internal val profileWriteLock = Mutex()
    // Incremented on every local block change and session change. applySocialBlocks ignores block
    // lists tagged with an older revision.
    internal var socialBlockRevision = 0L
        private set
    // refreshChatNotificationPreferences reads this before loading and applies the loaded
    // preferences only if the value is unchanged afterwards.
    internal var notificationPreferenceRevision = 0L
    // Incremented by refresh, addFriend and acceptFriend. A refresh applies its friend lists only
    // if no other increment happened while it was fetching.
    internal var friendRefreshRevision = 0L
    // Taken with tryLock, so a second login tap during a running login is silently ignored.
    private val loginGate = Mutex()
    // 串行化会议进入，同一时间只允许一个入会流程。
    private val meetingLock = Mutex()
    internal var meeting: NativeMeeting? = null
    internal var callEngine: NativeCall? = null
    private val depositIntents = DepositIntentStore(vault)
    private val depositLock = Mutex()
    // AI consent version accepted for the current account. It is loaded from the vault in
    // installSession, cleared on logout and compared with the config's consentVersion before each
    // AI request.
    private var consent: String = ""
    // aiOperation and aiOperationOwner name the coroutine and interactive owner of the askAI call
    // in flight. interactiveAIOwner marks which live-assistance caller currently holds AI.
    private var aiOperation: Job? = null
    private var interactiveAIOwner: String? = null
    private var meetingAudioOwner: String? = null
    // Held for the whole of askAI or resumeAI. Both use tryLock, so only one AI job is driven at a
    // time.
    private val aiLock = Mutex()
    private val screenRefreshLock = Mutex()
    private var aiOperationOwner: String? = null
    // When loadAI sees a different account id in aiConversationAccount, it starts a new
    // conversation id and drops temporary state.
    private var aiConversationId = ""
    private var aiConversationAccount = ""
    // Gives each loadFeed a ticket. Only the latest ticket that has not been invalidated may
    // publish results or clear the loading flag.
    private val feedRequests = LatestRequestGate()
    // Number of actions that have called beginLoading but not yet finishLoading. Session changes
    // reset it to zero.
    private var loadingActions = 0

    // Startup order: prepare feedback and the notification channel, read persisted settings and
    // session, then verify a restored token in the background.
    init {
        AppFeedback.load(app)
        ChatMessageNotifications.ensureChannel(app)
        try {
            appearance.value = vault.get("appearance") ?: "system"
            glassEnabled.value = vault.get("glassEnabled") != "false"
            // With restoreSession false the token stays empty, so no verification request is made.
            token = if (restoreSession) vault.get("session").orEmpty() else ""
        } catch (error: Throwable) {
            // Unreadable secure storage keeps the app running and asks the user to log in again.
            state.value = AppState(
                notice = "本机安全存储无法读取，请重新登录",
            )
        }
        // The restored token is checked against the account endpoint before any session state
        // exists, and installSession then builds the session from that response.
        if (token.isNotEmpty()) {
            val sessionToken = token
            val generation = epoch
            launchAction {
                try {
                    val response = api.request("/api/accounts/me", sessionToken)
                    // A login or logout that ran during the request has moved epoch, so this
                    // response is discarded.
                    if (epoch != generation) return@launchAction
                    installSession(response, sessionToken)
                } catch (error: ApiFailure) {
                    // Only expired-session codes remove the stored token. Network and other errors
                    // keep it for a later retry. The error is rethrown so launchAction can show
                    // it.
                    if (epoch == generation && error.code in expiredSessionCodes) {
                        token = ""
                        vault.put("session", null)
                    }
                    throw error
                }
            }
        }
    }

    /** Publishes or clears upload progress for a key of the current session's account. */
    internal fun publishChatUpload(key: String, progress: ChatUploadProgress?, expectedGeneration: Long = state.value.sessionGeneration) {
        viewModelScope.launch {
            if (state.value.sessionGeneration != expectedGeneration ||
                !key.startsWith("${state.value.account?.str("id")}|")
            ) {
                return@launch
            }
            chatUploads.value = progress?.let { chatUploads.value + (key to it) }
                ?: chatUploads.value - key
        }
    }

    /** Sends an allow-listed chat request with the current session and rejects it if the account changed meanwhile. */
    suspend fun chatParityRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val generation = epoch
        val sessionToken = token
        check(sessionToken.isNotBlank()) { "请先登录" }
        // For example, "/api/chat/conversations/12/auto-delete" passes and
        // "/api/chat/conversations/0/auto-delete" fails, because the id must start with 1–9 and
        // have at most five digits. AI job paths need exactly 64 lowercase hex characters.
        val allowed = path == "/api/chat/deletion/config" ||
            path.startsWith("/api/chat/activity") ||
            path.matches(Regex("/api/chat/conversations/[1-9][0-9]{0,4}/auto-delete")) ||
            path == "/api/ai/config" || path == "/api/ai/jobs" ||
            path.matches(Regex("/api/ai/jobs/[a-f0-9]{64}(/cancel)?"))
        require(allowed) { "无效的聊天请求" }
        // The body's requestId, if present, is passed along as the request's idempotency value.
        val requestId = body?.str("requestId")
        val response = api.request(path, sessionToken, method, body, requestId)
        currentCoroutineContext().ensureActive()
        // ensureActive runs first, so a cancelled caller sees cancellation rather than the
        // account-switch error.
        check(generation == epoch && token == sessionToken) { "账号已切换" }
        return response
    }

    // Each account gets its own video directory, named by the hash of its id.
    internal fun privateVideoDirectory(): File {
        val account = state.value.account?.str("id").orEmpty().ifBlank {
            error("请先登录")
        }
        // The directory name is the hex SHA-256 of the account id, 64 characters. prepareDirectory
        // runs on every call, so a directory removed at runtime is recreated.
        val id = sha256(account.toByteArray()).hex()
        return File(videoFileRoot, id).also(ChatMediaFiles::prepareDirectory)
    }

    // Returns a playback lease registered in videoFileLeases so a session change closes it. With
    // cachedOnly, a signed-out model returns null instead of failing.
    internal suspend fun videoMediaFile(
        message: NativeMessage,
        cachedOnly: Boolean = false,
    ): ChatMediaFileLease? {
        val operationEpoch = epoch
        val repository = chat ?: if (cachedOnly) return null else error("请先登录")
        val lease = repository.mediaFile(message, privateVideoDirectory(), cachedOnly)
        // If the caller was cancelled or the session or repository changed during the fetch, the
        // fresh lease is closed before the error propagates, so no file stays leased.
        return try {
            currentCoroutineContext().ensureActive()
            if (operationEpoch != epoch || repository !== chat) error("登录状态已变化")
            lease?.let(videoFileLeases::add)
        } catch (error: Throwable) {
            lease?.close()
            throw error
        }
    }

    // Invalidating the gate makes a running loadFeed drop its result and skip clearing the flag,
    // so the flag is cleared here.
    internal fun invalidateFeedRead() {
        feedRequests.invalidate()
        state.value = state.value.copy(feedLoading = false)
    }

    // Filters both the feed and the open post detail with the given blocks. A revision older than
    // the current one means a newer change already won, so the call does nothing.
    internal fun applySocialBlocks(revision: Long, blocks: List<JSONObject>) {
        if (socialBlockRevision != revision) return
        val current = state.value
        state.value = current.copy(
            blocks = blocks,
            posts = SocialBlockPolicy.posts(current.posts, blocks),
            postDetail = SocialBlockPolicy.detail(current.postDetail, blocks),
        )
    }

    // Replaces any entry for uid, then adds either the given record, if its uid matches, or a
    // placeholder entry. The returned revision lets the caller apply a later server list only if
    // no other block change happened in between.
    internal fun recordSocialBlock(uid: String, blocked: Boolean, record: JSONObject? = null): Long {
        socialBlockRevision += 1
        // Invalidating the feed read stops a feed request already in flight from publishing posts
        // that were filtered before this block.
        invalidateFeedRead()
        val current = state.value.blocks.filterNot { SocialBlockPolicy.entryUID(it) == uid }
        val next = if (blocked) {
            current + (record?.takeIf { it.str("uid") == uid }
                ?: obj("uid" to uid, "nickname" to "UID $uid"))
        } else current
        applySocialBlocks(socialBlockRevision, next)
        return socialBlockRevision
    }

    // The repository's read projection wins over the messages argument, which is used only when no
    // repository or projection exists. Peers of shown non-group conversations leave
    // hiddenRecentPeers, so they reappear among recent chats.
    internal fun setMessages(messages: List<NativeMessage>, synced: Boolean = false) {
        val readProjection = chat?.readProjection
        val projection =
            readProjection?.visibleMessages ?: messages
        chatDeletionKeys.value =
            readProjection?.confirmedDeletionKeys ?: emptySet()
        chatHistoryClearDates.value =
            readProjection?.conversationClearDates ?: emptyMap()
        val viewedPeers = projection.filterNot { it.conversationKey.startsWith("group:") }
            .mapTo(mutableSetOf()) { it.peerUid }
        state.value = state.value.copy(
            messages = projection,
            unreadCounts = readProjection?.unreadCounts ?: emptyMap(),
            hiddenRecentPeers = state.value.hiddenRecentPeers - viewedPeers,
        )
        // The notification layer receives the same visible list and whether it came from a
        // completed sync.
        ChatMessageNotifications.observe(
            getApplication(),
            state.value.account?.str("id").orEmpty(),
            projection,
            synced)
    }

    // Skips the update when the repository passed in has been replaced by a session change since
    // the caller captured it.
    internal fun refreshUnreadCounts(expectedChat: ChatRepository? = chat) {
        if (expectedChat !== chat) return
        setMessages(
            (expectedChat?.readProjection?.visibleMessages ?: state.value.messages),
            synced = false,
        )
    }

    // Each call must be paired with finishLoading. Starting an action also clears any shown error.
    internal fun beginLoading() {
        loadingActions += 1
        state.value = state.value.copy(loading = true, error = "")
    }

    // Stale epochs are ignored because installSession and logout already reset the counter. For
    // example, with two actions running the count is 2, and after one finishes it is 1, so loading
    // stays true.
    internal fun finishLoading(operationEpoch: Long) {
        if (operationEpoch != epoch) return
        loadingActions = (loadingActions - 1).coerceAtLeast(0)
        state.value = state.value.copy(loading = loadingActions > 0)
    }

    fun dismissError() {
        state.value = state.value.copy(error = "")
    }

    private fun requireFeature(key: String) {
        // Only an explicit false disables a feature. A missing key returns null from opt and is
        // allowed.
        check(state.value.productFeatures.opt(key) != false) {
            "此功能暂时暂停，请稍后重试；历史查看和安全操作仍可使用"
        }
    }

    fun setGlassEnabled(enabled: Boolean) {
        glassEnabled.value = enabled
        // Stored as "true" or "false". Startup treats any value except "false" as enabled.
        vault.put("glassEnabled", enabled.toString())
    }

    fun dismissNotice() {
        state.value = state.value.copy(notice = "")
    }

    // Runs under the view-model scope rather than sessionJob, so a session change does not cancel
    // it. Its error is shown only if the epoch is unchanged. ensureActive rethrows cancellation,
    // so a cancelled action never reports an error.
    internal fun launchAction(block: suspend () -> Unit) {
        val operationEpoch = epoch
        viewModelScope.launch {
            beginLoading()
            runCatching {
                block()
            }.onFailure {
                currentCoroutineContext().ensureActive()
                if (operationEpoch == epoch) {
                    state.value = state.value.copy(error = it.message ?: it.toString())
                }
            }.also {
                // Runs after both success and failure, so the loading counter is always
                // decremented for the epoch it started in.
                finishLoading(operationEpoch)
            }
        }
    }

    // Captures token, account and repository at call time and passes them to the block, so the
    // block works against the session it was started for. It does nothing while signed out.
    // Running as a child of sessionJob means logout or a new login cancels the work.
    internal fun sessionAction(
        showLoading: Boolean = true,
        block: suspend (String, JSONObject, ChatRepository) -> Unit,
    ) {
        val operationEpoch = epoch
        val sessionToken = token
        val expectedAccount = state.value.account
        val expectedChat = chat
        val job = sessionJob
        if (expectedAccount == null || expectedChat == null || job == null) return
        viewModelScope.launch(job) {
            if (showLoading) beginLoading()
            runCatching {
                block(sessionToken, expectedAccount, expectedChat)
            }.onFailure {
                currentCoroutineContext().ensureActive()
                if (operationEpoch == epoch) {
                    state.value = state.value.copy(error = it.message ?: it.toString())
                }
            }.also {
                if (showLoading) finishLoading(operationEpoch)
            }
        }
    }

    /**
     * Installs a signed-in session: validates the login response, stops the previous
     * session's work, prepares the per-account data off the main thread and publishes
     * the new state.
     */
    internal suspend fun installSession(response: JSONObject, newToken: String) {
        val account = response.map("account")
        // The account id must be non-empty before any teardown starts, so a malformed response
        // leaves the current session untouched.
        require(account.str("id").isNotEmpty())
        require(newToken.isNotBlank()) { "\u767b\u5f55\u54cd\u5e94\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5" }
        val generation = epoch
        val prepared = try {
            // Waits for the previous foreground sync and session work to stop completely before a
            // new repository is built, so old and new work never write state at the same time.
            foregroundJob?.cancelAndJoin()
            sessionJob?.cancelAndJoin()
            // A newer login or logout started while the previous work was stopping.
            if (epoch != generation) return
            // Repository construction and the vault reads below run on the IO dispatcher. Each
            // block is followed by an epoch check, because a newer login or logout may have
            // happened while it ran.
            val repository = withContext(Dispatchers.IO) {
                ChatRepository(
                    api,
                    account,
                    newToken,
                    vault,
                    MediaCipherCache(File(getApplication<Application>().cacheDir, "chat-media-v1"), account.str("id")),
                    PendingMediaFiles(File(getApplication<Application>().filesDir, "chat-pending-media-v1"), account.str("id")),
                )
            }
            if (epoch != generation) return
            val preparedConsent = withContext(Dispatchers.IO) {
                vault.get("aiConsent." + account.str("id")) ?: ""
            }
            val preparedHistory = withContext(Dispatchers.IO) {
                runCatching {
                    JSONObject(vault.get("aiHistory." + account.str("id")) ?: "{}").list("jobs")
                }.getOrDefault(emptyList())
            }
            val preparedPendingAI = withContext(Dispatchers.IO) {
                vault.get("aiPending." + account.str("id")) != null
            }
            if (epoch != generation) return
            // The token is persisted only after every preparation step and the final epoch check
            // have passed.
            vault.put("session", newToken)
            PreparedSession(repository, preparedConsent, preparedHistory, preparedPendingAI)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (epoch == generation) {
                logout()
                state.value = state.value.copy(
                    notice = "\u767b\u5f55\u4f1a\u8bdd\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u3002\u8bf7\u68c0\u67e5\u672c\u673a\u5b58\u50a8\u540e\u91cd\u65b0\u767b\u5f55\u3002",
                )
                val clearedGeneration = epoch
                // The session could not be stored locally, so revoke it on the server.
                viewModelScope.launch {
                    // The revocation runs only if no other session was installed after this failed
                    // attempt.
                    if (epoch == clearedGeneration && token.isBlank()) {
                        runCatching { api.request("/api/accounts/logout", newToken, "POST") }
                    }
                }
            }
            throw e
        }

        // From here on nothing suspends until refresh. The epoch bump makes every snapshot taken
        // by earlier work fail its check, and the teardown then mirrors logout before the new
        // session is installed.
        feedRequests.invalidate()
        socialBlockRevision += 1
        epoch += 1
        loadingActions = 0
        sessionJob?.cancel()
        chatUploads.value = emptyMap()
        mediaDrafts.clear()
        videoFileLeases.closeAll()
        profileCoverDraft.value = null
        ScreenAssistance.stop(getApplication<Application>(), true)
        interactiveAIOwner = null
        meeting?.close()
        stopMeetingAudio()
        callEngine?.close()
        IncomingCallNotifications.clear(getApplication<Application>())
        token = newToken
        ChatMessageNotifications.bind(getApplication<Application>(), account.str("id"), token)
        chat = prepared.repository
        // A SupervisorJob lets one failing session action fail without cancelling its siblings. As
        // a child of the view-model job, it is cancelled when the model is cleared.
        sessionJob = SupervisorJob(viewModelScope.coroutineContext[Job])
        consent = prepared.consent
        val mutedGroups = ChatMessageNotifications.cachedMutedGroups(getApplication<Application>(), account.str("id"))
        // The state is rebuilt from scratch, so no list, AI message or meeting data from the
        // previous account survives.
        state.value = AppState(
            account = account,
            sessionGeneration = epoch,
            membership = response.map("membership"),
            mutedChatGroups = mutedGroups ?: emptySet(),
            groupNotificationPreferencesLoaded = mutedGroups != null,
        )
        // Call callbacks compare against this captured epoch, so an engine from a replaced session
        // can no longer change state.
        val callEpoch = epoch
        callEngine = NativeCall(
            getApplication<Application>(),
            api,
            token,
            account.name(),
            CoroutineScope(viewModelScope.coroutineContext + sessionJob!!),
            { call: JSONObject?, connected: Boolean ->
                if (epoch == callEpoch) {
                    // When the call ends, call becomes null, which forces callEnding, callMuted
                    // and callSpeaker to false. A live call keeps its current values.
                    state.value = state.value.copy(
                        call = call,
                        callEnding = call != null && state.value.callEnding,
                        callConnected = connected,
                        callMuted = call != null && state.value.callMuted,
                        callSpeaker = call != null && state.value.callSpeaker,
                    )
                    if (call == null) {
                        refreshCallHistory()
                    }
                }
            },
            { error: String ->
                if (epoch == callEpoch) {
                    state.value = state.value.copy(notice = error)
                }
            },
        )
        state.value = state.value.copy(aiHistory = prepared.history, aiHasPendingRequest = prepared.hasPendingAI)
        // refresh runs through sessionAction, so it starts only now that the account, repository
        // and sessionJob are all set.
        refresh()
    }

    // ── Authentication ─────────────────────────────────────────────────────────

    fun login(identifier: String, password: String, totp: String) {
        // Ignore a login request while another one is still running.
        if (!loginGate.tryLock()) return
        val started = epoch
        viewModelScope.launch {
            try {
                // If a session change happened between tryLock and the launch, nothing is sent.
                // The outer finally still releases the gate.
                if (epoch != started) return@launch
                beginLoading()
                try {
                    val body = obj("identifier" to identifier.trim(), "password" to password, "totpCode" to totp.ifBlank { null })
                    val response = api.request("/api/accounts/login", method = "POST", body = body)
                    if (epoch == started) {
                        // installSession rejects a blank session token with its own error, which
                        // the catch below shows.
                        installSession(response, map(response, "session").str("token"))
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (epoch == started) state.value = state.value.copy(error = error.message ?: "登录失败，请重试")
                } finally {
                    // Called with the starting epoch, so a login that replaced the session does
                    // not decrement the counter that installSession already reset.
                    finishLoading(started)
                }
            } finally {
                loginGate.unlock()
            }
        }
    }

    fun changePassword(current: String, next: String, done: () -> Unit) {
        // Only install the new session if the account that started the change
        // is still the one signed in.
        val originalToken = token
        if (originalToken.isBlank()) return

        launchAction {
            val response = AccountRepository(api, originalToken).password(current, next)
            coroutineContext.ensureActive()
            // Comparing the token rather than epoch also rejects a password change that finishes
            // after the user logged out, since logout empties the token.
            if (token != originalToken) return@launchAction
            installSession(response, map(response, "session").str("token"))
            done()
        }
    }

    fun beginRegistration(
        username: String,
        email: String,
        password: String,
        verificationCode: String = ""
    ) {
        // Forwards the arguments unchanged to registerVerifiedEmail.
        registerVerifiedEmail(username, email, password, verificationCode)
    }

    // If the registration already carries a session token, that session is installed directly.
    // Otherwise the registration token and recovery key are confirmed with the server first.
    fun confirmRegistration() {
        launchAction {
            val registration = state.value.registration ?: return@launchAction
            val session = map(registration, "session")
            if (session.str("token").isNotBlank()) {
                installSession(registration, session.str("token"))
                return@launchAction
            }
            val body = obj("registrationToken" to registration.str("registrationToken"), "recoveryKey" to registration.str("recoveryKey"))
            val response = api.request("/api/accounts/register/confirm", method = "POST", body = body)
            installSession(response, map(response, "session").str("token"))
        }
    }

    // Tears down the session synchronously. The state is reset and epoch bumped before any job is
    // cancelled, so work still finishing sees the new epoch and drops its results.
    fun logout() {
        val old = token
        IncomingCallNotifications.clear(getApplication())
        ChatMessageNotifications.clear(getApplication())
        feedRequests.invalidate()
        socialBlockRevision += 1
        epoch += 1
        loadingActions = 0
        state.value = AppState(sessionGeneration = epoch)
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
        callEngine?.close()
        callEngine = null
        meeting = null
        chat = null
        token = ""
        consent = ""
        // If the stored session cannot be cleared, only a notice is shown. The in-memory session
        // is already gone either way.
        if (runCatching { vault.put("session", null) }.isFailure) {
            state.value = state.value.copy(
                notice = "\u672c\u673a\u5b58\u50a8\u5f02\u5e38\uff0c\u767b\u5f55\u51ed\u636e\u672a\u80fd\u6e05\u9664\u3002\u8bf7\u68c0\u67e5\u53ef\u7528\u7a7a\u95f4\u540e\u91cd\u8bd5\uff1b\u5f53\u524d\u4f1a\u8bdd\u5185\u5bb9\u5df2\u9690\u85cf\u3002"
            )
        }
        // Tell the server about the logout in the background; failures are ignored.
        if (!old.isBlank()) {
            // Uses the token captured before clearing, and ignores any failure, so logout never
            // waits on the network.
            viewModelScope.launch {
                runCatching { api.request("/api/accounts/logout", old, "POST") }
            }
        }
    }

    // Full session refresh, in order: account and membership, friends and requests, notification
    // preferences, repository registration, message sync, then the conversation list.
    fun refresh() {
        sessionAction { sessionToken, me, repository ->
            val read = profileSnapshots.snapshot()
            val accountResponse = api.request("/api/accounts/me", sessionToken)
            currentCoroutineContext().ensureActive()
            // A response for a different account id aborts the refresh with an error.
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
            // Incremented and captured before the two friend requests, so a later refresh or
            // friend action makes these lists stale.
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
                    requests = list(requestsResponse, "incoming"),
                    sentRequests = list(requestsResponse, "outgoing")
                )
            }
            refreshChatNotificationPreferences(sessionToken)
            repository.register()
            val messages = repository.sync()
            setMessages(
                messages,
                synced = true
            )
            // The conversation list is loaded through awaitUpdate and merged into the latest state
            // by the lambda.
            awaitUpdate(state, { repository.conversations() }) { current, conversations ->
                current.copy(conversations = conversations)
            }
        }
    }

    // Failures, other than cancellation, are swallowed, so preferences stay as they were. The
    // group preferences are still refreshed unless the token changed.
    internal suspend fun refreshChatNotificationPreferences(
        sessionToken: String,
    ) {
        val revision = notificationPreferenceRevision
        try {
            val preferences = AccountRepository(api, sessionToken).notificationPreferences()
            coroutineContext.ensureActive()
            if (token != sessionToken) return
            // Keep local changes made while the preferences were loading.
            if (revision == notificationPreferenceRevision) {
                state.value = state.value.copy(notificationPreferences = preferences)
                ChatMessageNotifications.preferences(
                    getApplication(),
                    state.value.account?.str("id").orEmpty(),
                    preferences,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
        if (token != sessionToken) return
        refreshGroupNotificationPreferences(sessionToken)
    }

    // Runs without the loading indicator. The resolver receives the session's repository like any
    // other session action.
    fun resolveNotification(
        target: ChatNotificationTarget,
        found: (NativeMessage, List<JSONObject>) -> Unit,
    ) {
        sessionAction(false, block = NotificationTargetResolver(target, this, found))
    }

    // Background message sync without the loading indicator, followed by the conversation list.
    fun refreshMessages() {
        sessionAction(false) { _, _, repository ->
            val synced = repository.sync()
            setMessages(synced, synced = true)
            state.awaitUpdate({ repository.conversations() }) { current, conversations ->
                current.copy(conversations = conversations)
            }
        }
    }

    // Runs in the caller's scope until cancelled, the session changes or the nudge channel closes.
    // Side loops for realtime hints, calls, friends, configuration and media recovery run as
    // children and are cancelled in finally. The conflated channels merge bursts of hints into a
    // single wake-up.
    suspend fun foregroundSync(): Unit = coroutineScope {
        val repository = chat ?: return@coroutineScope
        // foregroundJob is recorded so installSession can cancel and join this sync before it
        // builds a new repository.
        val activeJob = coroutineContext[Job]!!
        foregroundJob = activeJob
        val epochToken = epoch
        val sessionToken = token
        registerPush()
        val nudges = Channel<Unit>(Channel.CONFLATED)
        val contactRefresh = Channel<Unit>(Channel.CONFLATED)
        val callRefresh = Channel<Unit>(Channel.CONFLATED)
        val realtime = launch { collectForegroundHints(nudges, contactRefresh, callRefresh) }
        val calls = launch { runCallDiscovery(epochToken, this@AppModel, callRefresh) }
        val contacts = launch { runFriendsSync(epochToken, this@AppModel, sessionToken, repository, contactRefresh) }
        val configuration = launch { runProductConfigLoop(epochToken, this@AppModel) }
        val mediaRecovery = launch { repository.recoverUploadMedia(epochToken, synchronized = { epochToken == epoch }) }
        // Counts consecutive failed syncs. A success resets it to 0, and
        // ForegroundSyncSignal.retryDelay turns it into the wait before the next attempt.
        var failures = 0
        try {
            while (currentCoroutineContext().isActive && epochToken == epoch) {
                try {
                    val recovered = repository.sync()
                    currentCoroutineContext().ensureActive()
                    if (epochToken != epoch) break
                    setMessages(recovered, synced = true)
                    failures = 0
                    state.value = state.value.copy(
                        connectionNotice = "",
                    )
                } catch (error: ApiFailure) {
                    // An expired session logs out once and ends the loop. Other API errors count
                    // as failures and keep retrying with a connection notice.
                    if (error.code in expiredSessionCodes && epochToken == epoch) {
                        logout()
                        state.value = state.value.copy(
                            error = "登录已失效，请重新登录",
                        )
                        break
                    } else {
                        failures++
                        if (epochToken == epoch) {
                            state.value = state.value.copy(
                                connectionNotice = "暂时无法同步，正在重试；本机消息已保留",
                            )
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    failures++
                    if (epochToken == epoch) {
                        state.value = state.value.copy(
                            connectionNotice = "连接中断，正在重连；本机消息已保留",
                        )
                    }
                }
                // Wait for a nudge or the retry delay; stop once the nudge channel is closed.
                val delaySeconds = ForegroundSyncSignal.retryDelay(failures)
                // withTimeoutOrNull yields null when the wait runs out without a nudge, and both
                // that and a received nudge start the next sync. Only a closed channel ends the
                // loop.
                val nudgeIsOpen = withTimeoutOrNull(delaySeconds) {
                    nudges.receiveCatching()
                }
                if (nudgeIsOpen?.isClosed == true) {
                    break
                }
            }
        } finally {
            // Cleared only if no newer foregroundSync has taken over the field.
            if (foregroundJob === activeJob) foregroundJob = null
            realtime.cancel()
            calls.cancel()
            contacts.cancel()
            configuration.cancel()
            mediaRecovery.cancel()
            nudges.close()
            contactRefresh.close()
            callRefresh.close()
        }
    }

  // Stores the push registration result returned by NativePush.register in pushStatus.
  fun registerPush() = sessionAction(false) { sessionToken, _, _ -> state.value = state.value.copy(pushStatus = NativePush.register(getApplication(), sessionToken)) }

  // Calls cannot start while a meeting is active. A missing call engine makes the dial a no-op.
  fun dial(uid: String) =
    sessionAction { _, _, _ ->
      check(meeting == null) { "请先离开会议，再拨打电话" }
      callEngine?.dial(uid)
    }

  fun answerCall() =
    sessionAction { _, _, _ ->
      check(meeting == null) { "请先离开会议" }
      callEngine?.answer()
    }

  fun endCall() =
    sessionAction(false) { _, _, _ ->
      // Ignore repeated hang-ups while one is still in progress.
      if (state.value.callEnding) return@sessionAction
      // callEnding is set before hanging up and cleared in finally, even when the hang-up fails.
      state.value = state.value.copy(callEnding = true)
      try {
        callEngine?.hangup()
      } finally {
        state.value = state.value.copy(callEnding = false)
      }
    }

  // The UI flag is updated only after the engine call returns. If it throws, the shown state stays
  // unchanged.
  fun muteCall(muted: Boolean) = sessionAction { _, _, _ -> callEngine?.mute(muted); state.value = state.value.copy(callMuted = muted) }

  fun speakerCall(enabled: Boolean) = sessionAction { _, _, _ -> callEngine?.speaker(enabled); state.value = state.value.copy(callSpeaker = enabled) }


  fun attachMeetingScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) = meeting?.attachScreenShare(renderer, track)

  fun detachMeetingScreenShare(renderer: SurfaceViewRenderer, track: RemoteVideoTrack) = NativeMeeting.detachScreenShare(renderer, track)

  // Checks only that the active network reports internet capability. Without an active network the
  // check fails and the action stops before anything is queued.
  internal fun requireChatNetwork() {
    val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
    val active = manager.activeNetwork
    val capabilities = active?.let { manager.getNetworkCapabilities(it) }
    check(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
      "网络已断开，请恢复网络后重试。消息草稿已保留。"
    }
  }

  // Refuses when chat is disabled or offline. After queuing, the visible messages and the caller's
  // callback update at once, and finally republishes the list unless the action was cancelled.
  fun send(uid: String, text: String, queued: () -> Unit = {}) {
    sessionAction { _, _, repository -> requireFeature("chat"); requireChatNetwork(); try { repository.sendText(uid, text, afterQueued = { setMessages(repository.visible()); queued() }) } finally { if (coroutineContext.isActive) setMessages(repository.visible()) } }
  }

  // Retries a failed message by id or by message object. Each refreshes the visible list once the
  // retry is queued.
  fun retry(id: String) { sessionAction { _, _, repository -> repository.retryById(id, afterQueued = { setMessages(repository.visible()) }) } }

  fun retry(message: NativeMessage) { sessionAction { _, _, repository -> repository.retryByMessage(message, afterQueued = { setMessages(repository.visible()) }) } }

    // After creation, the group list is reloaded from the repository's groupRows into state.
    fun createGroup(title: String, members: List<String>) = sessionAction { _, _, repository ->
        requireFeature("groups")
        repository.createGroup(title, members)
        state.awaitUpdate({ repository.groupRows }) { current, groups ->
            current.copy(groups = groups)
        }
    }

    // The default requestKey is random per call and is sent as the idempotency value, so a caller
    // that passes the same key can retry without creating a second request. The locator accepts a
    // UID or friend link, and adding yourself is refused.
    fun addFriend(uid: String, done: () -> Unit = {}, requestKey: String = "android-friend-${uuid()}") = sessionAction { token, me, _ ->
        friendRefreshRevision += 1
        val peerUid = FriendParityPolicy.locator(uid) ?: error("请输入有效的 UID 或好友链接")
        require(peerUid != me.str("uid")) { "不能添加自己为好友" }
        val response = api.request("/api/accounts/friends/requests", token, "POST", obj("uid" to peerUid), requestKey)
        coroutineContext.ensureActive()
        val request = response.optJSONObject("request")
        state.value = state.value.copy(
            sentRequests = if (request != null && request.str("direction") == "outgoing") {
                // The returned outgoing request goes to the front, replacing any entry with the
                // same id. Any other response leaves sentRequests as it was.
                listOf(request) + state.value.sentRequests.filterNot { existing -> existing.str("id") == request.str("id") }
            } else state.value.sentRequests,
            notice = if (response.optBoolean("alreadyFriends")) "你们已经是好友" else "好友申请已发送，等待对方确认",
        )
        done()
        refreshFriends()
    }

    fun acceptFriend(id: String, accept: Boolean) = sessionAction { token, _, _ ->
        friendRefreshRevision += 1
        // Only 36-character ids made of hex digits and dashes are sent. For example, a standard
        // UUID passes, while a 35-character id is rejected locally.
        require(id.matches(Regex("[a-fA-F0-9-]{36}"))) { "好友申请无效，请刷新后重试" }
        val response = api.request("/api/accounts/friends/requests/$id/${if (accept) "accept" else "reject"}", token, "POST")
        coroutineContext.ensureActive()
        state.value = state.value.copy(
            requests = state.value.requests.map { item ->
                if (item.str("id") == id) response.optJSONObject("request") ?: JSONObject(item.toString()).put("status", if (accept) "accepted" else "rejected") else item
            },
            notice = if (accept) "已接受好友申请" else "已拒绝好友申请",
        )
        refreshFriends()
    }

    // Same flow as send, but it also requires the groups feature.
    fun sendGroup(groupId: String, text: String, queued: () -> Unit = {}) = sessionAction { _, _, repository ->
        requireFeature("chat")
        requireFeature("groups")
        requireChatNetwork()
        try {
            repository.sendGroupText(groupId, text) {
                setMessages(repository.visible())
                queued()
            }
        } finally {
            // Show the current messages whether the send succeeded or failed.
            if (coroutineContext.isActive) {
                setMessages(repository.visible())
            }
        }
    }
    // Besides removing the conversation, it hides the peer from recent chats until a later
    // setMessages shows a message from that peer.
    fun deleteConversation(uid: String) = sessionAction { _, _, repository ->
        state.awaitUpdate({ repository.deleteConversation(uid) }) { current, conversations ->
            current.copy(
                conversations = conversations,
                hiddenRecentPeers = current.hiddenRecentPeers + uid,
            )
        }
        refreshUnreadCounts(repository)
    }

  fun joinGroup(uid: String) = sessionAction { _, _, repository ->
    requireFeature("groups")
    val result = repository.joinGroup(uid)
    awaitUpdate(state, { repository.groups() }) { current, groups ->
      current.copy(
        groups = groups,
        notice = if (result.optBoolean("pending")) "\u5165\u7fa4\u7533\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u7ba1\u7406\u5458\u901a\u8fc7" else "\u5df2\u52a0\u5165\u7fa4\u7ec4",
      )
    }
  }

  // Runs the repository action, then reloads the group list into state.
  fun manageGroup(id: String, action: String, payload: JSONObject = JSONObject()) = sessionAction { _, _, repository ->
    repository.manageGroup(id, action, payload)
    awaitUpdate(state, { repository.groups() }) { current, groups -> current.copy(groups = groups) }
  }

  suspend fun refreshCommunity() {
    val session = epoch
    val sessionToken = token
    if (sessionToken.isBlank() || state.value.account == null) return
    // Results are dropped when the session changed while the request was running.
    try {
      val response = api.request("/api/social/client-state", sessionToken)
      coroutineContext.ensureActive()
      if (session == epoch && sessionToken == token) state.value = state.value.copy(community = response)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A failure sets community to an empty object, so canModerate reads as false until the next
      // successful load.
      if (session == epoch && sessionToken == token) state.value = state.value.copy(community = JSONObject())
    }
  }

  suspend fun reviewCommunity(id: String, promotion: Boolean, reason: String, note: String) {
    val session = epoch
    val sessionToken = token
    if (sessionToken.isBlank()) error("请先登录")
    // Moderation needs canModerate from the last community load, while reporting a promotion does
    // not.
    if (!promotion && !state.value.community.optBoolean("canModerate")) error("审核权限已撤销，请刷新后重试")
    val path = if (promotion) "/api/social/promotions/$id/report" else "/api/social/moderation/$id"
    val body = obj("reason" to reason, "note" to note.trim())
    api.request(path, sessionToken, "POST", body)
    coroutineContext.ensureActive()
    // Only moderation removes the post locally, after success and only in the same session.
    // Invalidating the feed read stops a running load from bringing the post back.
    if (session != epoch || sessionToken != token) error("账号已切换")
    if (promotion) return
    invalidateFeedRead()
    state.value = state.value.copy(posts = state.value.posts.filterNot { post -> str(post, "id") == id })
  }

    // The ticket is taken before the session action starts, so a newer loadFeed call supersedes
    // this one even if it has not run yet. Switching mode clears both lists, and repeating the
    // same mode keeps them while reloading.
    fun loadFeed(mode: String) {
        val request = feedRequests.begin()
        sessionAction(false) { token, _, repository ->
            if (!feedRequests.isCurrent(request)) return@sessionAction
            state.value = state.value.copy(
                posts = if (mode == state.value.feedMode) state.value.posts else emptyList(),
                xPosts = if (mode == state.value.feedMode) state.value.xPosts else emptyList(),
                feedMode = mode,
                feedLoading = true,
            )
            val social = SocialRepository(api, repository.identity, token)

            // Up to three attempts; waits 350 ms, then 700 ms between failures.
            suspend fun readFeed(): List<JSONObject> {
                var lastError: Throwable? = null
                repeat(3) { attempt ->
                    try {
                        return if (mode == "x") {
                            // The x feed is requested without the session token. Other modes go
                            // through SocialRepository with the session's identity and token.
                            api.request("/api/social/x-feed?limit=24").list("posts")
                        } else {
                            social.feed(mode)
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        lastError = e
                        if (attempt < 2) delay((attempt + 1) * 350L)
                    }
                }
                // After three failures, the last error is thrown. The fallback exception applies
                // only if no error was recorded.
                throw lastError ?: IllegalStateException("\u52a8\u6001\u52a0\u8f7d\u5931\u8d25")
            }

            try {
                // The result reaches state only through this callback. Non-x posts are filtered by
                // the blocks current at the time they arrive.
                feedRequests.load(request, { readFeed() }) { list ->
                    state.value = if (mode == "x") {
                        state.value.copy(xPosts = list)
                    } else {
                        state.value.copy(posts = SocialBlockPolicy.posts(list, state.value.blocks))
                    }
                }
            } finally {
                // A superseded request leaves the loading flag to the newer one.
                if (feedRequests.isCurrent(request)) {
                    state.value = state.value.copy(feedLoading = false)
                }
            }
        }
    }

    // The repository registers before posting. The new post goes to the front of the feed,
    // replacing any entry with the same id, and done runs only after that.
    fun publishPost(text: String, image: String = "", done: () -> Unit = {}) {
        sessionAction { _, _, repository ->
            requireFeature("social")
            repository.register()
            val post = SocialRepository(api, repository.identity).create(text, image)
            invalidateFeedRead()
            state.value = state.value.copy(
                posts = listOf(post) + state.value.posts.filter { it.str("id") != post.str("id") },
            )
            done()
        }
    }

    fun deletePost(post: JSONObject) {
        sessionAction { _, _, repository ->
            DeletePostAction(post, this@AppModel)(repository)
        }
    }

    // The selected order is swapped for its fresh copy from the server list. If the list no longer
    // contains it, the old object is kept.
    fun loadWallet() = sessionAction { credential, _, _ ->
        val nextLedger = api.request("/api/accounts/ledger", credential)
        val nextOrders = api.request("/api/accounts/deposit", credential)
        val selected = state.value.selectedOrder?.let { current -> nextOrders.list("orders").firstOrNull { it.str("id") == current.str("id") } ?: current }
        state.value = state.value.copy(ledger = nextLedger, deposits = nextOrders, selectedOrder = selected)
    }

    // tryLock drops a second deposit while one is running. The server's deposit settings are
    // checked for availability, and their decimals value, 6 if absent, is used to parse the
    // amount.
    fun createDeposit(displayAmount: String) = sessionAction { credential, currentAccount, _ ->
        if (!depositLock.tryLock()) return@sessionAction
        try {
            val deposit = api.request("/api/accounts/deposit", credential).map("deposit")
            check(DepositPolicy.available(deposit)) { "充值到账通道尚未就绪，请勿转账" }
            val amount = AtomicAmount.parse(displayAmount, deposit.optInt("decimals", 6))
            // depositIntents supplies the reference for this account and amount. It is sent both
            // as clientReference and as the idempotency value, so a retried tap can reuse it.
            val reference = depositIntents.reference(currentAccount.str("id"), amount)
            val response = api.request(
                "/api/accounts/deposit",
                credential,
                method = "POST",
                body = obj("amountAtomic" to amount, "clientReference" to reference),
                idempotency = reference,
            )
            val order = response.map("order")
            // The order must echo the reference that was sent before it is shown and the intent is
            // marked acknowledged.
            check(order.str("id").isNotBlank() && order.str("clientReference") == reference) { "订单返回不匹配，请刷新记录核对" }
            state.value = state.value.copy(selectedOrder = order)
            depositIntents.acknowledged(currentAccount.str("id"), reference)
            // loadWallet starts a separate session action, so it runs after this one instead of
            // inside the lock.
            loadWallet()
        } finally { depositLock.unlock() }
    }

    fun selectOrder(order: JSONObject) { state.value = state.value.copy(selectedOrder = order) }

    internal suspend fun chatTranslationRequest(path: String, method: String, body: JSONObject?): JSONObject {
        val requestEpoch = epoch
        val credential = token
        check(credential.isNotBlank()) { "请先登录" }
        // Only the translation endpoint, or a GET of a 64-hex AI job, is allowed. Only POST
        // requests need blue membership.
        require(path == "/api/accounts/android/chat-translation" || (method == "GET" && Regex("/api/ai/jobs/[a-f0-9]{64}").matches(path)))
        if (method == "POST") check(AndroidCommercialCatalog.hasBlueMembership(state.value.membership)) { "聊天翻译需要会员" }
        val result = api.request(path, credential, method, body, body?.str("requestId"))
        coroutineContext.ensureActive()
        // The account may have changed while the request was in flight.
        check(requestEpoch == epoch && credential == token) { "账号已切换" }
        return result
    }

    // Fetches the AI config and republishes stored conversations and whether a pending request
    // exists. A different account first gets a new conversation id and loses any temporary state.
    fun loadAI() = sessionAction { credential, currentAccount, _ ->
        if (aiConversationAccount != currentAccount.str("id")) {
            aiConversationAccount = currentAccount.str("id")
            aiConversationId = uuid(); ephemeralAIPending = null; aiEphemeral = false
        }
        val config = api.request("/api/ai/config", credential)
        coroutineContext.ensureActive()
        state.value = state.value.copy(aiConfig = config, aiConversations = readAIConversations(currentAccount.str("id")), aiHasPendingRequest = vault.get("aiPending.${currentAccount.str("id")}") != null)
    }

    // In-memory temporary requests take priority over the stored one. A stored record that fails
    // to parse means there is nothing to recover. The fields are replayed into askAI so its
    // duplicate check matches the original request.
    fun recoverPendingAI() {
        val account = state.value.account ?: return
        // Fall back to the request stored for this account when nothing is held in memory
        val pending = ephemeralAIPending ?: vault.get("aiPending.${account.str("id")}")?.let {
            runCatching { JSONObject(it) }.getOrNull()
        } ?: return
        val action = pending.str("action")
        val prompt = pending.str("prompt")
        val image = pending.str("image")
        val tier = pending.str("tier")
        val body = pending.optJSONObject("body")
        askAI(
            action,
            prompt,
            image,
            tier,
            body?.optString("webSearchConsentVersion")?.takeIf(String::isNotBlank),
            body?.optString("imageSize").orEmpty(),
            body?.optInt("videoSeconds", 0) ?: 0,
            body?.optString("videoSize").orEmpty(),
            body?.optBoolean("temporaryAIRequest") ?: false,
        )
    }

    // Accepting stores the config's consent version for the current account. Declining only hides
    // the prompt, leaving consent unchanged.
    fun consentAI(accepted: Boolean) {
        if (accepted) {
            val version = state.value.aiConfig.str("consentVersion")
            consent = version
            require(version.isNotBlank())
            vault.put("aiConsent.${state.value.account?.let { account -> account.str("id") }}", version)
        }
        state.value = state.value.copy(needsAIConsent = false)
    }

    // Flow: take the AI lock, refresh config, check consent and options, persist a pending record,
    // create the job, then poll it to the end. finished, when given, is called exactly once from
    // finally with the answer text or a failure.
    fun askAI(
        action: String,
        prompt: String,
        image: String = "",
        tier: String = "basic",
        webSearchConsentVersion: String? = null,
        imageSize: String = "",
        videoSeconds: Int = 0,
        videoSize: String = "",
        temporary: Boolean = false,
        finished: ((Result<String>) -> Unit)? = null,
        interactiveOwner: String? = null,
    ) = sessionAction(false) { sessionToken, account, _ ->
        if (!aiLock.tryLock()) {
            finished?.invoke(Result.failure(IllegalStateException("请等待当前 AI 回答完成")))
            return@sessionAction
        }
        // The coroutine job and owner are recorded so discardTemporaryAIConversation and
        // stopInteractiveAI can cancel this request.
        val startGeneration = epoch
        val operation = coroutineContext[Job]
        aiOperation = operation
        aiOperationOwner = interactiveOwner
        aiActiveJobId = null
        state.value = state.value.copy(aiBusy = true)
        val accountId = str(account, "id")
        val pendingName = "aiPending.$accountId"
        var result: Result<String>? = null
        try {
            val config = api.request("/api/ai/config", sessionToken)
            coroutineContext.ensureActive()
            check(startGeneration == epoch) { "账号已切换" }
            state.value = state.value.copy(aiConfig = config)
            val capabilities = AICapabilities(config)
            // A request is temporary only if asked for and the config supports personal features.
            // Otherwise its pending record goes to the vault.
            aiEphemeral = temporary && capabilities.personal
            check(config.optBoolean("available")) { str(config, "message", "AI 服务暂不可用") }
            val expectedConsent = str(config, "consentVersion")
            val activeConsent = consent
            // Missing or outdated consent returns quietly with the consent prompt shown. finished
            // then receives the fallback failure from finally.
            if (activeConsent != expectedConsent || activeConsent.isBlank()) {
                state.value = state.value.copy(needsAIConsent = true)
                return@sessionAction
            }
            require(tier == "basic" || tier == "advanced")
            if (action == "search") {
                val search = config.optJSONObject("webSearch")
                check(search != null && search.optBoolean("available")) { "联网查询尚未开放" }
                check(
                    !webSearchConsentVersion.isNullOrBlank() &&
                        webSearchConsentVersion == search.optString("consentVersion"),
                ) { "请先确认本次联网查询" }
                // The byte limit is the smaller of 3000 and the config's maxQueryBytes. For
                // example, a config of 5000 still caps the query at 3000 bytes, while 2000 caps it
                // at 2000.
                require(
                    image.isBlank() &&
                        prompt.toByteArray().size <= minOf(3000, search.optInt("maxQueryBytes", 3000)),
                ) { "联网查询只发送本次简短问题，请移除图片并缩短内容" }
            }
            // An advanced request also needs advancedAllowed in the config.
            val advanced = capabilities.advanced(action, tier == "advanced")
            check(!advanced || config.optBoolean("advancedAllowed")) { "本期高级体验额度已用完" }
            if (action == "video") {
                check(config.optBoolean("videoAvailable")) { "视频生成尚未开放" }
                require(image.isBlank()) { "视频生成暂不支持参考图片" }
                // Zero seconds and an empty size mean "use the default"; any other value must be
                // one the config offers.
                require(videoSeconds == 0 || videoSeconds in capabilities.videoDurations) { "请选择受支持的视频规格" }
                require(videoSize.isBlank() || videoSize in capabilities.videoSizes) { "请选择受支持的视频规格" }
            }
            if (action == "image" && imageSize.isNotBlank()) {
                require(imageSize in capabilities.imageSizes) { "请选择受支持的图片尺寸" }
            }
            val existing =
                if (aiEphemeral) {
                    ephemeralAIPending
                } else {
                    vault.get(pendingName)?.let { runCatching { JSONObject(it) }.getOrNull() }
                }
            // A pending record that was never confirmed must match this request's action, prompt,
            // image and tier. Its requestId and body are then reused, so a retry repeats the same
            // request instead of starting a second one.
            if (existing != null) {
                check(
                    str(
                        existing,
                        "action",
                    ) == action && str(existing, "prompt") == prompt && str(existing, "image") == image && str(existing, "tier") == tier,
                ) { "上一个请求结果未确认，请先重试原问题，避免重复扣减额度" }
            }
            val requestId =
                existing?.let { str(it, "requestId") }
                    .orEmpty()
                    .ifBlank { "android-ai-${uuid()}" }
            // contextLimits gives the maximum message count and byte size of the history sent
            // along. Search requests send no history.
            val limits = capabilities.contextLimits(advanced)
            val context =
                AIConversationContext.build(
                    history =
                        if (action == "search") {
                            emptyList()
                        } else {
                            state.value.aiMessages.map {
                                AIContextMessage(str(it, "role"), str(it, "text"))
                            }
                        },
                    latest = prompt,
                    maxMessages = limits.first,
                    maxBytes = limits.second,
                )
            val contextMessages =
                json(
                    context.map {
                        obj(
                            "role" to it.role,
                            "text" to it.text,
                        )
                    },
                )
            val body =
                existing?.optJSONObject("body") ?: obj(
                    "requestId" to requestId,
                    "action" to action,
                    "tier" to if (advanced) "advanced" else "basic",
                    "consentVersion" to consent,
                    "messages" to contextMessages,
                    "images" to JSONArray(if (image.isNotBlank()) listOf(image) else emptyList<String>()),
                )
            // The optional fields are added only to a newly built body, since a reused body
            // already has them.
            if (existing == null) {
                if (action == "search") {
                    body.put("webSearchConsentVersion", webSearchConsentVersion)
                }
                if (capabilities.modern != null) {
                    body.put("experienceVersion", str(requireNotNull(capabilities.modern), "version"))
                }
                if (action == "image" && capabilities.defaultImageSize.isNotBlank()) {
                    body.put("imageSize", imageSize.ifBlank { capabilities.defaultImageSize })
                }
                if (action == "video") {
                    body.put("videoSeconds", videoSeconds.takeIf { it > 0 } ?: capabilities.defaultVideoSeconds)
                    // With no size chosen, the first size in the config is used, or "720x1280" if
                    // the config lists none.
                    body.put("videoSize", videoSize.ifBlank { capabilities.videoSizes.firstOrNull() ?: "720x1280" })
                }
                if (capabilities.economy && AICapabilities.category(action) == "text") {
                    body.put("useTrial", false)
                }
                if (capabilities.personal) {
                    body.put("temporaryAIRequest", temporary)
                }
            }
            // Kept until the server has accepted the job, so a retry reuses the same request.
            val pendingRecord =
                obj(
                    "requestId" to requestId,
                    "action" to action,
                    "prompt" to prompt,
                    "image" to image,
                    "tier" to tier,
                    "body" to body,
                )
            if (!aiEphemeral) {
                vault.put(pendingName, pendingRecord.toString())
            } else {
                ephemeralAIPending = pendingRecord
            }
            val created =
                try {
                    // The requestId is also the idempotency value, so resending after a lost
                    // response refers to the same job.
                    api.request("/api/ai/jobs", sessionToken, "POST", body, requestId)
                } catch (error: ApiFailure) {
                    // AIRequestRecovery decides, from status and code, whether this failure means
                    // the request was definitely not accepted. If so, the pending record is
                    // dropped and a retry may start fresh.
                    if (AIRequestRecovery.clearsPending(error.status, error.code)) {
                        if (aiEphemeral) ephemeralAIPending = null else vault.put(pendingName, null)
                    }
                    throw error
                }
            coroutineContext.ensureActive()
            val job = map(created, "job")
            val jobId = str(job, "id")
            // A malformed job id fails here while the pending record is still stored, so the
            // request can be recovered rather than sent again.
            check(Regex("[a-f0-9]{64}").matches(jobId)) { "任务响应不完整，请恢复未确认请求" }
            aiActiveJobId = str(job, "id")
            rememberAIJob(account, job, prompt)
            if (!aiEphemeral) {
                vault.put(pendingName, null)
            } else {
                ephemeralAIPending = null
            }
            // The user's message joins the conversation only after the server has accepted the
            // job.
            state.value =
                state.value.copy(
                    aiMessages =
                        state.value.aiMessages +
                            obj(
                                "role" to "user",
                                "text" to prompt,
                            ),
                )
            rememberAIConversation(str(account, "id"))
            // Returns after the job ends or polling gives up. The result is read from aiJob, which
            // polling keeps up to date.
            pollAI(sessionToken, account, job)
            val aiJob = state.value.aiJob
            result =
                if (aiJob != null && str(aiJob, "id") == str(job, "id") &&
                    str(aiJob, "status") == "completed"
                ) {
                    Result.success(str(aiJob, "text"))
                } else {
                    Result.failure(
                        IllegalStateException(
                            aiJob?.let { str(it, "message") }.orEmpty().ifBlank { "本次回答未完成，请重试" },
                        ),
                    )
                }
        } catch (error: Exception) {
            result = Result.failure(error)
            throw error
        } finally {
            // Clears the operation fields only if they still belong to this call.
            if (aiOperation == operation) {
                aiOperation = null
                aiOperationOwner = null
                aiActiveJobId = null
            }
            aiLock.unlock()
            // Within the same session, the busy flag is cleared and the pending flag recomputed
            // from memory and the vault.
            if (epoch == startGeneration) {
                state.value =
                    state.value.copy(
                        aiBusy = false,
                        aiHasPendingRequest = ephemeralAIPending != null || vault.get(pendingName) != null,
                    )
            }
            // A null result means the consent return happened, since any exception already set a
            // failure.
            finished?.invoke(result ?: Result.failure(IllegalStateException("请先确认 AI 授权后再开始")))
        }
    }

    // Lets one live-assistance owner at a time turn askAI into a suspending call. A blank or
    // failed answer resumes it with CancellationException. If the caller is cancelled,
    // stopInteractiveAI runs for this owner.
    internal suspend fun interactiveAIReply(owner: String, action: String, prompt: String, image: String = "", temporary: Boolean = false): String {
        if (state.value.account == null) throw IllegalStateException("请先登录")
        if (interactiveAIOwner != null && interactiveAIOwner != owner) throw IllegalStateException("已有实时协助正在运行")
        if (state.value.aiBusy) throw IllegalStateException("请等待当前 AI 回答完成")
        interactiveAIOwner = owner
        try {
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { viewModelScope.launch { stopInteractiveAI(owner) } }
                askAI(action, prompt, image, temporary = temporary, finished = { result ->
                    val reply = result.getOrNull()
                    when {
                        // finished may arrive after the continuation was cancelled, so it must not
                        // be resumed again.
                        !continuation.isActive -> Unit
                        reply?.isNotBlank() == true -> continuation.resume(reply)
                        else -> continuation.resumeWithException(CancellationException("实时协助已取消"))
                    }
                }, interactiveOwner = owner)
            }
        } finally {
            // The owner is released only if AI is idle, because a cancelled caller can return
            // while the job is still running.
            if (interactiveAIOwner == owner && !state.value.aiBusy) interactiveAIOwner = null
        }
    }

    // The local coroutine and server job are cancelled only when InteractiveAIPolicy allows this
    // owner to stop the current operation. Otherwise only the ownership is released.
    internal fun stopInteractiveAI(owner: String) {
        if (interactiveAIOwner != owner) return
        val mayCancel = InteractiveAIPolicy.mayCancelRequest(owner, aiOperationOwner)
        val job = if (mayCancel) aiActiveJobId else null
        if (mayCancel) aiOperation?.cancel()
        interactiveAIOwner = null
        // The job id is captured before cancelling, because askAI's finally clears aiActiveJobId.
        job?.let { id -> sessionAction(showLoading = false) { sessionToken, _, _ -> api.request("/api/ai/jobs/$id/cancel", sessionToken, "POST") } }
    }

    internal suspend fun createScreenAssistance(prompt: String): JSONObject {
        val start = epoch
        val currentToken = token
        if (currentToken.isBlank()) throw IllegalStateException("请先登录")
        if (!InteractiveAIPolicy.promptValid(prompt)) throw IllegalArgumentException("请用简短文字说明本次屏幕协助问题")
        // Consent is read before the config request and must still match the fetched
        // consentVersion afterwards.
        val consent = this.consent
        val config = api.request("/api/ai/config", currentToken)
        if (!config.optBoolean("available") || !config.optBoolean("screenAvailable")) throw IllegalStateException("屏幕协助尚未开放")
        coroutineContext.ensureActive()
        if (start != epoch || currentToken != token) throw IllegalStateException("账号已切换")
        if (consent.isBlank() || consent != config.str("consentVersion")) throw IllegalStateException("请先在 AI 页面确认服务授权")
        val grant = api.request("/api/ai/screen-sessions", currentToken, "POST", obj("consentVersion" to consent, "screenConsent" to true, "prompt" to prompt.trim()))
        if (start == epoch && currentToken == token && coroutineContext.isActive) return grant
        // The account changed or the caller was cancelled: release the session that was just granted.
        withContext(NonCancellable) { runCatching { api.request("/api/ai/screen-sessions/${grant.str("id")}", currentToken, "DELETE") } }
        throw CancellationException("账号已切换")
    }

    internal fun refreshScreenAssistance() = sessionAction(showLoading = false) { token, me, _ ->
        // Skip this refresh when another one is still running.
        if (!screenRefreshLock.tryLock()) return@sessionAction
        try {
            // This local state is the screen-assistance snapshot and shadows the model's field,
            // which the loop reaches as this.state.
            val state = ScreenAssistance.state.value
            if (state.accountId != me.str("id") || state.sessionId.isBlank()) return@sessionAction
            val jobs = mutableListOf<String>()
            // true only when jobs exist and none of them is still queued, running or cancelling.
            var active = state.jobs.isNotEmpty()
            var problem = false
            state.jobs.forEach { id ->
                val job = api.request("/api/ai/jobs/$id", token).map("job")
                coroutineContext.ensureActive()
                // The account changed while polling, so nothing from this run is applied.
                if (this.state.value.account?.str("id") != me.str("id")) return@sessionAction
                check(job.str("id") == id) { "屏幕分析响应不完整" }
                rememberScreenJob(me, job, "屏幕协助：${state.question}")
                if (job.str("status") in setOf("queued", "running", "cancelling")) active = false
                if (job.str("status") in setOf("failed", "cancelled")) problem = true
                // answers holds the texts of completed jobs in the snapshot's job order. Failed or
                // cancelled jobs set the problem flag.
                if (job.str("status") == "completed" && job.str("text").isNotBlank()) jobs += job.str("text")
            }
            val latest = ScreenAssistance.state.value
            // The assistance session changed during the requests, so these answers belong to an
            // old session.
            if (latest.accountId != state.accountId || latest.sessionId != state.sessionId) return@sessionAction
            ScreenAssistance.state.value = ScreenAssistance.state.value.copy(answers = jobs)
            ScreenAssistance.grant?.let { grant ->
                if (active && grant.id == state.sessionId && state.frames >= grant.maxFrames) {
                    ScreenAssistance.stop(getApplication(), sessionId = state.sessionId)
                    ScreenAssistance.state.value = ScreenAssistance.state.value.copy(
                        message = "本轮画面分析已结束",
                        error = if (problem) "部分画面未完成，可在任务历史查看状态" else "",
                    )
                }
            }
        } finally {
            screenRefreshLock.unlock()
        }
    }

    // History keeps at most 30 entries, newest first, with the prompt cut to 500 and the text to
    // 2000 characters. The entry is written to the vault and then to state, and only for the same
    // account.
    private fun rememberScreenJob(me: JSONObject, job: JSONObject, prompt: String) {
        if (this.state.value.account?.str("id") != me.str("id")) return
        val entry = obj("id" to job.str("id"), "action" to job.str("action"), "status" to job.str("status"), "prompt" to prompt.take(500), "text" to job.str("text").take(2000), "createdAt" to job.str("createdAt"))
        val jobs = (listOf(entry) + this.state.value.aiHistory.filterNot { it.str("id") == job.str("id") }).take(30)
        vault.put("aiHistory.${me.str("id")}", obj("jobs" to json(jobs)).toString())
        this.state.value = this.state.value.copy(aiHistory = jobs)
    }

    private fun rememberAIJob(me: JSONObject, job: JSONObject, prompt: String = "") {
        // Temporary jobs update only the visible job and never reach stored history.
        if (aiEphemeral) { this.state.value = this.state.value.copy(aiJob = job); return }
        val old = this.state.value.aiHistory.firstOrNull { it.str("id") == job.str("id") }
        // A later update with no prompt keeps the prompt stored earlier for the same job id.
        val entry = obj("id" to job.str("id"), "action" to job.str("action"), "status" to job.str("status"), "prompt" to prompt.ifBlank { old?.str("prompt").orEmpty() }.take(500), "text" to job.str("text").take(2000), "createdAt" to job.str("createdAt"))
        val jobs = (listOf(entry) + this.state.value.aiHistory.filterNot { it.str("id") == job.str("id") }).take(30)
        vault.put("aiHistory.${me.str("id")}", obj("jobs" to json(jobs)).toString())
        this.state.value = this.state.value.copy(aiHistory = jobs, aiJob = job)
    }

    /**
     * Follows an AI job until it ends, updates the app state with the outcome,
     * and then refreshes the AI config.
     */
    private suspend fun pollAI(token: String, account: JSONObject, initial: JSONObject) {
        var job = initial
        // Streaming is tried only for text-type jobs still queued or running, and only for up to
        // 45,000 ms. Stream errors are swallowed, and the polling below picks up from the last job
        // seen.
        if (AICapabilities(state.value.aiConfig).streaming &&
            job.str("action") !in setOf("image", "video") &&
            job.str("status") in setOf("queued", "running")
        ) {
            try {
                withTimeoutOrNull(45_000) {
                    api.aiEvents(token, job.str("id")).collect { event ->
                        when (event.str("type")) {
                            "job", "complete", "final" -> job = event.map("job")
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            rememberAIJob(account, job)
        }
        // At most 180 polls, spaced 10,000 ms for video, 2,000 ms for image and 500 ms otherwise.
        // That is about 30 minutes, 6 minutes or 90 seconds of waiting before polling stops and a
        // notice is shown.
        repeat(180) {
            if (job.str("status") !in setOf("running", "cancelling", "queued")) return@repeat
            delay(if (job.str("action") == "video") 10_000 else if (job.str("action") == "image") 2_000 else 500)
            job = api.request("/api/ai/jobs/${job.str("id").segment()}", token).map("job")
            currentCoroutineContext().ensureActive()
            rememberAIJob(account, job)
        }
        // Any earlier answer with the same job id is replaced, so resuming a job does not
        // duplicate its reply.
        if (job.str("status") == "completed") {
            val answer = obj(
                "role" to "assistant",
                "text" to job.str("text").ifBlank { "生成完成" },
                "jobId" to job.str("id"),
                "sources" to job.optJSONArray("sources"),
                "searched" to job.takeIf { it.has("searched") }?.optBoolean("searched"),
            )
            state.value = state.value.copy(
                aiMessages = state.value.aiMessages.filter { it.str("jobId") != job.str("id") } + answer,
            )
        } else if (job.str("status") !in setOf("cancelled", "cancelling")) {
            state.value = state.value.copy(
                notice = job.str("message").ifBlank { "任务仍在服务端处理，可从任务记录继续查看" },
            )
        }
        rememberAIConversation(account.str("id"))
        // Refreshed at the end so quota fields such as advancedAllowed reflect the finished job.
        state.value = state.value.copy(aiConfig = api.request("/api/ai/config", token))
    }

    // Reattaches to an existing job from history. It is always treated as non-temporary and is
    // ignored while another AI job holds the lock.
    fun resumeAI(id: String) = sessionAction(showLoading = false) { token, account, _ ->
        if (!aiLock.tryLock()) return@sessionAction
        aiEphemeral = false
        val base = epoch
        state.value = state.value.copy(aiBusy = true)
        try {
            val job = api.request("/api/ai/jobs/${id.segment()}", token).map("job")
            rememberAIJob(account, job)
            pollAI(token, account, job)
        } finally {
            aiLock.unlock()
            if (epoch == base) state.value = state.value.copy(aiBusy = false)
        }
    }

    // Ignored while AI is busy. Otherwise it starts a new id, so the next save creates a separate
    // stored conversation.
    fun newAIConversation() {
        if (state.value.aiBusy) return
        aiConversationId = uuid()
        aiEphemeral = false
        ephemeralAIPending = null
        state.value = state.value.copy(aiMessages = listOf(), aiJob = null)
    }

    // Unreadable or malformed stored data yields an empty list. At most 30 conversations are
    // returned.
    private fun readAIConversations(accountID: String): List<JSONObject> = runCatching {
        val root = JSONObject(vault.get("aiConversations.$accountID") ?: "{}")
        val array = root.optJSONArray("conversations")
        buildList { for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)?.let(::add) }.take(30)
    }.getOrDefault(emptyList())

    // Saves only non-temporary, non-empty conversations for the signed-in account. The title is
    // the first user message cut to 80 characters, and only the last 80 messages are stored.
    private fun rememberAIConversation(accountID: String) {
        if (aiEphemeral || state.value.aiMessages.isEmpty() || state.value.account?.str("id") != accountID) return
        if (aiConversationId.isBlank()) aiConversationId = uuid()
        val item = obj(
            "id" to aiConversationId,
            "title" to (state.value.aiMessages.firstOrNull { it.str("role") == "user" }?.str("text")?.take(80).orEmpty().ifBlank { "AI 对话" }),
            "messages" to json(state.value.aiMessages.takeLast(80))
        )
        var entries = (listOf(item) + readAIConversations(accountID).filter { it.str("id") != aiConversationId }).take(30)
        // Drop the oldest conversations until the stored payload fits the size limit.
        while (entries.size > 1 && obj("conversations" to json(entries)).toString().toByteArray().size > 2_000_000) entries = entries.dropLast(1)
        vault.put("aiConversations.$accountID", obj("conversations" to json(entries)).toString())
        state.value = state.value.copy(aiConversations = entries)
    }

    fun selectAIConversation(id: String) {
        if (state.value.aiBusy) return
        val account = state.value.account?.str("id") ?: return
        val conversation = readAIConversations(account).firstOrNull { it.str("id") == id } ?: return
        aiConversationId = id
        aiEphemeral = false
        ephemeralAIPending = null
        state.value = state.value.copy(
            aiMessages = buildList {
                val array = conversation.optJSONArray("messages")
                for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)?.let(::add)
            },
            aiJob = null
        )
    }

    // Also removes history entries for every job id referenced by the conversation's messages.
    // Deleting the open conversation starts a new one.
    fun deleteAIConversation(id: String) {
        if (state.value.aiBusy) return
        val account = state.value.account?.str("id") ?: return
        val records = readAIConversations(account)
        val jobIds = records.firstOrNull { it.str("id") == id }
            ?.optJSONArray("messages")
            ?.let { messages ->
                (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.str("jobId")?.takeIf(String::isNotBlank) }
            }
            ?.toSet()
            .orEmpty()
        val history = state.value.aiHistory.filterNot { it.str("id") in jobIds }
        vault.put("aiHistory.$account", obj("jobs" to json(history)).toString())
        val remaining = records.filter { it.str("id") != id }
        vault.put("aiConversations.$account", obj("conversations" to json(remaining)).toString())
        state.value = state.value.copy(aiHistory = history, aiConversations = remaining)
        if (id == aiConversationId) newAIConversation()
    }

    fun discardTemporaryAIConversation() {
        if (!aiEphemeral) return
        aiOperation?.cancel()
        ephemeralAIPending = null
        state.value = state.value.copy(aiMessages = listOf(), aiJob = null)
        aiEphemeral = false
    }

    // Only asks the server to cancel. The polling in askAI or resumeAI sees the new status and
    // finishes.
    fun cancelAI() = sessionAction {
            token, _, _ ->
        state.value.aiJob?.str("id")?.let { api.request("/api/ai/jobs/$it/cancel", token, method = "POST") }
    }

    fun feedbackAI(id: String, reason: String) = sessionAction(showLoading = false) { token, _, _ ->
        api.request("/api/ai/jobs/${id.segment()}/feedback", token, method = "POST", body = obj("reason" to reason))
    }

    // Only the personalization and memory endpoints may be called through this path.
    internal suspend fun personalAIRequest(path: String, method: String, body: JSONObject?): JSONObject {
        // For example, "/api/ai/memories/" followed by a 36-character hex-and-dash id passes. Any
        // other path fails require before a request is made.
        require(path == "/api/ai/personalization" || path == "/api/ai/memories" || Regex("""/api/ai/memories/[a-fA-F0-9-]{36}""").matches(path))
        val requestEpoch = epoch
        val snapshot = token.takeIf(String::isNotBlank) ?: error("请先登录")
        return api.request(path, snapshot, method, body).also {
            currentCoroutineContext().ensureActive()
            // Discard the response if the account changed while the request was running.
            check(requestEpoch == epoch && snapshot == token) { "账号已切换" }
        }
    }

    // After the update, refresh reloads the account so the new profile reaches state.
    fun profile(nickname: String, bio: String, avatar: String? = null) = sessionAction { snapshot, _, _ ->
        profileMutation {
            api.request(
                "/api/profile",
                snapshot,
                "PUT",
                JSONObject().put("nickname", nickname).put("bio", bio).put("avatar", avatar),
            )
        }
        refresh()
    }

    fun loadProfileCover() = sessionAction(showLoading = false) { snapshot, current, _ ->
        val cover = current.map("profile").map("cover")
        val preset = cover.str("presetId")
        // A non-empty preset means no custom image is shown, so the stored image is cleared and
        // nothing is fetched; a cover with no presetId is an uploaded photo.
        if (preset.isNotEmpty()) {
            state.value = state.value.copy(profileCoverImage = "")
            return@sessionAction
        }
        // The revision is captured from the account before loading and compared with both the
        // current account and the loaded cover.
        val expected = cover.str("revision")
        val loaded = api.request(
            "/api/accounts/${segment(current.str("uid"))}/cover",
            snapshot,
        )
        currentCoroutineContext().ensureActive()
        // Only apply the image if the cover was not replaced while it was loading.
        val activeRevision = state.value.account?.map("profile")?.map("cover")?.str("revision")
        if (activeRevision == expected && loaded.map("cover").str("revision") == expected) {
            state.value = state.value.copy(profileCoverImage = loaded.str("imageDataUrl"))
        }
    }

    // done runs as soon as the update request succeeds, before refresh has reloaded the account.
    fun updateProfileCover(presetId: String? = null, imageDataUrl: String? = null, done: () -> Unit = {}) = sessionAction { snapshot, _, _ ->
        profileMutation {
            val cover = JSONObject().put("presetId", presetId).put("imageDataUrl", imageDataUrl)
            api.request("/api/profile/cover", snapshot, "PUT", cover).also { done() }
        }
        refresh()
    }

    fun setAppearance(value: String) {
        require(value in setOf("system", "dark", "light"))
        // The vault is written first. If it throws, the observable appearance keeps its old value.
        vault.put("appearance", value)
        appearance.value = value
    }

    fun loadSecurity() = sessionAction { snapshot, _, _ ->
        state.awaitUpdate({ api.request("/api/security", snapshot) }) { current, security ->
            current.copy(security = security)
        }
    }

    // Returns null while signed out, and rejects the bytes if the session changed during the read.
    suspend fun cachedMediaBytes(message: NativeMessage): ByteArray? {
        val requestEpoch = epoch
        val bytes = chat?.cachedMedia(message)
        currentCoroutineContext().ensureActive()
        check(requestEpoch == epoch) { "账号已切换" }
        return bytes
    }

    suspend fun mediaBytes(message: NativeMessage): ByteArray {
        val requestEpoch = epoch
        val repository = chat ?: error("请先登录")
        val download = repository.media(message)
        check(requestEpoch == epoch) { "登录状态已变化" }
        return download
    }

    fun createMeeting(title: String) {
        // Passing no link makes meetingAction create a new private room, while a link joins an
        // existing one.
        meetingAction(null, title, "")
    }

    fun joinMeeting(link: String, password: String) {
        meetingAction(link, "DRARAVAN 语音会议", password)
    }

    fun joinGuestMeeting(link: String, password: String, name: String) = launchAction {
        // 已登录用户必须使用账号会议入口。
        check(state.value.account == null) { "已登录，请使用账号加入会议" }
        // 与账号会议入口共用同一把进入锁。
        if (!meetingLock.tryLock()) return@launchAction
        try {
            check(meeting == null && state.value.call == null) { "请先结束当前语音会话" }
            val generation = epoch
            // The entry number and job are recorded so leaveMeeting can invalidate and cancel this
            // attempt.
            val entry = ++meetingEntryGeneration
            meetingEntryJob = coroutineContext[Job]
            val (credentials, invite) = MeetingCredentials.invitation(link)
            val service = GuestMeetingService(api, vault)
            val access = service.join(credentials, invite, password, name)
            // An empty session token makes connectMeeting run the poll under the view-model job
            // instead of sessionJob.
            connectMeeting(credentials, access, "", generation, entry)
        } finally { meetingLock.unlock() }
    }

    // Without a link, this creates an audio meeting with private scope and a participant limit
    // from the membership. With a link, it joins as a video, professional-scope participant using
    // the link's invite token.
    private fun meetingAction(link: String?, title: String, password: String) = sessionAction { token, account, _ ->
        if (!meetingLock.tryLock()) return@sessionAction
        try {
            check(meeting == null) { "请先离开当前会议" }
            check(state.value.call == null) { "请先结束语音通话" }
            val generation = epoch
            val entry = ++meetingEntryGeneration
            meetingEntryJob = coroutineContext[Job]
            val (credentials, invite) = if (link == null) MeetingCredentials.create() to "" else MeetingCredentials.invitation(link)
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
                "inviteToken" to invite, "name" to account.name())
            val access = api.request("/api/accounts/meetings/token", token, "POST", body)
            connectMeeting(credentials, access, token, generation, entry)
        } finally { meetingLock.unlock() }
    }

    // Three guarded phases: start the audio session, connect, then re-check that the entry is
    // still current. Every failure undoes what the earlier phases acquired: admission, audio
    // session or connection.
    private suspend fun connectMeeting(
        credentials: MeetingCredentials,
        access: JSONObject,
        sessionToken: String,
        generation: Long,
        entry: Long,
    ) {
        val service = NativeMeeting(getApplication(), api, sessionToken)
        val owner = try {
            currentCoroutineContext().ensureActive()
            check(epoch == generation && meetingEntryGeneration == entry) { "登录状态或入会请求已变化，请重新加入会议" }
            check(!(access.str("role") == "host" && access.str("meetingScope") == "professional")) { "专业会议请使用电脑端主持" }
            // The callback given to the audio session leaves the meeting when the audio service
            // ends it.
            AudioSessionService.begin(getApplication(), false) { leaveMeeting() }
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
            // A session change, a newer entry or loss of the audio session during connect aborts
            // the join here.
            check(epoch == generation && meetingEntryGeneration == entry && AudioSessionService.isCurrent(owner)) { "语音会话已取消" }
        } catch (exception: Exception) {
            AudioSessionService.end(getApplication(), owner)
            service.close()
            throw exception
        }
        meetingAudioOwner = owner
        meeting = service
        state.value = state.value.copy(
            meeting = service.state.value,
            meetingNotice = "",
            meetingInvitation = null,
            meetingChatOpen = false,
            meetingSpeakers = emptySet(),
            meetingChatDraft = "",
        )
        // The poll runs as a child of sessionJob when sessionToken is set, so cancelling that job
        // stops polling; otherwise it runs under the view model's job.
        val poll = if (sessionToken.isBlank()) viewModelScope.coroutineContext[Job]!! else sessionJob ?: viewModelScope.coroutineContext[Job]!!
        // Refreshes the meeting every 2 s; stops after 6 failed refreshes in a row or 20 s without connected audio.
        meetingPoll = viewModelScope.launch(poll) {
            val media = launch { MediaUpdatesCollector(service, this@AppModel, generation)() }
            var unhealthyAt = 0L
            var failures = 0
            try {
                while (isActive && meeting === service && epoch == generation && !service.state.value.ended) {
                    try {
                        service.refresh()
                        currentCoroutineContext().ensureActive()
                        // Uses elapsedRealtime, which wall-clock changes cannot shift, to time how
                        // long audio has been disconnected.
                        val now = SystemClock.elapsedRealtime()
                        if (service.state.value.connected || service.state.value.ended) unhealthyAt = 0L
                        else {
                            if (unhealthyAt == 0L) unhealthyAt = now
                            // For example, with audio lost at t = 0, a refresh at t = 20,000 ms or
                            // later fails this check. Each later tick fails too, so the sixth
                            // consecutive failure ends the loop.
                            check(now - unhealthyAt < 20_000) { "会议音频重连超时" }
                        }
                        if (epoch == generation) state.value = state.value.copy(meeting = service.state.value)
                        failures = 0
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        failures += 1
                        if (failures >= 6) throw exception
                    }
                    delay(2_000)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                service.close()
                if (epoch == generation) state.value = state.value.copy(meeting = service.state.value, error = exception.message ?: "会议状态同步失败")
            } finally {
                media.cancel()
                service.close()
                if (meeting === service) {
                    meeting = null
                    AudioSessionService.end(getApplication(), owner)
                    meetingAudioOwner = null
                }
            }
        }
    }

    // Guests have no session, so their meeting actions run through launchAction. Signed-in users
    // use sessionAction without the loading indicator.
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
                // The invitation is applied only if the same meeting is still active. A new
                // invitation URL resets the set of friends already invited.
                awaitUpdate(state, { MeetingInvitationLoader(currentMeeting)() }) { current, invitation ->
                    if (meeting == currentMeeting) {
                        current.copy(
                            invite = invitation.url,
                            meetingInvitation = invitation,
                            meetingInviteRecipients = if (current.invite == invitation.url) current.meetingInviteRecipients else setOf(),
                            meetingInviteNotice = "",
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }

    // Sends the invitation as a chat message to selected friends who have not yet received it.
    // Sending stops when the meeting or invitation changes or the invitation expires.
    fun inviteMeetingFriends(selected: Set<String>) {
        sessionAction(false) { _, _, repo ->
            val currentMeeting = meeting ?: return@sessionAction
            val invitation = state.value.meetingInvitation ?: return@sessionAction
            check(invitation.reusable()) { "会议邀请已过期，请重新生成" }
            if (state.value.meetingInviteBusy) return@sessionAction
            val friendIds = state.value.friends.map { it.str("uid") }.toSet()
            val targets = (selected intersect friendIds) - state.value.meetingInviteRecipients
            if (targets.isEmpty()) return@sessionAction
            state.value = state.value.copy(meetingInviteBusy = true, meetingInviteNotice = "")
            var failed = 0
            try {
                for (uid in targets) {
                    currentCoroutineContext().ensureActive()
                    if (meeting != currentMeeting || state.value.meetingInvitation != invitation || !invitation.reusable()) break
                    if (state.value.friends.none { it.str("uid") == uid }) {
                        failed = failed + 1
                        continue
                    }
                    // delivered becomes true once the message is queued, so an error after queuing
                    // is not counted as a failure.
                    var delivered = false
                    try {
                        repo.sendText(
                            uid = uid,
                            text = "邀请你加入 DRARAVAN 会议\n${invitation.url}",
                            afterQueued = {
                                delivered = true
                                if (meeting == currentMeeting && state.value.meetingInvitation == invitation) {
                                    state.value = state.value.copy(
                                        meetingInviteRecipients = state.value.meetingInviteRecipients + uid
                                    )
                                    setMessages(repo.visible())
                                }
                            },
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        if (!delivered) failed = failed + 1
                    }
                    if (meeting == currentMeeting) setMessages(repo.visible())
                }
                // The result notice is shown only if the same meeting and invitation are still
                // current.
                if (meeting == currentMeeting && state.value.meetingInvitation == invitation) {
                    val message = when {
                        !invitation.reusable() -> "会议邀请已过期，请重新生成。"
                        failed == 0 -> "邀请已加入发送队列，可在聊天中查看送达状态。"
                        else -> "部分邀请未加入发送队列，可重试未发送的好友。"
                    }
                    state.value = state.value.copy(meetingInviteNotice = message)
                }
            } finally {
                if (meeting == currentMeeting) {
                    state.value = state.value.copy(meetingInviteBusy = false)
                }
            }
        }
    }

    fun setMeetingChatVisible(visible: Boolean) {
        meeting?.setChatVisible(visible)
    }

    // On each path, the meeting is missing, sending throws, or sending returns, and finished is
    // called once.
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
        // Only the current audio owner with a live meeting may bump the navigation counter the UI
        // watches.
        if (id != meetingAudioOwner || !AudioSessionService.isCurrent(id) || meeting == null) return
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
            // If the meeting was replaced while end() ran, nothing is changed here.
            if (this.meeting !== meeting) return@sessionAction
            state.value = state.value.copy(
                meeting = meeting.state.value,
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
        // Cancelling the entry job stops a join still in connectMeeting, whose entry check would
        // also fail after the generation bump.
        meetingEntryJob?.cancel()
        meetingEntryJob = null
        meeting?.close()
        meeting = null
        stopMeetingAudio()
        state.value = state.value.copy(
            meeting = MeetingState(),
            meetingRoom = "",
            meetingError = null,
            meetingJoining = false,
            meetingInviteRecipients = emptySet(),
            meetingInviteQuery = "",
        )
    }

    private fun stopMeetingAudio() {
        meetingPoll?.cancel()
        meetingPoll = null
        // Called with the current owner, which may be null when no meeting audio is active.
        AudioSessionService.end(getApplication<Application>(), meetingAudioOwner)
        meetingAudioOwner = null
    }

    // Frees files, screen assistance, meeting and call resources, but leaves the token and stored
    // session in place.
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
