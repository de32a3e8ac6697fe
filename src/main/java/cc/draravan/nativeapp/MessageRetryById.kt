/*
 * Retries a message identified only by its id string and republishes the visible messages
 * afterwards. The token and account parameters are ignored.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.ChatRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import org.json.JSONObject

private class MessageRetryById(
    private val id: String,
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
            repo.retryById(id)
        } finally {
            // The refresh is skipped after cancellation, so a cancelled retry never writes to the
            // model.
            if (currentCoroutineContext().isActive) {
                model.setMessages(repo.visible())
            }
        }
    }
}
