package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.awaitUpdate
import cc.draravan.nativeapp.domain.segment
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private val vault = SecretStore(application, "native-app")
    internal val api = DraravanApi()
    private var epoch = 0L
    private var token = ""
    private var chat: ChatRepository? = null
    private val appearance = MutableStateFlow(vault.get("appearance") ?: "system")

    // Only the personalization and memory endpoints may be called through this path.
    internal suspend fun personalAIRequest(path: String, method: String, body: JSONObject?): JSONObject {
        // The whole path must match, so extra segments or a query string are rejected; the id is
        // exactly 36 hex digits or dashes.
        require(path == "/api/ai/personalization" || path == "/api/ai/memories" || Regex("""/api/ai/memories/[a-fA-F0-9-]{36}""").matches(path))
        // Capture the epoch and token before suspending, so the response can be matched to the
        // session that issued it.
        val request = epoch
        // A blank token fails before any network call.
        val snapshot = token.takeIf(String::isNotBlank) ?: error("请先登录")
        return api.request(path, snapshot, method, body).also {
            currentCoroutineContext().ensureActive()
            // Discard the response if the account changed while the request was running.
            check(request == epoch && snapshot == token) { "账号已切换" }
        }
    }

    fun profile(nickname: String, bio: String, avatar: String? = null) = sessionAction { snapshot, _, _ ->
        profileMutation {
            api.request(
                "/api/profile",
                snapshot,
                "PUT",
                JSONObject().put("nickname", nickname).put("bio", bio).put("avatar", avatar),
            )
        }
    }

    fun loadProfileCover() = sessionAction(showLoading = false) { snapshot, current, _ ->
        val cover = current.map("profile").map("cover")
        val preset = cover.str("presetId", "dusk")
        // A non-empty preset, including the "dusk" default, means no custom image is shown, so the
        // stored image is cleared and nothing is fetched.
        if (preset.isNotEmpty()) {
            state.value = state.value.copy(profileCoverImageDataUrl = "")
            return@sessionAction
        }
        val expected = cover.str("revision")
        val loaded = api.request(
            "/api/accounts/${segment(current.str("uid"))}/cover",
            snapshot,
        )
        // A cancelled load must not write into state.
        currentCoroutineContext().ensureActive()
        // Only apply the image if the cover was not replaced while it was loading.
        val activeRevision = state.value.account?.map("profile")?.map("cover")?.str("revision")
        // Both the current state and the response must still carry the revision read before the
        // request.
        if (activeRevision == expected && loaded.map("cover").str("revision") == expected) {
            state.value = state.value.copy(profileCoverImageDataUrl = loaded.str("imageDataUrl"))
        }
    }

    fun updateProfileCover(presetId: String? = null, imageDataUrl: String? = null, done: () -> Unit = {}) = sessionAction { snapshot, _, _ ->
        profileMutation {
            val cover = JSONObject().put("presetId", presetId).put("imageDataUrl", imageDataUrl)
            // done runs only after the request succeeds; a failing request skips it.
            api.request("/api/profile/cover", snapshot, "PUT", cover).also { done() }
        }
    }

    fun setAppearance(value: String) {
        // Unknown values are rejected before they are persisted.
        require(value in setOf("system", "dark", "light"))
        vault.put("appearance", value)
        appearance.value = value
    }

    fun loadSecurity() = sessionAction { snapshot, _, _ ->
        state.awaitUpdate({ api.request("/api/security", snapshot) }) { current, security ->
            current.copy(security = security)
        }
    }

    suspend fun cachedMediaBytes(message: NativeMessage): ByteArray? {
        val request = epoch
        val bytes = chat?.cachedMedia(message)
        currentCoroutineContext().ensureActive()
        check(request == epoch) { "账号已切换" }
        return bytes
    }

    suspend fun mediaBytes(message: NativeMessage): ByteArray {
        // Read the epoch before downloading; if it changes meanwhile, the bytes belong to the
        // previous account and are not returned.
        val request = epoch
        val repository = chat ?: error("请先登录")
        val download = repository.media(message)
        check(request == epoch) { "登录状态已变化" }
        return download
    }

    fun createMeeting(title: String) {
        meetingAction(null, title, "")
    }

    fun joinMeeting(link: String, password: String) {
        meetingAction(link, "DRARAVAN 语音会议", password)
    }
}
