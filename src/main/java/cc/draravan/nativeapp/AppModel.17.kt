package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private var aiEphemeral = false
    private val vault: SecretStore
    internal val api: DraravanApi
    private val screenRefreshLock = Mutex()

    internal fun refreshScreenAssistance() = sessionAction(showLoading = false) { token, me, _ ->
        // Skip this refresh when another one is still running.
        if (!screenRefreshLock.tryLock()) return@sessionAction
        try {
            val state = ScreenAssistance.state.value
            if (state.accountId != me.str("id") || state.sessionId.isBlank()) return@sessionAction
            val jobs = mutableListOf<String>()
            var active = state.jobs.isNotEmpty()
            var problem = false
            state.jobs.forEach { id ->
                val job = api.request("/api/ai/jobs/$id", token).map("job")
                coroutineContext.ensureActive()
                // If the signed-in account changed mid-loop, abort before anything is saved under
                // the old account.
                if (this.state.value.account?.str("id") != me.str("id")) return@sessionAction
                check(job.str("id") == id) { "屏幕分析响应不完整" }
                rememberScreenJob(me, job, "屏幕协助：${state.question}")
                // Clears the flag whenever a job is still pending, so the session below stops only
                // after every listed job has settled.
                if (job.str("status") in setOf("queued", "running", "cancelling")) active = false
                if (job.str("status") in setOf("failed", "cancelled")) problem = true
                if (job.str("status") == "completed" && job.str("text").isNotBlank()) jobs += job.str("text")
            }
            val latest = ScreenAssistance.state.value
            // The session may have changed during the network calls; writing results then would
            // overwrite the newer session's state.
            if (latest.accountId != state.accountId || latest.sessionId != state.sessionId) return@sessionAction
            ScreenAssistance.state.value = ScreenAssistance.state.value.copy(jobs = jobs)
            ScreenAssistance.grant?.let { grant ->
                if (active && grant.id == state.sessionId && state.frames >= grant.maxFrames) {
                    ScreenAssistance.stop(getApplication(), sessionId = state.sessionId)
                    ScreenAssistance.state.value = ScreenAssistance.state.value.copy(
                        statusText = "本轮画面分析已结束",
                        hint = if (problem) "部分画面未完成，可在任务历史查看状态" else "",
                    )
                }
            }
        } finally {
            // Reached only after tryLock succeeded, because the early return sits outside the try.
            screenRefreshLock.unlock()
        }
    }

    private fun rememberScreenJob(me: JSONObject, job: JSONObject, prompt: String) {
        if (this.state.value.account?.str("id") != me.str("id")) return
        val entry = obj("id" to job.str("id"), "action" to job.str("action"), "status" to job.str("status"), "prompt" to prompt.take(500), "text" to job.str("text").take(2000), "createdAt" to job.str("createdAt"))
        // Newest entry first; any older copy of the same id is dropped and history is capped at
        // 30.
        val jobs = (listOf(entry) + this.state.value.aiHistory.filterNot { it.str("id") == job.str("id") }).take(30)
        vault.put("aiHistory.${me.str("id")}", obj("jobs" to json(jobs)).toString())
        this.state.value = this.state.value.copy(aiHistory = jobs)
    }

    private fun rememberAIJob(me: JSONObject, job: JSONObject, prompt: String = "") {
        // Ephemeral jobs update only the current job and are never persisted.
        if (aiEphemeral) { this.state.value = this.state.value.copy(currentJob = job); return }
        val old = this.state.value.aiHistory.firstOrNull { it.str("id") == job.str("id") }
        // A blank prompt keeps the prompt already stored for this job id.
        val entry = obj("id" to job.str("id"), "action" to job.str("action"), "status" to job.str("status"), "prompt" to prompt.ifBlank { old?.str("prompt").orEmpty() }.take(500), "text" to job.str("text").take(2000), "createdAt" to job.str("createdAt"))
        val jobs = (listOf(entry) + this.state.value.aiHistory.filterNot { it.str("id") == job.str("id") }).take(30)
        vault.put("aiHistory.${me.str("id")}", obj("jobs" to json(jobs)).toString())
        this.state.value = this.state.value.copy(aiHistory = jobs, currentJob = job)
    }

}
