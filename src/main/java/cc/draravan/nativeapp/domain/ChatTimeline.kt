/*
 * Builds one newest-first chat timeline. messagesNewestFirst reverses the message list and slots
 * in ghost messages whose deletion key is not already present. merge turns those messages into
 * rows and then inserts visible call-history rows by creation time. indexOfMessage searches the
 * finished rows and reports a position only for an unambiguous match.
 */
package cc.draravan.nativeapp.domain

import java.time.Instant

object ChatTimeline {
    fun messagesNewestFirst(
        messages: List<NativeMessage>,
        ghosts: Collection<NativeMessage> = emptyList(),
    ): List<NativeMessage> {
        // Ghosts are placed by scanning this already reversed list for the first row older than
        // the ghost.
        val items = messages.asReversed().toMutableList()
        for (ghost in ghosts.filter { ghost ->
            items.none { ChatMessagePolicy.deletionKey(it) == ChatMessagePolicy.deletionKey(ghost) }
        }) {
            // The ghost goes before the first row with an earlier date, or with the same date and
            // a positive but lower seq. For example, a ghost with seq 5 is placed ahead of a
            // same-date row with seq 3.
            val index = items.indexOfFirst {
                it.date < ghost.date || (
                    it.date == ghost.date &&
                        it.seq > 0 &&
                        ghost.seq > it.seq
                )
            }
            // If no row qualifies, the ghost is appended as the oldest item.
            items.add(if (index >= 0) index else items.size, ghost)
        }
        return items
    }

    fun merge(
        messages: List<NativeMessage>,
        calls: List<CallHistoryEntry>,
        ghosts: Collection<NativeMessage> = emptyList(),
        clearedBefore: Instant? = null,
    ): List<ChatTimelineEntry> {
        val rows = messagesNewestFirst(messages, ghosts)
            .map { ChatTimelineEntry(message = it) }
            .toMutableList()
        // Calls are filtered, deduplicated by id (the first occurrence is kept) and inserted
        // newest first. Each call goes before the first strictly older row, so on a timestamp tie
        // it lands after the existing row.
        for (call in calls.filter { visibleCall(it, clearedBefore) }.distinctBy { it.id }.sortedByDescending { it.createdAt }) {
            val insertAt = rows.indexOfFirst { it.timestamp < call.createdAt }
            val entry = ChatTimelineEntry(call = call)
            rows.add(if (insertAt >= 0) insertAt else rows.size, entry)
        }
        return rows
    }

    /**
     * A call stays visible when there is no clear point, when it is still active, when it has no
     * endedAt, or when it ended after clearedBefore.
     */
    fun visibleCall(call: CallHistoryEntry, clearedBefore: Instant?): Boolean =
        clearedBefore == null ||
            call.active ||
            call.endedAt?.let { it > clearedBefore } != false

    /**
     * A blank senderUid or senderAddress skips that filter. The uid is compared with ownUid for
     * outgoing messages and with peerUid otherwise, and the address comparison ignores case.
     */
    fun indexOfMessage(
        rows: List<ChatTimelineEntry>,
        id: String,
        senderUid: String? = null,
        ownUid: String = "",
        senderAddress: String? = null,
    ): Int {
        val matches = rows.mapIndexedNotNull { index, row ->
            val message = row.message ?: return@mapIndexedNotNull null
            if (
                message.id == id &&
                (senderUid.isNullOrBlank() || senderUid == if (message.outgoing) ownUid else message.peerUid) &&
                (senderAddress.isNullOrBlank() || message.senderAddress.equals(senderAddress, ignoreCase = true))
            ) {
                index
            } else {
                null
            }
        }
        // Both zero matches and several matches return -1.
        return if (matches.size == 1) matches.single() else -1
    }
}
