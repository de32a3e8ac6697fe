/*
 * Names one message by id and sequence; find matches both exactly, and only when the id fits the
 * pattern and seq is positive.
 */
package cc.draravan.nativeapp.domain

data class ChatNotificationTarget(
    val messageId: String,
    val serverSeq: Long,
    val delivery: Long = 0L
) {
    val valid: Boolean
        get() = messageId.matches(Regex("[A-Za-z0-9._:-]{8,160}")) && serverSeq > 0L

    fun find(messages: List<NativeMessage>): NativeMessage? =
        if (!valid) {
            null
        } else {
            messages.firstOrNull { it.id == messageId && it.seq == serverSeq }
        }
}
