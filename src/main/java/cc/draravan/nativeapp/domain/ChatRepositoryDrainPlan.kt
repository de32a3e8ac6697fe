/*
 * Reads the pending outgoing message for an id and its optional media upload record from the
 * repository snapshot, returning detached copies of the stored JSON.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str

import org.json.JSONObject

internal suspend fun ChatRepository.drainPendingPlan(id: String): Pair<JSONObject, ChatRepository.MediaTransfer?>? {
    // A missing outbox entry returns null, and the string round trip copies the stored object.
    val message = map(snapshot, "outbox").optJSONObject(id)?.let { JSONObject(it.toString()) } ?: return null
    val uploads = map(snapshot, "uploads").optJSONObject(id)
    val transfer = uploads?.let {
        // An upload record without a recipients array throws IllegalStateException through
        // error().
        val recipients = it.optJSONArray("recipients") ?: error("待发送媒体信息无效")
        ChatRepository.MediaTransfer(
            JSONObject(map(it, "media").toString()),
            List(recipients.length()) { index -> recipients.optString(index) },
            it.str("phase"),
        )
    }
    return message to transfer
}
