/*
 * Reads and filters meeting data packets: it recognises a host-ended notice, turns valid chat
 * packets into MeetingChatMessage values and keeps a deduplicated, bounded chat list.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

object MeetingProtocol {
    const val CONTROL_TOPIC = "veyra.meeting.control"
    const val LIFECYCLE_TOPIC = "draravan.meeting.lifecycle.v1"
    const val CHAT_TOPIC = "draravan.meeting.chat.v1"

    /**
     * Replaces control characters such as newlines and tabs with spaces, trims, then keeps at most
     * 500 characters.
     */
    fun cleanText(value: String): String {
        return value.map { if (it.isISOControl()) ' ' else it }
            .joinToString("")
            .trim()
            .take(500)
    }

    /**
     * True only with no remote participant present and a version 1 "host_ended" packet naming this
     * room, matched case-insensitively.
     */
    fun isServerEnded(packet: JSONObject, roomId: String, hasRemoteParticipant: Boolean): Boolean {
        return !hasRemoteParticipant &&
            packet.str("kind") == "server_meeting_ended" &&
            packet.optInt("version") == 1 &&
            packet.str("roomId").equals(roomId, ignoreCase = true) &&
            packet.str("reason") == "host_ended"
    }

    fun chat(
        packet: JSONObject,
        roomId: String,
        senderIdentity: String?,
        senderName: String,
        ownerIdentity: String,
        chatAllowed: Boolean,
    ): MeetingChatMessage? {
        if (senderIdentity.isNullOrBlank()) return null
        if (packet.str("kind") != "meeting_chat_message" || packet.optInt("version") != 1) return null
        // Here the room ID must match exactly, unlike in isServerEnded.
        if (packet.str("roomId") != roomId) return null
        val id = packet.str("id")
        if (id.isBlank() || id.length > 128) return null
        // When chat is off, only the owner's messages pass.
        if (!chatAllowed && senderIdentity != ownerIdentity) return null
        val text = cleanText(packet.str("text"))
        if (text.isBlank()) return null
        return MeetingChatMessage(
            id = packet.str("id"),
            senderIdentity = senderIdentity,
            senderName = senderName.ifBlank { "参会成员" },
            text = text,
            sentAt = packet.str("sentAt"),
            false,
        )
    }

    fun append(messages: List<MeetingChatMessage>, message: MeetingChatMessage): List<MeetingChatMessage> {
        // A repeated id leaves the list unchanged; otherwise only the newest 200 messages are
        // kept.
        if (messages.any { it.id == message.id }) return messages
        return (messages + message).takeLast(200)
    }
}
