package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.AccountRepository
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.awaitUpdate
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class AppModel(
    application: Application,
    private val api:
        DraravanApi,
) : AndroidViewModel(application) {
    var token: String? = null
    private var notificationPreferenceRevision: Long = 0

    internal suspend fun refreshChatNotificationPreferences(
        sessionToken: String,
    ) {
        val revision = notificationPreferenceRevision
        try {
            val preferences = AccountRepository(api, sessionToken).notificationPreferences()
            // A refresh cancelled while loading must not write state.
            coroutineContext.ensureActive()
            // The session ended or changed during the load, so its preferences are discarded.
            if (token != sessionToken) return
            // Keep local changes made while the preferences were loading.
            if (revision == notificationPreferenceRevision) {
                state.value = state.value.copy(notificationPreferences = preferences)
                ChatMessageNotifications.preferences(
                    getApplication(),
                    state.value.account?.str("id").orEmpty(),
                    preferences,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise swallow it and
            // the refresh would carry on after its scope ended.
            throw error
        } catch (_: Exception) {
        }
        // Group preferences are still refreshed when the load above failed, but only while the
        // same session is current.
        if (token != sessionToken) return
        refreshGroupNotificationPreferences(sessionToken)
    }

    fun resolveNotification(
        target: ChatNotificationTarget,
        found: (NativeMessage, List<JSONObject>) -> Unit,
    ) {
        sessionAction(false, block = resolveNotificationBlock(target, found))
    }

    fun refreshMessages() {
        sessionAction(false) { _, _, repository ->
            val synced = repository.sync()
            setMessages(synced, synced = true)
            state.awaitUpdate({ repository.conversations() }) { current, conversations ->
                current.copy(conversations = conversations)
            }
        }
    }
}
