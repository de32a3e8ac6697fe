/*
 * Locates the message that a chat notification points to. It syncs messages and loads groups and
 * friends, publishes them to the model, then passes the matching message and the group list to the
 * found callback. Results are applied only if the token and account id captured at launch still
 * match the model.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatNotificationTarget
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.NativeMessage
import org.json.JSONObject

internal class NotificationTargetResolver(
    private val target: ChatNotificationTarget,
    private val model: AppModel,
    private val found: (NativeMessage, List<JSONObject>) -> Unit,
) : suspend (
    String,
    JSONObject,
    ChatRepository,
) -> Unit {
    override suspend fun invoke(
        captured: String,
        account: JSONObject,
        repo: ChatRepository,
    ) {
        // An invalid target stops before any loading, leaving the model untouched.
        if (!target.valid) return
        val messages = repo.sync()
        val groups = repo.groups()
        // Friends are requested with the captured token, not the model's current one.
        val friends = list(model.api.request("/api/accounts/friends", captured), "friends")
        // Drop the result if the session changed while loading.
        if (model.token != captured || model.state.value.account?.str("id") != account.str("id")) return
        // synced = true marks the list as the freshly synced one.
        model.setMessages(messages, synced = true)
        model.state.value = model.state.value.copy(
            friends = friends,
            groups = groups,
        )
        val message = target.find(messages)
        // When no message matches, the freshly synced lists stay in place and only a user notice
        // is set.
        if (message == null) {
            model.state.value = model.state.value.copy(
                notice = "暂时无法定位这条消息，可能已清除。请在聊天列表查看或刷新重试。",
            )
            return
        }
        found(message, groups)
    }
}
