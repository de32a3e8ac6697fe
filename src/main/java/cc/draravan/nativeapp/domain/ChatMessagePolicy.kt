/*
 * Decides which chat messages may be quoted, recalled or deleted, and builds the keys and bounded
 * reply objects for those actions. valid, deletable and canRecall gate actions by seq, status and
 * payload kind, and permitsBoth adds rules from a policy object. deletionKey feeds operationId, so
 * the same account, scope and message yield the same UUID.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object ChatMessagePolicy {
    /**
     * A message is valid only with a positive seq, a status without the send-failure prefix, and a
     * kind other than deleted, recalled or unavailable.
     */
    fun valid(message: NativeMessage): Boolean =
        message.seq > 0 && !message.status.startsWith("发送失败") && str(message.payload, "kind") !in setOf("deleted", "recalled", "unavailable")

    /**
     * Looser than valid: recalled and unavailable messages stay deletable, deleted ones do not.
     */
    fun deletable(message: NativeMessage): Boolean =
        message.seq > 0 && !message.status.startsWith("发送失败") && str(message.payload, "kind") != "deleted"

    fun canRecall(message: NativeMessage, at: Instant = Instant.now()): Boolean {
        if (!message.outgoing || !valid(message)) return false
        // Falls back to date when acceptedAt is blank; an unparsable time denies recall.
        val accepted = runCatching { Instant.parse(message.acceptedAt.ifBlank { message.date }) }.getOrNull() ?: return false
        val age = Duration.between(accepted, at).seconds
        // Inclusive five-minute window: accepted 10:00:00 and checked 10:05:00 gives 300 and
        // passes, while 10:05:01 gives 301 and fails; a future timestamp gives a negative age and
        // fails.
        return age in 0..300
    }

    fun permitsBoth(policy: JSONObject, message: NativeMessage, at: Instant = Instant.now()): Boolean {
        if (policy.optInt("version") != 1 || !policy.optBoolean("both")) return false
        if (str(policy, "bothAuthority") != "sender_server_verified") return false
        if (!message.outgoing || message.conversationKey.startsWith("group:") || !deletable(message)) return false
        // A null or absent bothWindowSeconds means no time limit and returns true before any
        // timestamp is parsed; a non-numeric value reads as -1 and fails below.
        val windowSeconds = if (policy.isNull("bothWindowSeconds")) return true else policy.optLong("bothWindowSeconds", -1)
        val accepted = runCatching { Instant.parse(message.acceptedAt) }.getOrNull() ?: return false
        val age = Duration.between(accepted, at).seconds
        return windowSeconds >= 0 && age in 0..windowSeconds
    }

    // V2 key: conversation scope, peer, direction, sender address and message ID.
    fun deletionKey(message: NativeMessage): String {
        val scope = if (message.conversationKey.startsWith("group:")) message.conversationKey.lowercase() else "direct"
        val sender = message.senderAddress.lowercase().ifBlank { "legacy" }
        return "v2|$scope|${message.peerUid.lowercase()}|${if (message.outgoing) "out" else "in"}|$sender|${message.id}"
    }

    fun legacyDeletionKey(message: NativeMessage): String {
        val scope = if (message.conversationKey.startsWith("group:")) "${message.conversationKey.lowercase()}|" else ""
        // Example: an outgoing direct message to peer ABC with id m1 gives abc|out|m1, where
        // deletionKey gives v2|direct|abc|out|legacy|m1 if senderAddress is blank.
        return "$scope${message.peerUid.lowercase()}|${if (message.outgoing) "out" else "in"}|${message.id}"
    }

    fun operationId(accountId: String, message: NativeMessage, scope: String): String {
        val bytes = sha256("draravan-delete-v1|$accountId|$scope|${deletionKey(message)}".toByteArray())
            .copyOf(16)
        // Sets the version nibble to 5 and the RFC 4122 variant bits before two big-endian longs
        // are read.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        return ByteBuffer.wrap(bytes).let { UUID(it.long, it.long).toString() }
    }

    fun reply(message: NativeMessage, ownUid: String, senderName: String): JSONObject {
        require(valid(message)) { "这条消息已不可引用" }
        return obj(
            "messageId" to message.id.take(160),
            "senderUID" to (if (message.outgoing) ownUid else message.peerUid).take(80),
            "senderName" to senderName.take(80),
            "preview" to preview(message).take(240),
            "kind" to str(message.payload, "kind")
        )
    }

    fun preview(message: NativeMessage): String = str(message.payload, "text").ifBlank {
        when (str(message.payload, "kind")) {
            "image" -> "[图片]"; "voice" -> "[语音]"; "video" -> "[视频]"; else -> "[消息]"
        }
    }

    fun validatedReply(reply: JSONObject?): JSONObject? {
        if (reply == null) return null
        val validKinds = setOf("text", "image", "video", "voice", "call")
        val id = str(reply, "messageId")
        if (id.isEmpty() || id.length > 160 || str(reply, "senderUID").length > 80 ||
            str(reply, "senderName").length > 80 || str(reply, "preview").length > 240 ||
            str(reply, "kind") !in validKinds) return null
        // Re-parses so the caller gets a separate object.
        return JSONObject(reply.toString())
    }
}
