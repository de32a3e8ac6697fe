/*
 * Value record of a message's id, peer, conversation key, direction and sequence.
 */
package cc.draravan.nativeapp.domain

data class ChatReadCandidate(
    val id: String,
    val peerUid: String,
    val conversationKey: String,
    val outgoing: Boolean,
    val sequence: Long,
    val readable: Boolean = true,
    val scopeKey: String = ""
)
