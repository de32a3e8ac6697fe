/*
 * Holds one message's id, peer uid, conversation key, date string and text, compared by value.
 */
package cc.draravan.nativeapp.domain

data class ConversationMessageSnapshot(
    val id: String,
    val peerUid: String,
    val conversationKey: String,
    val date: String,
    val text: String,
)
