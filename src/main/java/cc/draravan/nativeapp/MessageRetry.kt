/*
 * Asks the repository to retry one given message, then republishes the repository's visible
 * messages to the model. It has the token, account and repository shape of a session action, but
 * ignores token and account. The finally block refreshes the list even when the retry throws.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import org.json.JSONObject

private class MessageRetry(
    private val message: NativeMessage,
    private val model: AppModel,
) : suspend (
    String,
    JSONObject,
    ChatRepository,
) -> Unit {
    override suspend fun invoke(
        token: String,
        account: JSONObject,
        repo: ChatRepository,
    ) {
        try {
            repo.retryByMessage(message)
        } finally {
            // Only refresh the visible messages while the coroutine is still active.
            if (currentCoroutineContext().isActive) {
                model.setMessages(repo.visible())
            }
        }
    }
}
