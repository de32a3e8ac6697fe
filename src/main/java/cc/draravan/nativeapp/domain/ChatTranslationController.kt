/*
 * Fetches the account's chat translation settings, and for each message submits a translation job,
 * then polls it until it ends or 90 seconds pass, writing per-message results into state. All work
 * is keyed by the message's deletion key, and jobs, tickets, pending, automaticJobs and submitted
 * are the per-key bookkeeping. cancelWork bumps generation, so responses that arrive from earlier
 * runs are dropped. Automatic translation is fed by setSources and setVisible through
 * enqueueVisible, and the serial mutex makes launched translations send and poll one at a time.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ChatTranslationController(
    parent: CoroutineScope,
    private val request: suspend (String, String, JSONObject?) -> JSONObject
) {
    val state = MutableStateFlow(ChatTranslationState())
    /**
     * A child SupervisorJob of the parent's job: one failed launch does not cancel its siblings,
     * cancelling the parent cancels this scope, and close cancels only this scope.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job])
    )
    /**
     * Held for a launch's whole submit-and-poll sequence, so launched translations talk to the
     * server one after another rather than in parallel.
     */
    private val serial = Mutex()
    /**
     * Running launch per key; translate refuses new work once it holds six entries.
     */
    private val jobs = mutableMapOf<String, Job>()
    // Latest launch per message key; only that launch clears the bookkeeping when it ends.
    private val tickets = mutableMapOf<String, String>()
    /**
     * Keys launched by enqueueVisible; setVisible cancels these when they leave view, unless they
     * are already submitted.
     */
    private val automaticJobs = mutableSetOf<String>()
    // Client request id and, once known, the server job id, kept so a retry resumes the same job
    // until it ends.
    private val pending = mutableMapOf<String, Pair<String, String?>>()
    /**
     * Keys whose request has been sent to the server; setVisible no longer cancels them.
     */
    private val submitted = mutableSetOf<String>()
    // Bumped by cancelWork so that responses of earlier runs are ignored.
    private var generation = 0L
    /**
     * Foreground flag from setVisible; while false, translate and enqueueVisible do nothing.
     */
    private var available = true
    private var visible = emptySet<String>()
    private var sources = emptyList<NativeMessage>()

    fun refresh() {
        if (state.value.checking) return
        // Captured so a response that arrives after cancelWork is discarded.
        val g = generation
        state.value = state.value.copy(checking = true, notice = "")
        scope.launch {
            try {
                val payload = request(
                    "/api/accounts/android/chat-translation",
                    "GET",
                    null
                )
                if (g != generation) return@launch
                val supported = ChatTranslationPolicy.supported(payload)
                // cancelWork bumps generation, but this launch already passed its check, so it
                // still writes the state below.
                if (!supported) cancelWork()
                val values = payload.optJSONArray("targetLanguages")
                // A missing array yields no codes, and codes outside the policy's language list
                // are dropped.
                val codes = if (values == null) emptyList() else List(values.length()) { values.optString(it) }
                    .filter { it in ChatTranslationPolicy.languages }
                // The current language is kept if it is still offered, otherwise the first offered
                // code is used, or an empty string if none are. authorized and automatic can only
                // stay true while supported.
                state.value = state.value.copy(
                    checking = false,
                    config = payload,
                    notice = if (supported) "" else if (payload.optBoolean("entitled")) "聊天翻译服务尚未开放" else "一对一聊天翻译属于会员权益（20 USD/月）",
                    language = state.value.language?.takeIf(codes::contains) ?: codes.firstOrNull().orEmpty(),
                    authorized = state.value.authorized && supported,
                    automatic = state.value.automatic && supported
                )
                enqueueVisible()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the launch is not reported as an unavailable
                // service.
                throw error
            } catch (error: Exception) {
                // A failure clears config to an empty object and turns off authorization and
                // automatic mode.
                if (g == generation) {
                    cancelWork()
                    state.value = state.value.copy(
                        checking = false,
                        config = JSONObject(),
                        authorized = false,
                        automatic = false,
                        notice = ChatTranslationPolicy.unavailableNotice(error)
                    )
                }
            }
        }
    }

    fun authorize() {
        if (ChatTranslationPolicy.supported(state.value.config)) {
            state.value = state.value.copy(authorized = true)
        }
    }

    fun revokeAuthorization() {
        cancelWork()
        state.value = state.value.copy(authorized = false, automatic = false)
    }

    /**
     * automatic stays false unless authorized with a supported config, and enqueueVisible then
     * returns early. Disabling it cancels all work, including manually started translations.
     */
    fun setAutomatic(enabled: Boolean) {
        state.value = state.value.copy(
            automatic = enabled && state.value.authorized && ChatTranslationPolicy.supported(state.value.config)
        )
        if (enabled) enqueueVisible() else cancelWork()
    }

    fun setLanguage(value: String) {
        if (value == state.value.language || value !in ChatTranslationPolicy.languages) return
        cancelWork()
        // Retained request ids belong to the old language, so they are dropped along with all
        // results.
        pending.clear()
        state.value = state.value.copy(language = value, results = emptyMap())
        enqueueVisible()
    }

    fun setSources(value: List<NativeMessage>) {
        sources = value
        // Every key that has a launch, a retained request or a result.
        val active = jobs.keys + pending.keys + state.value.results.keys
        if (active.isNotEmpty()) {
            // Only active keys whose message is still present and eligible get a fingerprint, so
            // removed or ineligible messages map to nothing.
            val fingerprints = value.mapNotNull { message ->
                val key = ChatMessagePolicy.deletionKey(message)
                if (key in active && ChatTranslationPolicy.eligible(message)) {
                    key to ChatTranslationPolicy.fingerprint(message)
                } else {
                    null
                }
            }.toMap()
            // A stored fingerprint that differs from the current one means the message text
            // changed. For example, a result made for fingerprint "a" while the message now gives
            // "b" has its job cancelled and its bookkeeping cleared.
            active.filter { key -> state.value.results[key]?.fingerprint != fingerprints[key] }.forEach {
                jobs.remove(it)?.cancel()
                pending.remove(it)
                tickets.remove(it)
                automaticJobs.remove(it)
                submitted.remove(it)
            }
            state.value = state.value.copy(results = state.value.results.filter { (key, result) -> fingerprints[key] == result.fingerprint })
        }
        enqueueVisible()
    }

    fun setVisible(ids: Set<String>, foreground: Boolean) {
        visible = ids
        available = foreground
        // Automatic launches not yet submitted are cancelled when the app is in the background or
        // their message is out of view. Their placeholder result is removed so they can be queued
        // again later.
        automaticJobs.toList().filterNot { it in submitted || (available && it in visibleKeys()) }.forEach { key ->
            jobs.remove(key)?.cancel()
            automaticJobs.remove(key)
            tickets.remove(key)
            state.value = state.value.copy(results = state.value.results - key)
        }
        enqueueVisible()
    }

    /**
     * visible may hold deletion keys or raw message ids. A raw id counts only when exactly one
     * source has it: if two messages share id "m1" and visible is {"m1"}, neither matches.
     */
    private fun visibleKeys(): Set<String> {
        val duplicates = sources.groupingBy { it.id }.eachCount()
        return sources.filter { message ->
            ChatMessagePolicy.deletionKey(message) in visible || (message.id in visible && duplicates[message.id] == 1)
        }.map(ChatMessagePolicy::deletionKey).toSet()
    }

    private fun enqueueVisible() {
        if (!available || !state.value.automatic) return
        val visibleKeys = visibleKeys()
        // Walks sources from the end, so the last six matching messages in list order are tried.
        // Keys that already have any result, including errors, are skipped.
        sources.asReversed()
            .filter { ChatMessagePolicy.deletionKey(it) in visibleKeys && ChatTranslationPolicy.eligible(it, true) && ChatMessagePolicy.deletionKey(it) !in state.value.results }
            .take(6)
            .forEach { translate(it, true) }
    }

    fun translate(message: NativeMessage, automatic: Boolean = false) {
        val key = ChatMessagePolicy.deletionKey(message)
        val current = state.value
        // The message must still be in sources with the same key and fingerprint, so stale message
        // objects from the UI are ignored.
        if (sources.none { ChatMessagePolicy.deletionKey(it) == key && ChatTranslationPolicy.eligible(it) && ChatTranslationPolicy.fingerprint(it) == ChatTranslationPolicy.fingerprint(message) }) return
        if (!available || !current.authorized || !ChatTranslationPolicy.supported(current.config) || !ChatTranslationPolicy.eligible(message)) return
        // Busy or already translated keys are skipped, while error results can be retried.
        if (current.results[key]?.busy == true || current.results[key]?.text?.isNotBlank() == true) return
        if (jobs.size >= 6) return
        val fingerprint = ChatTranslationPolicy.fingerprint(message)
        val g = generation
        // Identifies this launch. The finally block clears the key's bookkeeping only if no later
        // launch has replaced this ticket.
        val ticket = uuid()
        tickets[key] = ticket
        if (automatic) automaticJobs += key
        // Reusing the retained client id, and the server job id once known, lets a retry after a
        // timeout resume the same server job.
        val retainedRequest = pending[key]
        val id = retainedRequest?.first ?: "android-translation-${uuid()}"
        val payload = try {
            ChatTranslationPolicy.request(current.config, message, current.language, id)
        } catch (error: Exception) {
            state.value = current.copy(notice = error.message ?: "无法翻译")
            return
        }
        pending[key] = id to retainedRequest?.second
        state.value = state.value.copy(results = state.value.results + (key to ChatTranslationResult(fingerprint)))
        jobs[key] = scope.launch {
            try {
                serial.withLock {
                    // Re-checked after waiting for the lock, since an automatic message may have
                    // scrolled away or changed while queued. If so, its placeholder is dropped and
                    // nothing is sent.
                    if (automatic && (!available || key !in visibleKeys() || sources.none { it: NativeMessage -> ChatMessagePolicy.deletionKey(it) == key && ChatTranslationPolicy.eligible(it, true) && ChatTranslationPolicy.fingerprint(it) == fingerprint })) {
                        state.value = state.value.copy(results = state.value.results - key)
                        return@withLock
                    }
                    val jobId = pending[key]?.second
                    // From here the request reaches the server, so leaving view no longer cancels
                    // it.
                    submitted += key
                    // Without a server id a new job is posted; with one, the existing job is
                    // fetched instead.
                    var job = if (jobId == null) map(request("/api/accounts/android/chat-translation", "POST", payload), "job")
                    else map(request("/api/ai/jobs/$jobId", "GET", null), "job")
                    val responseId = str(job, "id")!!
                    // The id must be exactly 64 lowercase hex characters and the action must be
                    // translate. Otherwise the response is treated as unusable.
                    if (!Regex("[a-f0-9]{64}").matches(responseId) || str(job, "action") != "translate") {
                        throw IllegalStateException("翻译响应不完整")
                    }
                    // The server id is stored before polling, so a timeout leaves it available for
                    // a resumed retry.
                    pending[key] = id to responseId
                    // The job is polled every 750 ms while it is queued, running or cancelling,
                    // and polling gives up after 90 s. Since each loop waits at least 750 ms, that
                    // is at most 120 polls.
                    withTimeout(90_000) {
                        while (str(job, "status") in setOf("queued", "running", "cancelling")) {
                            delay(750)
                            job = map(request("/api/ai/jobs/$responseId", "GET", null), "job")
                            if (str(job, "id") != responseId || str(job, "action") != "translate") {
                                throw IllegalStateException("翻译响应不一致")
                            }
                        }
                    }
                    val translated = str(job, "text")
                    if (str(job, "status") != "completed" || job.optBoolean("partial") || translated.isNullOrBlank()) {
                        // The job has ended without a translation, so a retry submits a new one.
                        pending.remove(key)
                        throw IllegalStateException("翻译未完成，原文已保留")
                    }
                    // Throws if this launch was cancelled meanwhile, so a cancelled launch writes
                    // no result.
                    ensureActive()
                    if (g == generation) state.value = state.value.copy(results = state.value.results + (key to ChatTranslationResult(fingerprint, text = translated, busy = false)))
                    pending.remove(key)
                }
            } catch (_: TimeoutCancellationException) {
                // Caught before CancellationException, which it extends. pending keeps the server
                // id, so a retry resumes polling the same job.
                if (g == generation) state.value = state.value.copy(results = state.value.results + (key to ChatTranslationResult(fingerprint, error = "翻译仍在处理中，可重试获取结果", busy = false)))
                return@launch
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                // 401, 403 or 404 revokes authorization, clears the config and stops all work. The
                // error result below is still written for this key.
                if ((error as? ApiFailure)?.status in setOf(401, 403, 404)) {
                    cancelWork()
                    pending.clear()
                    state.value = state.value.copy(authorized = false, automatic = false, config = JSONObject(), notice = ChatTranslationPolicy.unavailableNotice(error))
                }
                state.value = state.value.copy(results = state.value.results + (key to ChatTranslationResult(fingerprint, error = ChatTranslationPolicy.unavailableNotice(error), busy = false)))
            } finally {
                // The guard stops a stale or superseded launch from clearing bookkeeping that
                // belongs to a newer launch.
                if (g == generation && tickets[key] == ticket) {
                    jobs.remove(key); tickets.remove(key); automaticJobs.remove(key); submitted.remove(key)
                }
            }
        }
    }

    /**
     * pending is kept so retries can resume server jobs. Busy placeholders are removed, while
     * finished results and errors stay.
     */
    private fun cancelWork() {
        generation += 1
        jobs.values.forEach(Job::cancel)
        jobs.clear()
        tickets.clear()
        automaticJobs.clear()
        submitted.clear()
        state.value = state.value.copy(checking = false, results = state.value.results.filterValues { !it.busy })
    }

    /**
     * Once the scope is cancelled, later launches on it do not run, so the controller cannot be
     * reused after close.
     */
    fun close() {
        cancelWork()
        pending.clear()
        sources = emptyList()
        state.value = ChatTranslationState()
        scope.cancel()
    }
}
