/*
 * Queues an encrypted image, voice or video message for a direct chat or a group. It fetches the
 * recipients' device identities and seals the bytes, unless staged media already carries a
 * descriptor. It then encrypts one copy of the message per recipient and, in a single snapshot
 * commit, records the message, an outbox entry and an upload entry. All of this runs inside
 * serialized, and a failure drops the in-memory transfer and cleans any persisted file. On success
 * the progress callback is stored under the message id and mediaWake is signalled.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ChatRepository.queueMedia(
    groupId: String,
    uid: String,
    forwardingSource: NativeMessage?,
    staged: StagedChatMedia?,
    bytes: ByteArray,
    mime: String,
    name: String,
    durationMs: Long,
    progress: (ChatUploadProgress) -> Unit
): String {
    progress(ChatUploadProgress())
    register()
    val isGroup = groupId.isNotBlank()
    // UUID.fromString throws on a malformed group id, so a bad id fails before any request is
    // made.
    if (isGroup) UUID.fromString(groupId)
    val metadata = api.request(
        if (isGroup) "/api/chat/groups/devices/$groupId?address=${identity.address}"
        else "/api/chat/devices/${uid.segment()}", token
    )
    // Recipients from both lists keep only the first entry per address, and the send fails unless
    // the identities list itself is non-empty.
    val recipients = (metadata.list("identities") + metadata.list("senderIdentities"))
        .distinctBy { it.str("address") }
    if (metadata.list("identities").isEmpty() || recipients.isEmpty()) {
        error("对方尚未启用加密聊天")
    }
    if (isGroup && recipients.none { it.str("address") == identity.address }) error("当前账号不在群组中")
    return serialized {
        if (forwardingSource != null && !mayReadMedia(forwardingSource)) {
            error("源消息已删除或撤回")
        }
        // With staged media no sealing happens, so sealed stays null and the staged file takes the
        // place of ciphertext.
        val sealed = if (staged == null) {
            EncryptedMedia.seal(
                bytes = bytes,
                mime = mime,
                name = name,
                scope = if (isGroup) "group" else "direct",
                peerUid = if (isGroup) "" else metadata.str("uid", uid),
                groupId = groupId,
                durationMs = durationMs
            )
        } else null
        val descriptor = staged?.descriptor?.let { JSONObject(it.toString()) } ?: sealed!!.descriptor
        // Rejects a descriptor whose mime, scope, group or direct peer differs from this send, for
        // example a staged direct-chat descriptor reused for a group.
        require(
            descriptor.str("mime") == mime &&
                descriptor.str("scope") == (if (isGroup) "group" else "direct") &&
                descriptor.str("groupId") == groupId &&
                (isGroup || descriptor.str("peerUid") == metadata.str("uid", uid))
        )
        val context = currentCoroutineContext()
        // Recipient addresses are lowercased, but the own address is added as-is; for recipients
        // "B" and "a" and own address "c", the result is [a, b, c].
        val recipientSnapshot = recipients.map { it.str("address").lowercase(Locale.ROOT) }
            .plus(identity.address)
            .distinct()
            .sorted()
        val id = uuid()
        var persisted = false
        try {
            // persisted flips only after persist returns, so the catch cleans the pending file
            // only when it exists.
            pendingMediaFiles?.let { store ->
                store.persist(descriptor, sealed?.ciphertext, staged?.file) { context.ensureActive() }
                persisted = true
            }
            val message = obj(
                "kind" to if (mime.startsWith("image/")) "image"
                else if (mime.startsWith("audio/")) "voice" else "video",
                "media" to descriptor,
                "sentAt" to now()
            )
            if (isGroup) message.put("groupId", groupId).put("groupMessageId", id)
            // Self is skipped, but a chat with only self still gets one copy encrypted to the own
            // stored identity.
            val encrypted = recipients.filter { it.str("address") != identity.address }
                .ifEmpty { listOf(identity.stored) }
                .map { identity.encrypt(message, it, id, groupId) }
            val outgoing = obj(
                "from" to identity.address,
                "recallId" to id,
                "messages" to encrypted.json()
            )
            if (isGroup) outgoing.put("groupId", groupId)
            else outgoing.put("peerUid", uid)
            // The direct conversation key falls back to the first recipient's address when
            // primaryAddress is blank.
            val peer = metadata.str("primaryAddress").ifBlank { recipients.first().str("address") }
            val conversationId = if (isGroup) "group:$groupId" else "private:$peer"
            // Without a file store, the transfer lives only in memoryUploads, holding its own copy
            // of the descriptor.
            if (pendingMediaFiles == null) {
                memoryUploads[id] = ChatRepository.MediaTransfer(
                    descriptor = JSONObject(descriptor.toString()),
                    recipientSnapshot = recipientSnapshot,
                    phase = "queued",
                    ciphertext = sealed?.ciphertext,
                    sourceFile = staged?.file
                )
            }
            // Last cancellation point; once the commit runs, the message is already in the outbox.
            context.ensureActive()
            commitSnapshot {
                upsert(
                    NativeMessage(
                        id = id,
                        peerUid = if (isGroup) account.str("uid") else uid,
                        conversationKey = conversationId,
                        outgoing = true,
                        payload = message,
                        seq = 0,
                        status = "发送中",
                        date = message.str("sentAt"),
                        senderAddress = identity.address
                    )
                )
                // Outbox and uploads entries share the message id.
                val pending = map(snapshot, "outbox")
                pending.put(id, outgoing)
                snapshot.put("outbox", pending)
                val uploads = map(snapshot, "uploads")
                uploads.put(
                    id,
                    obj(
                        "media" to descriptor,
                        "recipients" to JSONArray(recipientSnapshot),
                        "phase" to "queued"
                    )
                )
                snapshot.put("uploads", uploads)
            }
            uploadProgressCallbacks[id] = progress
            mediaWake.trySend(Unit)
            id
        } catch (failure: Throwable) {
            // Failure undoes the memory and file state before rethrowing.
            memoryUploads.remove(id)
            if (persisted) cleanPendingFileIfUnused(descriptor)
            throw failure
        }
    }
}
