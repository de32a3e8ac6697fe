/*
 * Holds a snapshot of message lists, unread counts, confirmed deletions and clear dates, tagged
 * with a revision.
 */
package cc.draravan.nativeapp.domain

import java.time.Instant

internal data class ChatReadProjection(
    val revision: Long,
    val visibleMessages: List<NativeMessage>,
    val allMessages: List<NativeMessage>,
    val unreadCounts: Map<String, Int>,
    val confirmedDeletionKeys: Set<String>,
    val conversationClearDates: Map<String, Instant?>,
)
