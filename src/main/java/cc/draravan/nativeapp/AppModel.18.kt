package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AICapabilities
import cc.draravan.nativeapp.domain.segment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AppModel(
    application: Application,
    internal val api: DraravanApi = DraravanApi(),
) : AndroidViewModel(application) {

    /**
     * Follows an AI job until it ends, updates the app state with the outcome,
     * and then refreshes the AI config.
     */
    private suspend fun pollAI(token: String, account: JSONObject, initial: JSONObject) {
        var job = initial
        // Image and video jobs skip streaming and go straight to polling.
        if (AICapabilities(state.value.aiConfig).streaming &&
            job.str("action") !in setOf("image", "video") &&
            job.str("status") in setOf("queued", "running")
        ) {
            try {
                // Streaming is capped at 45 seconds, and polling then continues from the last job
                // snapshot received.
                withTimeoutOrNull(45_000) {
                    api.aiEvents(token, job.str("id")).collect { event ->
                        when (event.str("type")) {
                            "job", "complete", "final" -> job = event.map("job")
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so cancelling the caller still stops this work. Other
                // stream failures fall through to polling.
                throw error
            } catch (_: Exception) {
            }
            rememberAIJob(account, job)
        }
        // Polling is capped at 180 rounds. A job still running after that gets the "still
        // processing" status message.
        repeat(180) {
            if (job.str("status") !in setOf("running", "cancelling", "queued")) return@repeat
            // A video job may be polled for up to about 180 × 10 s = 30 minutes, and a text job
            // for about 90 s.
            delay(if (job.str("action") == "video") 10_000 else if (job.str("action") == "image") 2_000 else 500)
            job = api.request("/api/ai/jobs/${job.str("id").segment()}", token).map("job")
            currentCoroutineContext().ensureActive()
            rememberAIJob(account, job)
        }
        if (job.str("status") == "completed") {
            val answer = obj(
                "role" to "assistant",
                "text" to job.str("text").ifBlank { "生成完成" },
                "jobId" to job.str("id"),
                "sources" to job.optJSONArray("sources"),
                "searched" to job.takeIf { it.has("searched") }?.optBoolean("searched"),
            )
            // Any earlier message with this jobId is removed first, so the answer appears only
            // once.
            state.value = state.value.copy(
                aiMessages = state.value.aiMessages.filter { it.str("jobId") != job.str("id") } + answer,
            )
        } else if (job.str("status") !in setOf("cancelled", "cancelling")) {
            state.value = state.value.copy(
                statusMessage = job.str("message").ifBlank { "任务仍在服务端处理，可从任务记录继续查看" },
            )
        }
        rememberAIConversation(account.str("id"))
        state.value = state.value.copy(aiConfig = api.request("/api/ai/config", token))
    }
}
