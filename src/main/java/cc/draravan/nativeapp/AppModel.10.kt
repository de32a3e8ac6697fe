package cc.draravan.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.FriendParityPolicy
import cc.draravan.nativeapp.domain.awaitUpdate
import cc.draravan.nativeapp.domain.uuid
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

class AppModel(
    application: Application,
    internal val api: DraravanApi,
) : AndroidViewModel(application) {

    fun createGroup(title: String, members: List<String>) = sessionAction { _, _, repository ->
        requireFeature("groups")
        repository.createGroup(title, members)
        state.awaitUpdate({ repository.groupRows }) { current, groups ->
            current.copy(groups = groups)
        }
    }

    fun addFriend(uid: String, done: () -> Unit = {}, requestKey: String = "android-friend-${uuid()}") = sessionAction { token, me, _ ->
        val generation = friendRefreshRevision
        // The revision advances before the input is checked, so even a rejected input still bumps
        // it.
        friendRefreshRevision = generation + 1
        val peerUid = FriendParityPolicy.locator(uid) ?: error("请输入有效的 UID 或好友链接")
        require(peerUid != me.str("uid")) { "不能添加自己为好友" }
        val response = api.request("/api/accounts/friends/requests", token, "POST", obj("uid" to peerUid), requestKey)
        // If the action was cancelled during the request, stop here so no list or notice is
        // written.
        coroutineContext.ensureActive()
        val request = response.optJSONObject("request")
        state.value = state.value.copy(
            sentRequests = if (request != null && request.str("direction") == "outgoing") {
                // The new request goes first, and any older entry with the same id is dropped so a
                // repeated request is listed once.
                listOf(request) + state.value.sentRequests.filterNot { existing -> existing.str("id") == request.str("id") }
            } else state.value.sentRequests,
            notice = if (response.optBoolean("alreadyFriends")) "你们已经是好友" else "好友申请已发送，等待对方确认",
        )
        done()
        refreshFriends()
    }

    fun acceptFriend(id: String, accept: Boolean) = sessionAction { token, _, _ ->
        val generation = friendRefreshRevision
        friendRefreshRevision = generation + 1
        // The id goes into the URL path, so only 36 hex digits or hyphens are allowed.
        require(id.matches(Regex("[a-fA-F0-9-]{36}"))) { "好友申请无效，请刷新后重试" }
        val response = api.request("/api/accounts/friends/requests/$id/${if (accept) "accept" else "reject"}", token, "POST")
        coroutineContext.ensureActive()
        state.value = state.value.copy(
            requests = state.value.requests.map { item ->
                if (item.str("id") == id) response.optJSONObject("request") ?: JSONObject(item.toString()).put("status", if (accept) "accepted" else "rejected") else item
            },
            notice = if (accept) "已接受好友申请" else "已拒绝好友申请",
        )
        refreshFriends()
    }

    fun sendGroup(groupId: String, text: String, queued: () -> Unit = {}) = sessionAction { _, _, repository ->
        requireFeature("chat")
        requireFeature("groups")
        requireChatNetwork()
        try {
            repository.sendGroupText(groupId, text) {
                setMessages(repository.visible())
                queued()
            }
        } finally {
            // Show the current messages whether the send succeeded or failed.
            if (coroutineContext.isActive) {
                setMessages(repository.visible())
            }
        }
    }
    fun deleteConversation(uid: String) = sessionAction { _, _, repository ->
        state.awaitUpdate({ repository.deleteConversation(uid) }) { current, conversations ->
            current.copy(
                conversations = conversations,
                hiddenRecentPeers = current.hiddenRecentPeers + uid,
            )
        }
        refreshUnreadCounts(repository)
    }

}
