package cc.draravan.nativeapp.domain

import java.time.Instant

data class ChatTimelineEntry(
    val message: NativeMessage? = null,
    val call: CallHistoryEntry? = null,
) {
    // Rows without a message are call rows, so the call is present here.
    val key: String = message?.let { ChatMessagePolicy.deletionKey(it) } ?: "call:${call!!.id}"

    /**
     * Unparsable message dates fall back to the epoch, so such rows sort as oldest.
     */
    val timestamp: Instant = call?.createdAt
        ?: runCatching { Instant.parse(message!!.date) }.getOrDefault(Instant.EPOCH)
}
