/*
 * Sends a group text: the trimmed text is encrypted once per recipient device, stored as a pending
 * message and outbox entry in one snapshot commit, reported to the caller through the queued
 * callback, then submitted; the visible message list is returned.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ChatRepository.sendGroupTextBody(
    text: String,
    groupId: String,
    reply: JSONObject?,
    sticker: JSONObject?,
    callerContext: CoroutineContext,
    queued: () -> Unit,
): List<NativeMessage> {
    val body = text.trim()
    // Length is checked after trimming, so a whitespace-only text fails here.
    require(body.length in 1..4000) { "请输入 1 至 4000 字的消息" }
    val normalizedGroup = UUID.fromString(groupId).toString()
    register()
    val group = api.request("/api/chat/groups/devices/$normalizedGroup?address=${identity.address}", token)
    // The sender's own address is dropped and duplicates are removed; if nobody remains, the
    // message is encrypted for the sender's stored identity.
    val recipients = group.list("identities").filter { it.str("address") != identity.address }
        .distinctBy { it.str("address") }.ifEmpty { listOf(identity.stored) }
    val groupMessageId = uuid()
    val ts = now()
    val payload = obj(
        "kind" to "text", "text" to body, "sentAt" to ts, "groupId" to normalizedGroup,
        "groupMessageId" to groupMessageId, "reply" to ChatMessagePolicy.validatedReply(reply), "sticker" to ChatStickers.validate(sticker),
    )
    val item = obj("groupId" to normalizedGroup, "from" to identity.address, "recallId" to groupMessageId,
        "messages" to json(recipients.map { identity.encrypt(payload, it, groupMessageId, normalizedGroup) }))
    // Cancellation is checked last before the snapshot changes, so a cancelled send leaves no
    // pending entry.
    coroutineContext.ensureActive()
    commitSnapshot {
        upsert(NativeMessage(groupMessageId, account.str("uid"), "group:$normalizedGroup", true, payload, 0, "发送中", ts, identity.address))
        snapshot.put("outbox", snapshot.map("outbox").put(groupMessageId, item))
    }
    withContext(callerContext) { queued() }
    submit(groupMessageId, item)
    return visible()
}
