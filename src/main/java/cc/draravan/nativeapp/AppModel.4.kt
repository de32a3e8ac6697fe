package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatMediaFileLeases
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.ChatUploadProgress
import cc.draravan.nativeapp.domain.LatestRequestGate
import cc.draravan.nativeapp.domain.MediaCipherCache
import cc.draravan.nativeapp.domain.MediaDraftCoordinator
import cc.draravan.nativeapp.domain.NativeCall
import cc.draravan.nativeapp.domain.NativeMeeting
import cc.draravan.nativeapp.domain.PendingMediaFiles
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private var callEngine: NativeCall? = null
    private var chat: ChatRepository? = null
    private var epoch = 0L
    private var foregroundJob: Job? = null
    private var interactiveAIOwner: String? = null
    private var loadingActions = 0
    private var meeting: NativeMeeting? = null
    private var sessionJob: Job? = null
    private var socialBlockRevision = 0L
    private val chatUploads = MutableStateFlow<Map<String, ChatUploadProgress>>(emptyMap())
    private val profileCoverDraft: MutableStateFlow<String?>
    internal val vault: SecretStore
    private val mediaDrafts: MediaDraftCoordinator
    private val videoFileLeases: ChatMediaFileLeases
    internal val api: DraravanApi
    private var token: String
    private var consent: String
    private val feedRequests: LatestRequestGate

    /**
     * Installs a signed-in session: validates the login response, stops the previous
     * session's work, prepares the per-account data off the main thread and publishes
     * the new state.
     */
    internal suspend fun installSession(response: JSONObject, newToken: String) {
        data class PreparedSession(
            val repository: ChatRepository,
            val consent: String,
            val history: List<JSONObject>,
            val hasPendingAI: Boolean,
        )

        val account = response.map("account")
        require(account.str("id").isNotEmpty())
        require(newToken.isNotBlank()) { "\u767b\u5f55\u54cd\u5e94\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5" }
        // Snapshot of the epoch before any suspension. Every later check compares against it, so a
        // logout or newer login that bumps the epoch makes this call stop without touching state.
        val generation = epoch
        val prepared = try {
            // Wait for the previous session's work to finish, not just cancel it, so none of it
            // can write state after the new session is published.
            foregroundJob?.cancelAndJoin()
            sessionJob?.cancelAndJoin()
            // A newer login or logout started while the previous work was stopping.
            if (epoch != generation) return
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
            // Checked again after each suspension, since the epoch can change while the repository
            // is being built.
            if (epoch != generation) return
            val preparedConsent = withContext(Dispatchers.IO) {
                vault.get("aiConsent." + account.str("id")) ?: ""
            }
            val preparedHistory = withContext(Dispatchers.IO) {
                // A missing history key parses as "{}", and malformed stored JSON falls back to an
                // empty list instead of failing the login.
                runCatching {
                    JSONObject(vault.get("aiHistory." + account.str("id")) ?: "{}").list("jobs")
                }.getOrDefault(emptyList())
            }
            val preparedPendingAI = withContext(Dispatchers.IO) {
                vault.get("aiPending." + account.str("id")) != null
            }
            if (epoch != generation) return
            // The token is persisted only after the last epoch check. A failure here lands in the
            // catch below.
            vault.put("session", newToken)
            PreparedSession(repository, preparedConsent, preparedHistory, preparedPendingAI)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A stale attempt must not log out or overwrite the newer session's state.
            if (epoch == generation) {
                logout()
                state.value = state.value.copy(
                    notice = "\u767b\u5f55\u4f1a\u8bdd\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u3002\u8bf7\u68c0\u67e5\u672c\u673a\u5b58\u50a8\u540e\u91cd\u65b0\u767b\u5f55\u3002",
                )
                // Captured after logout so the revoke below is skipped if another session is
                // installed before it runs.
                val clearedGeneration = epoch
                // The session could not be stored locally, so revoke it on the server.
                viewModelScope.launch {
                    if (epoch == clearedGeneration && token.isBlank()) {
                        runCatching { api.request("/api/accounts/logout", newToken, "POST") }
                    }
                }
            }
            throw e
        }

        feedRequests.invalidate()
        socialBlockRevision += 1
        // Bumped only after preparation succeeds. Callbacks tied to the old epoch are then
        // ignored.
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
        // A child of the ViewModel's job, so it is cancelled with the ViewModel, and as a
        // supervisor one failing child does not cancel the rest.
        sessionJob = SupervisorJob(viewModelScope.coroutineContext[Job])
        consent = prepared.consent
        // Null means no cached value, so mutedGroupsLoaded stays false.
        val mutedGroups = ChatMessageNotifications.cachedMutedGroups(getApplication<Application>(), account.str("id"))
        state.value = AppState(
            account = account,
            sessionEpoch = epoch,
            membership = response.map("membership"),
            mutedGroups = mutedGroups ?: emptySet(),
            mutedGroupsLoaded = mutedGroups != null,
        )
        // Callbacks from this engine are dropped once a later session changes the epoch.
        val callEpoch = epoch
        callEngine = NativeCall(
            getApplication<Application>(),
            api,
            token,
            account.name(),
            CoroutineScope(viewModelScope.coroutineContext + sessionJob!!),
            { call: JSONObject?, connected: Boolean ->
                if (epoch == callEpoch) {
                    // When the call ends, the ending, muted and speaker flags reset to false.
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
        // Applied after AppState is replaced, because the fresh state starts without the previous
        // account's values.
        state.value = state.value.copy(aiHistory = prepared.history, hasPendingAI = prepared.hasPendingAI)
        refresh()
    }
}
