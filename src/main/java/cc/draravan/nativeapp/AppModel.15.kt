package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AICapabilities
import cc.draravan.nativeapp.domain.AIContextMessage
import cc.draravan.nativeapp.domain.AIConversationContext
import cc.draravan.nativeapp.domain.AIRequestRecovery
import cc.draravan.nativeapp.domain.uuid
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    internal val api = DraravanApi(application)
    private var consent = ""
    private var ephemeralAIPending: JSONObject? = null
    private var aiEphemeral = false
    private var aiOperation: Job? = null
    private var aiOperationOwner: String? = null
    private var aiActiveJobId: String? = null
    private val aiLock = Mutex()
    var epoch = 0L
        private set

    fun askAI(
        action: String,
        prompt: String,
        image: String,
        tier: String,
        webSearchConsentVersion: String? = null,
        imageSize: String = "",
        videoSeconds: Int = 0,
        videoSize: String = "",
        temporary: Boolean = false,
        finished: ((Result<String>) -> Unit)? = null,
        interactiveOwner: String? = null,
    ) = sessionAction(false) { t, account, _ ->
        if (!aiLock.tryLock()) {
            finished?.invoke(Result.failure(IllegalStateException("请等待当前 AI 回答完成")))
            return@sessionAction
        }
        // Snapshot of the account epoch; each suspension point is followed by a comparison so a
        // run started under one account never writes state after a switch.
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
            val config = api.request("/api/ai/config", t)
            coroutineContext.ensureActive()
            check(startGeneration == epoch) { "账号已切换" }
            state.value = state.value.copy(aiConfig = config)
            val capabilities = AICapabilities(config)
            aiEphemeral = temporary && capabilities.personal
            check(config.optBoolean("available")) { str(config, "message", "AI 服务暂不可用") }
            val expectedConsent = str(config, "consentVersion")
            val activeConsent = consent
            // A blank consent never passes, even when the server's expected version is also blank.
            // Returning here leaves result null, which the finally block reports as the
            // authorisation message.
            if (activeConsent != expectedConsent || activeConsent.isBlank()) {
                state.value = state.value.copy(aiConsentRequired = true)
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
                // Size is counted in bytes, not characters, and capped at the lower of 3000 and
                // the server limit; 1000 Chinese characters at 3 UTF-8 bytes each already reach
                // 3000.
                require(
                    image.isBlank() &&
                        prompt.toByteArray().size <= minOf(3000, search.optInt("maxQueryBytes", 3000)),
                ) { "联网查询只发送本次简短问题，请移除图片并缩短内容" }
            }
            val advanced = capabilities.advanced(action, tier == "advanced")
            check(!advanced || config.optBoolean("advancedAllowed")) { "本期高级体验额度已用完" }
            if (action == "video") {
                check(config.optBoolean("videoAvailable")) { "视频生成尚未开放" }
                require(image.isBlank()) { "视频生成暂不支持参考图片" }
                require(videoSeconds == 0 || videoSeconds in capabilities.videoDurations) { "请选择受支持的视频规格" }
                require(videoSize.isBlank() || videoSize in capabilities.videoSizes) { "请选择受支持的视频规格" }
            }
            if (action == "image" && imageSize.isNotBlank()) {
                require(imageSize in capabilities.imageSizes) { "请选择受支持的图片尺寸" }
            }
            // A stored unconfirmed request blocks any different request, so an unacknowledged job
            // cannot be charged twice under two request ids.
            val existing =
                if (aiEphemeral) {
                    ephemeralAIPending
                } else {
                    vault.get(pendingName)?.let { runCatching { JSONObject(it) }.getOrNull() }
                }
            if (existing != null) {
                check(
                    str(
                        existing,
                        "action",
                    ) == action && str(existing, "prompt") == prompt && str(existing, "image") == image && str(existing, "tier") == tier,
                ) { "上一个请求结果未确认，请先重试原问题，避免重复扣减额度" }
            }
            // A retry reuses the stored requestId and body unchanged; only a fresh request gets a
            // new id and the extra fields below.
            val requestId =
                existing?.let { str(it, "requestId") }
                    .orEmpty()
                    .ifBlank { "android-ai-${uuid()}" }
            val limits = capabilities.contextLimits(advanced)
            val context =
                AIConversationContext.build(
                    messages =
                        if (action == "search") {
                            // Web search sends only the current prompt, never earlier
                            // conversation.
                            emptyList()
                        } else {
                            state.value.aiMessages.map {
                                AIContextMessage(str(it, "role"), str(it, "text"))
                            }
                        },
                    prompt = prompt,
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
                    // Zero means no choice, so the server-advertised default is used.
                    body.put("videoSeconds", videoSeconds.takeIf { it > 0 } ?: capabilities.defaultVideoSeconds)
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
            // The pending record is written before the POST, so a crash or lost response still
            // leaves it for a retry with the same requestId.
            if (!aiEphemeral) {
                vault.put(pendingName, pendingRecord.toString())
            } else {
                ephemeralAIPending = pendingRecord
            }
            val created =
                try {
                    api.request("/api/ai/jobs", t, "POST", body, requestId)
                } catch (error: ApiFailure) {
                    // The record is dropped only for failures classed as final; any other failure
                    // keeps it for a retry.
                    if (AIRequestRecovery.clearsPending(error.status, error.code)) {
                        if (aiEphemeral) ephemeralAIPending = null else vault.put(pendingName, null)
                    }
                    throw error
                }
            coroutineContext.ensureActive()
            val job = map(created, "job")
            val jobId = str(job, "id")
            // The record is still kept at this point, so a malformed job id leaves the request
            // recoverable rather than lost.
            check(Regex("[a-f0-9]{64}").matches(jobId)) { "任务响应不完整，请恢复未确认请求" }
            aiActiveJobId = str(job, "id")
            rememberAIJob(account, job, prompt)
            if (!aiEphemeral) {
                vault.put(pendingName, null)
            } else {
                ephemeralAIPending = null
            }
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
            pollAI(t, account, job)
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
            // Reported to the callback in the finally block and then rethrown so the coroutine
            // still sees the failure or cancellation.
            result = Result.failure(error)
            throw error
        } finally {
            // Clears the tracking fields only if they still belong to this run.
            if (aiOperation == operation) {
                aiOperation = null
                aiOperationOwner = null
                aiActiveJobId = null
            }
            // Released on every path, including cancellation, so later requests are not locked
            // out.
            aiLock.unlock()
            // After an account switch, busy and pending flags belong to the new account and are
            // left alone.
            if (epoch == startGeneration) {
                state.value =
                    state.value.copy(
                        aiBusy = false,
                        aiHasPending = ephemeralAIPending != null || vault.get(pendingName) != null,
                    )
            }
            // A null result here only comes from the early return at the consent check.
            finished?.invoke(result ?: Result.failure(IllegalStateException("请先确认 AI 授权后再开始")))
        }
    }
}
