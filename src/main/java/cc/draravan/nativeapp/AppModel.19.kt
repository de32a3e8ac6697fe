package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.segment
import cc.draravan.nativeapp.domain.uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    private val vault = SecretStore(application)
    internal val api = DraravanApi({ vault.get("server") ?: DEFAULT_SERVER }, { vault.get("session") })
    private val aiLock = Mutex()

    private var epoch = 0L
    private var aiConversationId = ""
    private var aiEphemeral = false
    private var ephemeralAIPending: JSONObject? = null
    private var aiOperation: Job? = null

    fun resumeAI(id: String) = sessionAction(showLoading = false) { token, account, _ ->
        if (!aiLock.tryLock()) return@sessionAction
        aiEphemeral = false
        // aiBusy is cleared at the end only if epoch still equals this value, so state set after
        // epoch moved on is not overwritten.
        val base = epoch
        state.value = state.value.copy(aiBusy = true)
        try {
            val job = api.request("/api/ai/jobs/${id.segment()}", token).map("job")
            rememberAIJob(account, job)
            pollAI(token, account, job)
        } finally {
            aiLock.unlock()
            if (epoch == base) state.value = state.value.copy(aiBusy = false)
        }
    }

    fun newAIConversation() {
        if (state.value.aiBusy) return
        aiConversationId = uuid()
        aiEphemeral = false
        ephemeralAIPending = null
        state.value = state.value.copy(aiMessages = listOf(), aiJob = null)
    }

    private fun readAIConversations(accountID: String): List<JSONObject> = runCatching {
        val root = JSONObject(vault.get("aiConversations.$accountID") ?: "{}")
        val array = root.optJSONArray("conversations")
        // At most 30 conversations are returned, and unreadable or missing stored JSON yields an
        // empty list.
        buildList { for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)?.let(::add) }.take(30)
    }.getOrDefault(emptyList())

    private fun rememberAIConversation(accountID: String) {
        // Temporary conversations, empty chats and chats whose account no longer matches the
        // signed-in one are never stored.
        if (aiEphemeral || state.value.aiMessages.isEmpty() || state.value.account?.str("id") != accountID) return
        if (aiConversationId.isBlank()) aiConversationId = uuid()
        val item = obj(
            "id" to aiConversationId,
            "title" to (state.value.aiMessages.firstOrNull { it.str("role") == "user" }?.str("text")?.take(80).orEmpty().ifBlank { "AI 对话" }),
            "messages" to json(state.value.aiMessages.takeLast(80))
        )
        // The current conversation moves to the front, replacing any stored copy with the same id,
        // and the list stays at 30 or fewer.
        var entries = (listOf(item) + readAIConversations(accountID).filter { it.str("id") != aiConversationId }).take(30)
        // Drop the oldest conversations until the stored payload fits the size limit.
        while (entries.size > 1 && obj("conversations" to json(entries)).toString().toByteArray().size > 2_000_000) entries = entries.dropLast(1)
        vault.put("aiConversations.$accountID", obj("conversations" to json(entries)).toString())
        state.value = state.value.copy(aiConversations = entries)
    }

    fun selectAIConversation(id: String) {
        if (state.value.aiBusy) return
        val account = state.value.account?.str("id") ?: return
        val conversation = readAIConversations(account).firstOrNull { it.str("id") == id } ?: return
        aiConversationId = id
        aiEphemeral = false
        ephemeralAIPending = null
        state.value = state.value.copy(
            aiMessages = buildList {
                val array = conversation.optJSONArray("messages")
                for (index in 0 until (array?.length() ?: 0)) array?.optJSONObject(index)?.let(::add)
            },
            aiJob = null
        )
    }

    fun deleteAIConversation(id: String) {
        if (state.value.aiBusy) return
        val account = state.value.account?.str("id") ?: return
        val records = readAIConversations(account)
        // Job ids referenced by the deleted conversation's messages are collected so their
        // aiHistory entries are removed too.
        val jobIds = records.firstOrNull { it.str("id") == id }
            ?.optJSONArray("messages")
            ?.let { messages ->
                (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.str("jobId")?.takeIf(String::isNotBlank) }
            }
            ?.toSet()
            .orEmpty()
        val history = state.value.aiHistory.filterNot { it.str("id") in jobIds }
        vault.put("aiHistory.$account", obj("jobs" to json(history)).toString())
        val remaining = records.filter { it.str("id") != id }
        vault.put("aiConversations.$account", obj("conversations" to json(remaining)).toString())
        state.value = state.value.copy(aiHistory = history, aiConversations = remaining)
        // Deleting the open conversation resets the screen to a fresh one.
        if (id == aiConversationId) newAIConversation()
    }

    fun discardTemporaryAIConversation() {
        if (!aiEphemeral) return
        // Any in-flight AI operation is cancelled before the temporary messages are dropped.
        aiOperation?.cancel()
        ephemeralAIPending = null
        state.value = state.value.copy(aiMessages = listOf(), aiJob = null, aiTemporary = false)
    }

    fun cancelAI() = sessionAction {
            token, _, _ ->
        state.value.aiJob?.str("id")?.let { api.request("/api/ai/jobs/$it/cancel", token, method = "POST") }
    }

    fun feedbackAI(id: String, reason: String) = sessionAction(showLoading = false) { token, _, _ ->
        api.request("/api/ai/jobs/${id.segment()}/feedback", token, method = "POST", body = obj("reason" to reason))
    }

}
