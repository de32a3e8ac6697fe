/*
 * Records a failed send for an item still in the outbox. It marks the user's own outgoing row for
 * retry and flags any failure other than an IO error or a listed status as blocked.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.map
import java.io.IOException

internal fun ChatRepository.handleSubmitFailure(id: String, failure: Exception) {
    // Nothing happens once the item has left the outbox, for example after a deletion.
    if (!map(snapshot, "outbox").has(id)) return
    workingRows.firstOrNull { it.id == id && it.outgoing && it.senderAddress == identity.address }?.let {
        upsert(it.copy(status = "发送失败，点击重试"))
    }
    // 非网络错误或不可重试的状态码需要用户手动重试
    if (!(failure is IOException || (failure is ApiFailure && failure.status in setOf(408, 429, 500, 502, 503, 504)))) {
        val blocked = map(snapshot, "outboxBlocked").put(id, "media_retry_requires_action")
        snapshot.put("outboxBlocked", blocked)
    }
    save()
}
