/*
 * Keeps only non-empty user and assistant history. It may pin the first user message, then fills
 * with the newest earlier messages until the count or byte budget runs out. The latest text is
 * appended as a user message.
 */
package cc.draravan.nativeapp.domain

/** Builds an AI conversation context bounded by message count and UTF-8 size, ending with the latest message. */
object AIConversationContext {
    private fun String.utf8Size(): Int = toByteArray(Charsets.UTF_8).size

    fun build(
        history: List<AIContextMessage>,
        latest: String,
        maxMessages: Int,
        maxBytes: Int,
    ): List<AIContextMessage> {
        if (latest.isBlank() || latest.utf8Size() > maxBytes) {
            throw IllegalArgumentException("内容太长，请缩短或拆分资料后发送。")
        }
        val messageLimit = maxMessages.coerceIn(1, 80)
        val source = history.filter { it.role == "user" || it.role == "assistant" }
            .filter { it.text.isNotEmpty() }
        // The pin applies only with at least three slots, when the message fits a quarter of the
        // budget and also fits alongside the latest.
        val originalIndex = source.indexOfFirst { it.role == "user" }.takeIf { it >= 0 }
            ?.takeIf {
                messageLimit >= 3 && source[it].text.utf8Size() <= maxBytes / 4 &&
                    source[it].text.utf8Size() + latest.utf8Size() <= maxBytes
            }
        var bytes = latest.utf8Size() + (originalIndex?.let { source[it].text.utf8Size() } ?: 0)
        val selected = ArrayDeque<Int>()
        for (index in source.indices.reversed()) {
            // One slot is reserved for the latest, so a limit of 5 with a pin admits three recent
            // messages.
            if (index == originalIndex || selected.size + (if (originalIndex == null) 0 else 1) >= messageLimit - 1) break
            val size = source[index].text.utf8Size()
            // The first message that does not fit ends the scan, and older smaller messages are
            // skipped.
            if (bytes + size > maxBytes) break
            selected.addFirst(index)
            bytes += size
        }
        // Leading assistant replies are dropped so the context opens on a user turn, unless the
        // reply directly follows the pinned message.
        while (selected.isNotEmpty() && source[selected.first()].role == "assistant" &&
            originalIndex?.let { selected.first() == it + 1 } != true
        ) selected.removeFirst()
        if (originalIndex != null) selected.addFirst(originalIndex)
        return selected.map { source[it] } + AIContextMessage("user", latest)
    }
}
