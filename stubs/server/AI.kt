/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): the AI
 * service. No model runs here: a job's answer is a plain stand-in computed from its request, and a
 * job moves from queued through running to completed as time passes. Also personalization and
 * memories, screen-assistance sessions and chat translation, kept in memory.
 */
package cc.draravan.stub

import java.io.OutputStream
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val consentVersion = "draravan-ai-2026-10-21"
private const val personalConsent = "draravan-personal-ai-2026-10-21"
private const val translationConsent = "draravan-chat-translation-2026-10-21"
private val languages = listOf("zh-Hans", "zh-Hant", "en", "vi", "ja", "ko", "th", "ms", "id", "es", "pt", "ar")

private class AIJob(val id: String, val accountId: String, val action: String, val body: JSONObject, val text: String) {
    val createdAt: Instant = Instant.now()
    var cancelledAt: Instant? = null
    var feedback = ""
    // Text answers settle in under a second, generated media takes longer.
    val duration = if (action in setOf("image", "video")) 3_000L else 600L
}

private class Personal {
    var revision = 0
    var profile = JSONObject()
    var onboarding = ""
    var memoryEnabled = false
    val memories = mutableListOf<Pair<String, String>>()
}

private class ScreenSession(val id: String, val accountId: String, val token: String, val prompt: String, val expiresAt: Instant) {
    val jobs = mutableListOf<String>()
    var lastFrameAt: Instant? = null
    var stopped = false
}

