/*
 * Submits a queued outbox item after committing its upload phase as submitting, and ignores ids
 * that are not queued.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map

internal suspend fun ChatRepository.submitPending(id: String) {
    val outboxItem = map(snapshot, "outbox").optJSONObject(id) ?: return
    if (map(snapshot, "uploads").has(id)) commitSnapshot {
        map(map(snapshot, "uploads"), id).put("phase", "submitting")
    }
    submit(id, outboxItem)
}
