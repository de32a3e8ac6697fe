/*
 * Turns call records from JSON into typed history entries and derives display values from them.
 * parse checks the id, direction, peer uid and creation time, and reads the peer from a field
 * chosen by direction. project runs parse over a list and keeps the first entry seen for each id.
 * missed, durationSeconds and active feed label, which picks one status text or an m:ss duration.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

data class CallHistoryEntry(
    val id: String, val peerUid: String, val peerName: String, val incoming: Boolean,
    val state: String, val disposition: String, val createdAt: Instant,
    val connectedAt: Instant?, val endedAt: Instant?,
) {
    val missed: Boolean get() = incoming && disposition == "missed"
    /**
     * This is zero unless both times parsed, and an endedAt before connectedAt also yields 0.
     * Example: connected at second 100 and ended at 225 gives 125.
     */
    val durationSeconds: Long get() = if (connectedAt == null || endedAt == null) 0 else (endedAt.epochSecond - connectedAt.epochSecond).coerceAtLeast(0)
    val active: Boolean get() = state in CallRepository.active
    /**
     * Branch order matters: active wins over missed, and missed wins over rejected or cancelled.
     * The duration form is used only when the earlier branches fail. Example: 125 seconds gives
     * 125/60 = 2 and 125%60 = 5, padded to 2:05.
     */
    val label: String get() = when {
        active -> if (state == "ringing") "正在呼叫" else "通话进行中"
        missed -> "未接来电"
        state == "rejected" -> if (incoming) "已拒接" else "对方已拒接"
        state == "cancelled" -> if (incoming) "对方已取消" else "已取消"
        disposition == "no_answer" -> "无人接听"
        connectedAt != null -> "${durationSeconds/60}:${(durationSeconds%60).toString().padStart(2,'0')}"
        else -> "通话未接通"
    }
    companion object {
        // Returns null for records without a valid UUID id, known direction, peer uid or creation time.
        fun parse(value: JSONObject): CallHistoryEntry? {
            val id = str(value, "id")
            if (runCatching { UUID.fromString(id) }.isFailure) return null
            val direction = str(value, "direction")
            if (direction !in setOf("incoming", "outgoing")) return null
            // The peer of an incoming call is read from caller, and of an outgoing call from
            // callee.
            val peer = map(value, if (direction == "incoming") "caller" else "callee")
            val peerUid = str(peer, "uid")
            if (peerUid.isBlank()) return null
            // If createdAt fails to parse, the elvis returns null from parse. An unparsable
            // connectedAt or endedAt just stays null.
            return CallHistoryEntry(
                id = id, peerUid = peerUid, peerName = name(peer),
                incoming = direction == "incoming", state = str(value, "state"),
                disposition = str(value, "disposition"), createdAt = str(value, "createdAt").instant() ?: return null,
                connectedAt = str(value, "connectedAt").instant(), endedAt = str(value, "endedAt").instant())
        }
        /**
         * Any parse failure becomes null instead of an exception.
         */
        private fun String.instant() = runCatching { Instant.parse(this) }.getOrNull()
        // Valid entries, deduplicated by id, newest first, at most 200.
        fun project(values: List<JSONObject>): List<CallHistoryEntry> =
            values.mapNotNull(::parse).distinctBy { it.id }.sortedByDescending { it.createdAt }.take(200)
    }
}