internal fun ai(server: BackendServer) {
    val jobs = mutableListOf<AIJob>()
    val personal = mutableMapOf<String, Personal>()
    val screens = mutableListOf<ScreenSession>()
    val used = mutableMapOf<Pair<String, String>, Int>() // (account, category) -> jobs this period

    fun quota(account: Account) = obj(
        "text" to if (account.blueActive) 500 else 50, "images" to if (account.blueActive) 50 else 5, "videos" to if (account.blueActive) 5 else 0,
    )

    fun category(action: String) = when (action) { "image" -> "images"; "video" -> "videos"; else -> "text" }

    fun remaining(account: Account) = quota(account).let { all ->
        obj("text" to 0, "images" to 0, "videos" to 0).also { left ->
            for (key in listOf("text", "images", "videos")) left.put(key, maxOf(0, all.getInt(key) - (used[account.id to key] ?: 0)))
        }
    }

    fun status(job: AIJob): String {
        val elapsed = java.time.Duration.between(job.createdAt, Instant.now()).toMillis()
        return when {
            job.cancelledAt != null -> "cancelled"
            elapsed < job.duration / 4 -> "queued"
            elapsed < job.duration -> "running"
            else -> "completed"
        }
    }

    fun view(job: AIJob): JSONObject {
        val status = status(job)
        return obj(
            "id" to job.id, "action" to job.action, "status" to status, "createdAt" to job.createdAt.toString(),
            "text" to if (status == "completed") job.text else "", "message" to if (status == "cancelled") "已取消" else "",
            "sources" to JSONArray(), "searched" to (job.action == "search"), "partial" to false,
            "tier" to job.body.text("tier"),
        )
    }

    fun owned(request: Request): AIJob {
        val account = request.account()
        return jobs.firstOrNull { it.id == request.params["id"] && it.accountId == account.id } ?: throw Failure(404, "ai_job_not_found", "任务不存在")
    }

    // The stand-in answer: what was asked, said back plainly.
    fun answer(account: Account, body: JSONObject): String {
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val prompt = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.text("role") == "user" }?.text("text").orEmpty()
        val name = personal[account.id]?.takeIf { !body.optBoolean("temporaryAIRequest") }?.profile?.text("preferredName").orEmpty()
        val greeting = if (name.isEmpty()) "" else "$name，"
        return when (body.text("action")) {
            "translate" -> "[${body.text("translationTargetLanguage")}] $prompt"
            "reply" -> {
                val input = runCatching { JSONObject(prompt.substringAfter("Input JSON:\n")) }.getOrDefault(JSONObject())
                input.text("my_intent_or_draft").ifBlank { "收到：${input.text("selected_message")}" }
            }
            "image" -> "${greeting}已按「$prompt」生成 ${body.text("imageSize").ifEmpty { "1024x1024" }} 图片（替身服务，无图像模型）"
            "video" -> "${greeting}已按「$prompt」生成 ${body.optInt("videoSeconds", 8)} 秒视频（替身服务，无视频模型）"
            "screen" -> "${greeting}已收到第 ${body.optInt("frame")} 帧屏幕画面：$prompt（替身服务，无视觉模型）"
            else -> "${greeting}你说的是：「$prompt」。（共 ${messages.length()} 条上下文，替身服务，无语言模型）"
        }
    }

    fun start(account: Account, body: JSONObject): AIJob {
        val action = body.text("action")
        if (action.isBlank()) throw Failure(400, "invalid_action", "不支持的 AI 操作")
        val category = category(action)
        if ((used[account.id to category] ?: 0) >= quota(account).getInt(category)) throw Failure(429, "ai_quota_exhausted")
        used[account.id to category] = (used[account.id to category] ?: 0) + 1
        return AIJob(server.hex(32), account.id, action, body, answer(account, body)).also { jobs += it }
    }

    server.route("GET", "/api/ai/config") { request ->
        val account = request.account()
        val experience = obj(
            "version" to "ai-next-0.2.0", "imageSizes" to array(listOf("1024x1024", "1536x1024", "1024x1536")), "defaultImageSize" to "1024x1024",
            "videoDurations" to array(listOf(8, 12)), "videoSizes" to array(listOf("720x1280", "1280x720")), "defaultVideoSeconds" to 8,
            "contextLimits" to obj("maxMessages" to 32, "basicBytes" to 24_000, "advancedBytes" to 64_000),
        )
        obj(
            "available" to true, "message" to "", "consentVersion" to consentVersion,
            "advancedAllowed" to account.blueActive, "videoAvailable" to account.blueActive, "screenAvailable" to true,
            "webSearch" to obj("available" to true, "consentVersion" to consentVersion, "maxQueryBytes" to 3000),
            "nextExperience" to experience, "textProfile" to "economy", "imageSpeedProfile" to "fast", "modelRouting" to "task-aware-v1",
            "tier" to if (account.blueActive) "gold" else "free", "quotaMode" to "limited", "unlimitedCategories" to JSONArray(),
            "quota" to remaining(account),
            "videoDurations" to experience.get("videoDurations"), "videoSizes" to experience.get("videoSizes"),
            "defaultVideoSeconds" to 8, "contextLimits" to experience.get("contextLimits"),
            "personalAssistant" to obj("available" to true, "consentVersion" to personalConsent, "maxMemoryCharacters" to 500, "maxMemories" to 40),
            "stream" to obj("version" to 1, "transport" to "sse"),
        )
    }

    server.route("POST", "/api/ai/jobs") { request ->
        val account = request.account()
        val body = request.json
        if (body.text("consentVersion") != consentVersion) throw Failure(403, "ai_consent_required", "请先确认 AI 服务授权")
        if (body.text("tier") == "advanced" && !account.blueActive) throw Failure(403, "ai_advanced_unavailable", "高级体验需要会员")
        if (body.text("action") == "video" && !account.blueActive) throw Failure(403, "ai_video_unavailable", "视频生成需要会员")
        obj("job" to view(start(account, body)))
    }

    server.route("GET", "/api/ai/jobs/{id}") { obj("job" to view(owned(it))) }

    server.route("GET", "/api/ai/jobs/{id}/events") { request ->
        val job = owned(request)
        Reply(type = "text/event-stream", stream = { out: OutputStream ->
            // One event per state until the job settles.
            var last = ""
            while (true) {
                val event = server.locked { view(job) }
                val status = event.text("status")
                if (status != last) {
                    val type = if (status in setOf("queued", "running", "cancelling")) "job" else "final"
                    val data = obj("type" to type, "status" to status, "jobId" to job.id, "job" to event)
                    out.write("event: $type\ndata: $data\n\n".toByteArray())
                    out.flush()
                    last = status
                }
                if (status !in setOf("queued", "running", "cancelling")) break
                Thread.sleep(100)
            }
        })
    }

    server.route("POST", "/api/ai/jobs/{id}/cancel") { request ->
        val job = owned(request)
        if (status(job) in setOf("queued", "running")) job.cancelledAt = Instant.now()
        obj("job" to view(job))
    }

    server.route("POST", "/api/ai/jobs/{id}/feedback") { request ->
        val job = owned(request)
        val reason = request.json.text("reason")
        if (reason !in setOf("incorrect", "unsafe", "unhelpful")) throw Failure(400, "invalid_reason", "反馈原因无效")
        job.feedback = reason
        obj("received" to true)
    }

    fun snapshot(account: Account): JSONObject {
        val state = personal.getOrPut(account.id) { Personal() }
        return obj(
            "available" to true, "consentVersion" to personalConsent, "revision" to state.revision, "profile" to state.profile,
            "memoryEnabled" to state.memoryEnabled, "onboarding" to state.onboarding,
            "memories" to array(state.memories.map { (id, text) -> obj("id" to id, "text" to text) }),
        )
    }

    // Every change names the revision it was made against and moves it on by one.
    fun change(request: Request, block: (Personal) -> Unit): JSONObject {
        val account = request.account()
        val state = personal.getOrPut(account.id) { Personal() }
        if (request.json.text("consentVersion") != personalConsent) throw Failure(403, "personal_ai_consent_required", "请先同意个人助手授权")
        if (request.json.optInt("expectedRevision", -1) != state.revision) throw Failure(409, "personalization_revision_conflict", "资料已在其他设备更新，请刷新")
        block(state)
        state.revision += 1
        return snapshot(account)
    }

    fun memoryText(request: Request, state: Personal): String {
        if (!state.memoryEnabled) throw Failure(409, "memory_disabled", "请先开启记忆")
        val text = request.json.text("text").trim()
        if (text.isEmpty() || text.length > 500) throw Failure(400, "invalid_memory", "记忆需为 1–500 字")
        return text
    }

    server.route("GET", "/api/ai/personalization") { snapshot(it.account()) }

    server.route("PUT", "/api/ai/personalization") { request ->
        change(request) { state ->
            request.json.optJSONObject("profile")?.let { profile ->
                if (profile.text("tone") !in setOf("natural", "warm", "professional") || profile.text("responseLength") !in setOf("adaptive", "concise", "detailed")) {
                    throw Failure(400, "invalid_profile", "资料设置无效")
                }
                if ((profile.optJSONArray("interests")?.length() ?: 0) > 5) throw Failure(400, "invalid_profile", "最多 5 个兴趣")
                state.profile = profile
            }
            if (request.json.text("onboarding") == "completed") state.onboarding = "completed"
            if (request.json.has("memoryEnabled")) state.memoryEnabled = request.json.optBoolean("memoryEnabled")
        }
    }

    server.route("DELETE", "/api/ai/personalization") { request ->
        change(request) { state ->
            state.profile = JSONObject()
            state.onboarding = ""
            state.memoryEnabled = false
            state.memories.clear()
        }
    }

    server.route("POST", "/api/ai/memories") { request ->
        change(request) { state ->
            if (state.memories.size >= 40) throw Failure(409, "memory_limit", "记忆已达上限")
            state.memories += uuid() to memoryText(request, state)
        }
    }

    server.route("PATCH", "/api/ai/memories/{id}") { request ->
        change(request) { state ->
            val index = state.memories.indexOfFirst { it.first == request.params["id"] }
            if (index < 0) throw Failure(404, "memory_not_found", "记忆不存在")
            state.memories[index] = state.memories[index].first to memoryText(request, state)
        }
    }

    server.route("DELETE", "/api/ai/memories/{id}") { request ->
        change(request) { state ->
            if (!state.memories.removeIf { it.first == request.params["id"] }) throw Failure(404, "memory_not_found", "记忆不存在")
        }
    }

    server.route("POST", "/api/ai/screen-sessions") { request ->
        val account = request.account()
        val body = request.json
        if (body.text("consentVersion") != consentVersion || !body.optBoolean("screenConsent")) throw Failure(403, "ai_consent_required", "请先确认屏幕协助授权")
        val prompt = body.text("prompt").trim()
        if (prompt.isEmpty() || prompt.length > 1000) throw Failure(400, "invalid_prompt", "请输入要协助的问题")
        val session = ScreenSession(uuid(), account.id, server.hex(32), prompt, Instant.now().plusSeconds(300))
        screens += session
        obj("id" to session.id, "token" to session.token, "expiresAt" to session.expiresAt.toString(), "maxFrames" to 6, "minimumIntervalSeconds" to 20)
    }

    server.route("DELETE", "/api/ai/screen-sessions/{id}") { request ->
        val account = request.account()
        val session = screens.firstOrNull { it.id == request.params["id"] && it.accountId == account.id } ?: throw Failure(404, "screen_session_not_found", "屏幕协助不存在")
        session.stopped = true
        obj("stopped" to true)
    }

    // Screen capture is authorised by the session's capability token in place of a session.
    fun capability(request: Request): ScreenSession {
        val session = screens.firstOrNull { it.token == request.token && request.token.isNotEmpty() } ?: throw Failure(401, "invalid_session", "屏幕协助授权无效")
        if (session.stopped || Instant.now().isAfter(session.expiresAt)) throw Failure(410, "screen_session_ended", "屏幕协助已结束")
        return session
    }

    server.route("POST", "/api/ai/screen-capture/stop") { request ->
        capability(request).stopped = true
        obj("stopped" to true)
    }

    // One captured frame: {image: data URL}. Answers with the job that looks at it.
    server.route("POST", "/api/ai/screen-capture/frames") { request ->
        val session = capability(request)
        val now = Instant.now()
        if (session.jobs.size >= 6) throw Failure(429, "screen_frame_limit", "本次屏幕协助帧数已用完")
        if (session.lastFrameAt?.plusSeconds(20)?.isAfter(now) == true) throw Failure(429, "rate_limited")
        // Beyond this prefix check the frame's image is never used. The job built below gets only
        // the session prompt and the frame number, so every answer is the same apart from that
        // number, whereas the real screen assistant answers from the image itself.
        if (!request.json.text("image").startsWith("data:image/")) throw Failure(400, "invalid_frame", "屏幕画面无效")
        val account = server.accounts.first { it.id == session.accountId }
        val job = start(account, obj("action" to "screen", "frame" to session.jobs.size + 1, "messages" to array(listOf(obj("role" to "user", "text" to session.prompt)))))
        session.jobs += job.id
        session.lastFrameAt = now
        obj("job" to view(job), "jobs" to array(session.jobs))
    }

    server.route("GET", "/api/accounts/android/chat-translation") { request ->
        val account = request.account()
        obj(
            "available" to true, "entitled" to account.blueActive, "requiredPlan" to "blue", "experienceVersion" to "chat-translation-1",
            "consentVersion" to translationConsent, "aiConsentVersion" to consentVersion, "scope" to "single-message", "temporaryOnly" to true,
            "maxTextBytes" to 12_000, "targetLanguages" to array(languages),
        )
    }

    server.route("POST", "/api/accounts/android/chat-translation") { request ->
        val account = request.account()
        val body = request.json
        if (!account.blueActive) throw Failure(403, "blue_membership_required", "一对一聊天翻译属于会员权益")
        if (body.text("action") != "translate" || body.text("translationTargetLanguage") !in languages) throw Failure(400, "invalid_translation", "翻译请求无效")
        if (body.text("translationConsentVersion") != translationConsent || body.text("consentVersion") != consentVersion) throw Failure(403, "ai_consent_required", "请先确认翻译授权")
        obj("job" to view(start(account, body)))
    }
}
