/*
 * Holds one meeting chat message, flagging whether the local user sent it.
 */
package cc.draravan.nativeapp.domain

data class MeetingChatMessage(
    val id: String,
    val senderIdentity: String,
    val senderName: String,
    val text: String,
    val sentAt: String,
    val isLocal: Boolean,
)
