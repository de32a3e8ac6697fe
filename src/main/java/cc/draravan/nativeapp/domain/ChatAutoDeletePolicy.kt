/*
 * Checks an auto-delete response before the controller accepts it, returning the same object or
 * throwing on the first mismatch. require throws IllegalArgumentException, error throws
 * IllegalStateException, and Instant.parse throws DateTimeParseException; the controller catches
 * all of these as Exception. The checks run in this order: response and capability versions,
 * policy identity and counters, timestamps for each status, and then no regression from the
 * previous snapshot.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str

import java.time.Duration
import java.time.Instant

import org.json.JSONObject

internal object ChatAutoDeletePolicy {
    /**
     * Zero pairs only with off or cleared, and positive values only with scheduled.
     */
    val days = listOf(0, 1, 7, 30)

    fun validate(
        value: JSONObject,
        uid: String,
        previous: JSONObject? = null,
    ): JSONObject {
        val capability = value.map("capability")
        val policy = value.map("policy")
        val capabilityDays = capability.optJSONArray("days")
        // The capability days are compared as sets, so [30, 7, 1, 0, 0] passes, [0, 1, 7] fails,
        // and a missing array becomes an empty set and fails.
        require(
            value.optInt("version") == 1 &&
                capability.optInt("version") == 1 &&
                capability.str("semantics") == "conversation_once" &&
                (0 until (capabilityDays?.length() ?: 0))
                    .map { capabilityDays!!.optInt(it) }
                    .toSet() == days.toSet(),
        ) { "当前服务器尚未支持双方自动清理" }
        // A missing revision or clearedThroughSeq defaults to -1 and fails.
        require(
            policy.str("peerUid") == uid &&
                policy.optInt("revision", -1) >= 0 &&
                policy.optLong("clearedThroughSeq", -1) >= 0,
        )
        // The parsed time is discarded; this only rejects a missing or malformed serverTime.
        Instant.parse(value.str("serverTime"))
        val selectedDays = policy.optInt("days", -1)
        require(selectedDays in days)
        when (policy.str("status")) {
            "off", "cleared" -> require(
                selectedDays == 0 &&
                    policy.str("activatedAt").isBlank() &&
                    policy.str("expiresAt").isBlank(),
            )
            "scheduled" -> {
                require(selectedDays > 0)
                val activatedAt = Instant.parse(policy.str("activatedAt"))
                val expiresAt = Instant.parse(policy.str("expiresAt"))
                // For example, 7 days requires exactly 604,800 seconds between activatedAt and
                // expiresAt.
                require(Duration.between(activatedAt, expiresAt).seconds == selectedDays * 86_400L)
            }
            else -> error("自动清理设置响应无效")
        }
        if (previous != null) {
            val prior = previous.map("policy") ?: return value
            // Neither counter may decrease, so an older response cannot overwrite a newer
            // snapshot.
            require(
                policy.optInt("revision") >= prior.optInt("revision") &&
                    policy.optLong("clearedThroughSeq") >= prior.optLong("clearedThroughSeq"),
            )
            // An unchanged revision must carry identical policy fields.
            if (policy.optInt("revision") == prior.optInt("revision")) {
                // The list includes updatedAt, updatedByUid and lastClearedAt, which are checked
                // nowhere else, so any change at the same revision fails.
                for (field in listOf(
                    "peerUid",
                    "days",
                    "status",
                    "activatedAt",
                    "expiresAt",
                    "updatedAt",
                    "updatedByUid",
                    "lastClearedAt",
                    "clearedThroughSeq",
                )) {
                    require(policy.str(field) == prior.str(field))
                }
            }
        }
        return value
    }
}
