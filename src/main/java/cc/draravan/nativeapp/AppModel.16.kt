package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.InteractiveAIPolicy
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private var aiActiveJobId: String? = null
    private var aiOperation: Job? = null
    private var aiOperationOwner: String? = null
    private var epoch = 0L
    private var interactiveAIOwner: String? = null
    internal val api = DraravanApi()
    private var token = ""
    private var consent = ""

    internal suspend fun interactiveAIReply(owner: String, action: String, prompt: String, image: String = "", temporary: Boolean = false): String {
        if (state.value.account == null) throw IllegalStateException("请先登录")
        // Only one owner may hold interactive assistance at a time; the current owner may call
        // again.
        if (interactiveAIOwner != null && interactiveAIOwner != owner) throw IllegalStateException("已有实时协助正在运行")
        if (state.value.aiBusy) throw IllegalStateException("请等待当前 AI 回答完成")
        interactiveAIOwner = owner
        try {
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { viewModelScope.launch { stopInteractiveAI(owner) } }
                askAI(action, prompt, image, temporaryPrivate = temporary, done = { reply ->
                    when {
                        // The reply can arrive after the caller was cancelled; it is dropped
                        // rather than resuming a finished continuation.
                        !continuation.isActive -> Unit
                        // A null or blank reply is reported to the caller as cancellation, not as
                        // an empty answer.
                        reply?.isNotBlank() == true -> continuation.resume(reply)
                        else -> continuation.resumeWithException(CancellationException("实时协助已取消"))
                    }
                }, interactiveOwner = owner)
            }
        } finally {
            // Ownership is kept while an AI answer is still busy, so another owner cannot start
            // until it ends.
            if (interactiveAIOwner == owner && !state.value.aiBusy) interactiveAIOwner = null
        }
    }

    internal fun stopInteractiveAI(owner: String) {
        if (interactiveAIOwner != owner) return
        // The request and its server job are cancelled only when the policy allows this owner to
        // cancel the running operation.
        val mayCancel = InteractiveAIPolicy.mayCancelRequest(owner, aiOperationOwner)
        val job = if (mayCancel) aiActiveJobId else null
        if (mayCancel) aiOperation?.cancel()
        interactiveAIOwner = null
        job?.let { id -> sessionAction(showLoading = false) { s, _, _ -> api.request("/api/ai/jobs/$id/cancel", s, "POST") } }
    }

    internal suspend fun createScreenAssistance(prompt: String): JSONObject {
        // Epoch and token are captured first, so an account switch during any request below can be
        // detected.
        val start = epoch
        val currentToken = token
        if (currentToken.isBlank()) throw IllegalStateException("请先登录")
        if (!InteractiveAIPolicy.promptValid(prompt)) throw IllegalArgumentException("请用简短文字说明本次屏幕协助问题")
        val consent = this.consent
        val config = api.request("/api/ai/config", currentToken) as JSONObject
        if (!config.optBoolean("available") || !config.optBoolean("screenAvailable")) throw IllegalStateException("屏幕协助尚未开放")
        coroutineContext.ensureActive()
        if (start != epoch || currentToken != token) throw IllegalStateException("账号已切换")
        // Stored consent must match the version the server currently requires.
        if (consent.isBlank() || consent != config.str("consentVersion")) throw IllegalStateException("请先在 AI 页面确认服务授权")
        val grant = api.request("/api/ai/screen-sessions", currentToken, "POST", obj("consentVersion" to consent, "screenConsent" to true, "prompt" to prompt.trim())) as JSONObject
        if (start == epoch && currentToken == token && coroutineContext.isActive) return grant
        // The account changed or the caller was cancelled: release the session that was just granted.
        withContext(NonCancellable) { runCatching { api.request("/api/ai/screen-sessions/${grant.str("id")}", currentToken, "DELETE") } }
        throw CancellationException("账号已切换")
    }

}
