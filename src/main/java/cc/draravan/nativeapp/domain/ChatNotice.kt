/*
 * Holds a notification's message identity and flags; eligible needs a valid target, an incoming
 * message and readable content.
 */
package cc.draravan.nativeapp.domain

data class ChatNotice(
    val messageId: String,
    val serverSeq: Long,
    val outgoing: Boolean = false,
    val readable: Boolean = true,
    val groupId: String = "",
    val scopeKey: String = "",
    val conversationScope: String = ""
) {
    val valid: Boolean get() = ChatNotificationTarget(messageId, serverSeq).valid
    val eligible: Boolean get() = valid && !outgoing && readable
    /**
     * Example: seq 42 with id AbC gives 42:abc.
     */
    val key: String get() = "$serverSeq:${messageId.lowercase()}"
}
