/*
 * Runs chat actions (sending text or attachments, forwarding, deleting, cancelling pending media)
 * through sessionAction and pushes the repository's resulting message list back with setMessages.
 * Upload progress is published under a key built from the current user's id plus a friend or group
 * target, and is cleared with null in a finally block. Send paths refresh the list from the
 * repository's callback and again afterwards, unless the coroutine has been cancelled.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.ChatBatchDeletionResult
import cc.draravan.nativeapp.domain.ChatMessagePolicy
import cc.draravan.nativeapp.domain.deleteMessage
import cc.draravan.nativeapp.domain.MediaAttachment
import cc.draravan.nativeapp.domain.NativeMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import org.json.JSONObject

fun AppModel.sendChatText(
    uid: String,
    groupId: String,
    text: String,
    reply: JSONObject? = null,
    sticker: JSONObject? = null,
    queued: () -> Unit = {},
) = sessionAction { _, _, repository ->
    requireChatNetwork()
    try {
        // A blank groupId selects a private send to uid; otherwise the group send is used and uid
        // is ignored. The finally block re-reads the visible list even when the send throws, but
        // skips this once the coroutine is no longer active.
        if (groupId.isBlank()) repository.sendText(uid, text, reply, sticker) {
            setMessages(repository.visible())
            queued()
        } else repository.sendGroupText(groupId, text, reply, sticker) {
            setMessages(repository.visible())
            queued()
        }
    } finally { if (currentCoroutineContext().isActive) setMessages(repository.visible()) }
}

/**
 * The repository returns the updated list, which is published directly.
 */
fun AppModel.cancelPendingChatMedia(message: NativeMessage) = sessionAction { _, _, repository ->
    setMessages(repository.cancelPendingMedia(message))
}

fun AppModel.deleteChatMessage(message: NativeMessage, scope: String, confirmed: (Boolean) -> Unit = {}) = sessionAction { _, _, repository ->
    var accepted = false
    try {
        val next = repository.deleteMessage(message, scope)
        // Called as soon as the repository accepts the deletion, before the message list and
        // unread counts are refreshed; a failed refresh does not report it as failed.
        confirmed(true)
        // Set right after confirmed(true), so a failure in setMessages or refreshUnreadCounts does
        // not also call confirmed(false).
        accepted = true
        setMessages(next)
        refreshUnreadCounts(repository)
    } catch (error: Exception) {
        if (!accepted) confirmed(false)
        throw error
    }
}

internal fun AppModel.deleteChatMessages(
    messages: List<NativeMessage>,
    scope: String,
    completed: (ChatBatchDeletionResult) -> Unit,
) = sessionAction { _, _, repository ->
    try {
        val result = repository.deleteMessages(messages, scope)
        // If the action was cancelled while deleting, this throws before the list, unread counts
        // or completed are touched.
        currentCoroutineContext().ensureActive()
        setMessages(repository.visible())
        refreshUnreadCounts(repository)
        completed(result)
    } catch (error: CancellationException) {
        // Cancellation is rethrown as is, so it is not reported as a batch of failed deletions.
        throw error
    } catch (error: Exception) {
        // Every requested message is reported as failed before the error propagates.
        completed(ChatBatchDeletionResult(
            emptySet(),
            messages.associate { ChatMessagePolicy.deletionKey(it) to (error.message ?: "删除未确认，请重试") },
        ))
        throw error
    }
}

fun AppModel.forwardChatMessage(
    message: NativeMessage,
    uid: String,
    done: () -> Unit = {},
) = sessionAction { _, me, repository ->
    val key = "${me.str("id")}|friend:$uid"
    // With user id "7" and uid "42" the progress key is "7|friend:42"; finally publishes null for
    // it whether the forward succeeds or fails.
    try {
        val next = repository.forwardMessage(
            message,
            uid,
            { progress -> publishChatUpload(key, progress) },
            privateVideoDirectory(),
        )
        setMessages(next)
        done()
    } finally { publishChatUpload(key, null) }
}

fun AppModel.sendChatAttachment(
    uid: String,
    groupId: String,
    attachment: MediaAttachment,
    done: () -> Unit = {},
) = sessionAction { _, me, repository ->
    val key = "${me.str("id")}|${if (groupId.isBlank()) "friend:$uid" else "group:$groupId"}"
    // The key ends in "group:<groupId>" for group sends, for example "7|group:9", and
    // "friend:<uid>" otherwise.
    try {
        repository.sendMedia(
            uid,
            groupId,
            attachment.bytes,
            attachment.mime,
            messageType = "attachment",
            duration = attachment.duration,
            staged = attachment.staged,
            progress = { publishChatUpload(key, it) },
        ) {
            // Runs from the repository callback, refreshing the list before done is called.
            setMessages(repository.visible())
            done()
        }
    } finally { publishChatUpload(key, null); if (currentCoroutineContext().isActive) setMessages(repository.visible()) }
}
