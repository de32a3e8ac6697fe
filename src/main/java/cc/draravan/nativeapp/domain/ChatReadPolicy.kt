/*
 * Works out which chat messages count as read. visibleIds turns viewport geometry into the ids of
 * items that are shown enough. readThrough matches those ids against one conversation's messages
 * and returns the highest qualifying sequence for each conversation key. isEligible checks whether
 * the screen state allows marking anything read.
 */
package cc.draravan.nativeapp.domain

internal object ChatReadPolicy {
    fun visibleIds(
        items: List<ChatViewportItem>,
        viewportStart: Int,
        viewportEnd: Int,
    ): Set<String> {
        // Longs keep the sum of offset and size, and the differences, from overflowing Int.
        val visibleHeight = viewportEnd.toLong() - viewportStart.toLong()
        if (visibleHeight <= 0L) return emptySet()
        return items.filterTo(linkedSetOf()) { item ->
            val itemEnd = item.offset.toLong() + item.size
            val overlapStart = maxOf(item.offset.toLong(), viewportStart.toLong())
            val overlapEnd = minOf(itemEnd, viewportEnd.toLong())
            val overlap = overlapEnd - overlapStart
            // An item counts when the overlap is at least half the smaller of its size and the
            // viewport, e.g. a 400-tall item in a 300 viewport needs 150 overlapping.
            item.id.isNotBlank() && item.size > 0 &&
                overlap > 0L && overlap * 2L >= minOf(item.size.toLong(), visibleHeight)
        }.mapTo(linkedSetOf()) { it.id }
    }

    fun readThrough(
        messages: List<ChatReadCandidate>,
        visibleMessageIds: Set<String>,
        uid: String,
        groupId: String,
    ): Map<String, Long> {
        // A non-blank groupId takes priority over uid; with both blank nothing is read.
        if (visibleMessageIds.isEmpty() || uid.isBlank() && groupId.isBlank()) return emptyMap()
        val sameConversation = messages.filter {
            if (groupId.isNotBlank()) it.conversationKey == "group:$groupId"
            else it.peerUid == uid && !it.conversationKey.startsWith("group:")
        }
        // Counts repeats of each id within the filtered conversation only.
        val trustedScopeCounts = sameConversation.groupingBy { it.id }.eachCount()
        return sameConversation.asSequence()
            .filter {
                val trustedScope = it.scopeKey.takeIf(String::isNotBlank)?.let(visibleMessageIds::contains) == true
                // A visible scope key is trusted directly; a bare id only when it is unique in the conversation.
                val trustedId = trustedScope || visibleMessageIds.contains(it.id) && trustedScopeCounts[it.id] == 1
                // Only incoming, readable messages with a positive sequence can move the read
                // point.
                trustedId && !it.outgoing && it.readable && it.sequence > 0L && it.conversationKey.isNotBlank() &&
                    if (groupId.isNotBlank()) it.conversationKey == "group:$groupId"
                    else it.peerUid == uid && !it.conversationKey.startsWith("group:")
            }
            .groupBy { it.conversationKey }
            .mapValues { (_, entries) -> entries.maxOf { it.sequence } }
    }

    fun isEligible(
        resumed: Boolean,
        windowFocused: Boolean,
        obscured: Boolean,
        scrolling: Boolean,
    ): Boolean = resumed && windowFocused && !obscured && !scrolling
}
