/*
 * Deletes one non-group chat message, either for the local account only or for both sides, through
 * a signed server request. The stored copy is reloaded, checked against the server's deletion
 * policy, and its author is resolved. The signed statement and the request body carry the same
 * fields. Local state changes only after the server's echoed deletion record matches the
 * operation, scope, message id and sender.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun ChatRepository.deleteMessage(requested: NativeMessage, scope: String): List<NativeMessage> {
    require(scope == "self" || scope == "both")
    // Works from the stored copy rather than the caller's object, and fails if that copy is gone.
    val current = storedMessage(requested) ?: error("消息已不可用")
    require(!current.conversationKey.startsWith("group:") && ChatMessagePolicy.deletable(current)) { "请等待消息发送成功后再删除" }
    val policy = deletionPolicy()
    if (scope == "both") require(ChatMessagePolicy.permitsBoth(policy, current)) { "服务器未允许为双方删除这条消息" }
    else require(policy.optInt("version") == 1 && policy.optBoolean("self")) { "服务器暂不支持单条删除" }
    // 消息可能没有 senderAddress；签名前按方向或会话还原作者身份。
    val senderAddress = current.senderAddress.takeIf(String::isNotBlank)
        ?: if (current.outgoing) identity.address else current.conversationKey.removePrefix("private:")
    // The address is lowercased once so the signature, the request and the echo check all use the
    // same form.
    val senderLower = senderAddress.lowercase().also { require(it.startsWith("0x")) { "正在同步消息身份，请刷新后重试" } }
    val operation = ChatMessagePolicy.operationId(accountId, current, scope)
    val timestamp = now()
    val nonce = uuid()
    val statement = statement("DRARAVAN_CHAT_MESSAGE_DELETE_V1",
        "operationId" to operation, "address" to identity.address, "peerUid" to current.peerUid,
        "senderAddress" to senderLower, "recallId" to current.id, "scope" to scope,
        "timestamp" to timestamp, "nonce" to nonce)
    val response = api.request("/api/chat/messages/delete", token, "POST", obj(
        "version" to 1, "operationId" to operation, "address" to identity.address,
        "peerUid" to current.peerUid, "senderAddress" to senderLower, "recallId" to current.id, "scope" to scope,
        "timestamp" to timestamp, "nonce" to nonce, "signature" to identity.sign(statement)), operation)
    // A cancellation during the request stops the deletion here, before any local change.
    currentCoroutineContext().ensureActive()
    val deletion = map(response, "deletion")
    // Any mismatch or a blank deletedAt throws and leaves the snapshot untouched.
    check(str(deletion, "operationId") == operation && str(deletion, "scope") == scope &&
        str(deletion, "recallId") == current.id &&
        str(deletion, "senderAddress").equals(senderLower, true) &&
        str(deletion, "deletedAt").isNotBlank()) { "暂时无法确认删除结果，请重试" }
    // The tombstone, the outbox removal and the quote redaction are committed together.
    commitSnapshot {
        upsert(current.copy(payload = obj("kind" to "deleted", "deletedAt" to str(deletion, "deletedAt"))))
        map(snapshot, "outbox").remove(current.id)
        redactDeletedQuotes()
    }
    if (current.payload.has("media")) mediaCache?.remove(map(current.payload, "media"))
    return visible()
}
