package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLease
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.ChatMediaFiles
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.ProfileSnapshotGate
import cc.draravan.nativeapp.domain.SocialBlockPolicy
import cc.draravan.nativeapp.domain.hex
import cc.draravan.nativeapp.domain.sha256
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private val vault: SecretStore
    private val videoFileLeases: ChatMediaFileLeases
    private val videoFileRoot: File
    private val glassEnabled: MutableStateFlow<Boolean>
    private var loadingActions = 0
    private var sessionJob: Job? = null
    private var epoch = 0L
    internal var friendRefreshRevision = 0L
    internal var socialBlockRevision = 0L
        private set
    internal var notificationPreferenceRevision = 0L
    private val chatHistoryClearDates = MutableStateFlow<Map<String, Instant>>(emptyMap())
    private val chatDeletionKeys = MutableStateFlow<Set<String>>(emptySet())

    internal val api: DraravanApi
    private var token: String? = null
    internal val profileSnapshots: ProfileSnapshotGate
    internal val profileWriteLock: Mutex
    private val feedRequests: LatestRequestGate
    private var chat: ChatRepository? = null

    // Each account gets its own video directory, named by the hash of its id.
    internal fun privateVideoDirectory(): File {
        val account = state.value.account?.str("id").orEmpty().ifBlank {
            error("请先登录")
        }
        val id = sha256(account.toByteArray()).hex()
        return File(videoFileRoot, id).also(ChatMediaFiles::prepareDirectory)
    }

    internal suspend fun videoMediaFile(
        message: NativeMessage,
        cachedOnly: Boolean = false,
    ): ChatMediaFileLease? {
        val operationEpoch = epoch
        // With cachedOnly, a missing repository is an ordinary miss and gives null instead of an
        // error.
        val repository = chat ?: if (cachedOnly) return null else error("请先登录")
        val lease = repository.mediaFile(message, privateVideoDirectory(), cachedOnly)
        return try {
            currentCoroutineContext().ensureActive()
            // The lease was opened before this check, so if the session changed or the coroutine
            // was cancelled meanwhile, the catch closes it rather than handing back a file from
            // the old account.
            if (operationEpoch != epoch || repository !== chat) error("登录状态已变化")
            // Only leases that pass the checks are registered with videoFileLeases.
            lease?.let(videoFileLeases::add)
        } catch (error: Throwable) {
            lease?.close()
            throw error
        }
    }

    internal fun invalidateFeedRead() {
        feedRequests.invalidate()
        state.value = state.value.copy(feedLoaded = false)
    }

    internal fun applySocialBlocks(revision: Long, blocks: List<JSONObject>) {
        if (socialBlockRevision != revision) return
        val current = state.value
        state.value = current.copy(
            blocks = blocks,
            posts = SocialBlockPolicy.posts(current.posts, blocks),
            postDetail = SocialBlockPolicy.detail(current.postDetail, blocks),
        )
    }

    internal fun recordSocialBlock(uid: String, blocked: Boolean, record: JSONObject? = null): Long {
        // Bumping the revision makes applySocialBlocks drop any block list captured under an
        // earlier revision.
        socialBlockRevision += 1
        invalidateFeedRead()
        // Any existing entry for this uid is removed first, so blocking twice keeps exactly one
        // entry.
        val current = state.value.blocks.filterNot { SocialBlockPolicy.entryUID(it) == uid }
        val next = if (blocked) {
            // The caller's record is used only when its uid matches; otherwise a placeholder named
            // "UID <uid>" is stored.
            current + (record?.takeIf { it.str("uid") == uid }
                ?: obj("uid" to uid, "nickname" to "UID $uid"))
        } else current
        applySocialBlocks(socialBlockRevision, next)
        return socialBlockRevision
    }

    internal fun setMessages(messages: List<NativeMessage>, synced: Boolean = false) {
        val repository = chat
        val readProjection = repository?.readProjection
        val projection =
            readProjection?.visibleMessages ?: messages
        chatDeletionKeys.value =
            readProjection?.confirmedDeletionKeys ?: emptySet()
        chatHistoryClearDates.value =
            readProjection?.conversationClearDates ?: emptyMap()
        // Group conversations are skipped; every direct peer that appears in the projection is
        // un-hidden from recents.
        val viewedPeers = projection.filterNot { it.conversationKey.startsWith("group:") }
            .mapTo(mutableSetOf()) { it.peerUid }
        state.value = state.value.copy(
            messages = projection,
            unreadCounts = readProjection?.unreadCounts ?: emptyMap(),
            hiddenRecentPeers = state.value.hiddenRecentPeers - viewedPeers,
        )
        ChatMessageNotifications.observe(
            getApplication(),
            state.value.account?.str("id").orEmpty(),
            projection,
            synced)
    }

    internal fun refreshUnreadCounts(expectedChat: ChatRepository? = chat) {
        // The default is read at call time, so callers passing an earlier chat are ignored once
        // the session has switched.
        if (expectedChat !== chat) return
        setMessages(
            (expectedChat?.readProjection?.visibleMessages ?: state.value.messages),
            synced = false,
        )
    }

    private fun beginLoading() {
        loadingActions += 1
        state.value = state.value.copy(loading = true, error = "")
    }

    private fun finishLoading(operationEpoch: Long) {
        // Completions from an earlier epoch leave the counter alone.
        if (operationEpoch != epoch) return
        // Clamped so an extra finish cannot drive the count negative.
        loadingActions = (loadingActions - 1).coerceAtLeast(0)
        state.value = state.value.copy(loading = loadingActions > 0)
    }

    fun dismissError() {
        state.value = state.value.copy(error = "")
    }

    private fun requireFeature(key: String) {
        // Only an explicit false blocks the feature; a missing key passes.
        check(state.value.productFeatures.opt(key) != false) {
            "此功能暂时暂停，请稍后重试；历史查看和安全操作仍可使用"
        }
    }

    fun setGlassEnabled(enabled: Boolean) {
        glassEnabled.value = enabled
        vault.put("glassEnabled", enabled.toString())
    }

    fun dismissNotice() {
        state.value = state.value.copy(notice = "")
    }

    internal fun launchAction(block: suspend () -> Unit) {
        val operationEpoch = epoch
        viewModelScope.launch {
            beginLoading()
            runCatching {
                block()
            }.onFailure {
                // Rethrows if this coroutine was cancelled, so cancellation is not reported as an
                // error.
                currentCoroutineContext().ensureActive()
                // Failures from an earlier epoch are not shown.
                if (operationEpoch == epoch) {
                    state.value = state.value.copy(error = it.message ?: it.toString())
                }
            }.also {
                finishLoading(operationEpoch)
            }
        }
    }

    internal fun sessionAction(
        showLoading: Boolean = true,
        block: suspend (String, JSONObject, ChatRepository) -> Unit,
    ) {
        val operationEpoch = epoch
        val value = token
        val expectedAccount = state.value.account
        val expectedChat = chat
        val job = sessionJob
        // Without a signed-in account, chat and session job, nothing is launched.
        if (expectedAccount == null || expectedChat == null || job == null) return
        // Running under sessionJob means cancelling that job cancels these actions too.
        viewModelScope.launch(job) {
            // A null token ends the action quietly, before any loading state is set.
            val sessionToken = value ?: return@launch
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

}
