/*
 * Merges message lists by their deletion key, keeping the earliest positive seq and the most
 * advanced status, and preferring a deleted, recalled or real payload over an unavailable one.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str

object ChatMessageMerge {
    /**
     * Higher ranks win in reconcile, so a status never moves backward; unknown strings rank 0.
     */
    private fun rank(status: String): Int = when (status) {
        "已读" -> 3
        "已送达" -> 2
        "已发送" -> 1
        else -> 0
    }

    fun reconcile(previous: NativeMessage, next: NativeMessage): NativeMessage {
        val old = previous.payload.str("kind")
        val incoming = next.payload.str("kind")
        // An unavailable copy from a different, known sender leaves the existing message
        // untouched.
        if (incoming == "unavailable" &&
            old !in setOf("unavailable", "deleted", "recalled") &&
            previous.senderAddress.isNotBlank() &&
            next.senderAddress.isNotBlank() &&
            previous.senderAddress != next.senderAddress
        ) return previous
        // The order of these branches sets precedence: an existing deletion beats everything, a
        // new deletion beats a recall, and a recall is never overwritten.
        val payload = when {
            old == "deleted" -> previous.payload
            incoming == "deleted" -> next.payload
            old == "recalled" -> previous.payload
            incoming == "unavailable" && old != "unavailable" -> previous.payload
            else -> next.payload
        }
        // The smallest positive value wins: 5 and 3 give 3, 0 and 7 give 7, and 0 and 0 give 0.
        val seq = listOf(previous.seq, next.seq).filter { it > 0 }.minOrNull() ?: 0L
        val status = if (rank(previous.status) > rank(next.status)) previous.status else next.status
        return next.copy(
            payload = payload,
            seq = seq,
            status = status,
            senderAddress = next.senderAddress.ifBlank { previous.senderAddress },
            acceptedAt = previous.acceptedAt.ifBlank { next.acceptedAt },
        )
    }

    fun merge(current: List<NativeMessage>, incoming: List<NativeMessage>, limit: Int = 5000): List<NativeMessage> {
        val values = LinkedHashMap<String, NativeMessage>(current.size + incoming.size)
        (current + incoming).forEach { message ->
            val key = ChatMessagePolicy.deletionKey(message)
            val old = values[key]
            values[key] = if (old == null) message else reconcile(old, message)
        }
        // Only the newest limit sequenced messages are kept; unsequenced ones follow in first-seen
        // order and are not limited.
        val ordered = values.values.filter { it.seq > 0 }.sortedBy { it.seq }.takeLast(limit)
        return ordered + values.values.filter { it.seq <= 0 }
    }
}
