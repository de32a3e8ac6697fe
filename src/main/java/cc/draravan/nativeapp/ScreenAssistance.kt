/*
 * Holds at most one screen-assistance grant and publishes session progress through a state flow.
 * Callers run prepare to store a parsed grant, then start to check it and launch the capture
 * service. Stop and finish end the session, drop the grant and notify the server in the
 * background.
 */
package cc.draravan.nativeapp

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.nativeapp.domain.InteractiveAIPolicy
import cc.draravan.nativeapp.domain.ScreenAssistanceGrant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ScreenAssistance {
    /**
     * Only this object replaces the grant; null means no session is prepared or running.
     */
    internal var grant: ScreenAssistanceGrant? = null
        private set
    val state = MutableStateFlow(ScreenAssistanceState())
    /**
     * Runs the expiry timer and the server stop call off the main thread; the supervisor job keeps
     * one failed child from cancelling the others.
     */
    private val cleanup = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun prepare(account: String, question: String, value: JSONObject) {
        check(account.isNotBlank() && InteractiveAIPolicy.promptValid(question))
        // A second prepare fails until stop has cleared the previous grant.
        check(grant == null) { "请先停止上一轮屏幕共享" }
        val next = ScreenAssistanceGrant.parse(value, System.currentTimeMillis())
        grant = next
        state.value = ScreenAssistanceState(account, next.id, question, true, message = "已授权，请确认系统屏幕共享")
    }

    fun start(context: Context, resultCode: Int, data: Intent, accountId: String, sessionId: String) {
        val current = grant ?: throw IllegalStateException("请重新授权本次屏幕协助")
        check(InteractiveAIPolicy.sameScreenOwner(state.value.accountId, current.id, accountId, sessionId)) { "屏幕授权所属账号或会话已变化" }
        check(current.valid(System.currentTimeMillis(), state.value.frames)) { "本次授权已过期" }
        // Capture is refused while an audio session is active or the keyguard is locked.
        check(!AudioSessionService.hasActiveSession() && !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked) { "请解锁屏幕并结束通话后重试" }
        // Stop this session automatically once the grant expires.
        cleanup.launch { delay((current.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0)); withContext(Dispatchers.Main) { stop(context.applicationContext, sessionId = current.id) } }
        ContextCompat.startForegroundService(context, Intent(context, AIScreenCaptureService::class.java)
            .setAction("cc.draravan.ai.screen.START").putExtra("id", current.id)
            .putExtra("account", accountId).putExtra("resultCode", resultCode)
            .putExtra("projectionData", data))
    }

    fun stop(context: Context, clear: Boolean = false, sessionId: String? = null) {
        if (sessionId != null && state.value.sessionId != sessionId) return
        val previous = grant
        grant = null
        context.stopService(Intent(context, AIScreenCaptureService::class.java))
        // Without clear, the account and session ids stay, so finish can still attach its error.
        state.value = if (clear) ScreenAssistanceState() else state.value.copy(prepared = false, capturing = false, message = "本次共享已停止")
        // The server is told only when a grant existed, and request failures are swallowed.
        previous?.let { cleanup.launch { runCatching { DraravanApi(PrivateStore(context).server()).request("/api/ai/screen-capture/stop", it.capability, "POST") } } }
    }

    internal fun finish(context: Context, sessionId: String, error: String = "") {
        if (state.value.sessionId == sessionId) { stop(context, sessionId = sessionId); if (state.value.sessionId == sessionId) state.value = state.value.copy(error = error) }
    }
}
