/*
 * Builds a short-lived incoming-call hint from a data map and matches it against a call JSON
 * object. parse keeps the hint only if validAt accepts it, and matches reruns validAt before
 * comparing id, direction, state and deadlines. Sessions are compared through SHA-256 hex
 * fingerprints.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant

data class IncomingCallHint(
    val callId: String,
    val expiresAt: Long
) {
    /**
     * The expiry must lie ahead of now but at most two minutes out: with now 1000, expiresAt
     * 121000 passes and 121001 fails.
     */
    fun validAt(now: Long): Boolean =
        validId(callId) &&
        now >= 0L &&
        expiresAt > now &&
        expiresAt - now <= MAX_HINT_LIFETIME_MS

    fun matches(call: JSONObject, now: Long): Boolean {
        // A mismatch or stale hint returns false. Below, a deadline that fails to parse counts as
        // expired, because a null result is not equal to true.
        if (!validAt(now) || call.str("id") != callId || call.str("direction") != "incoming" || call.str("state") != "ringing") return false
        // Any deadline the call carries must still lie in the future.
        return listOf("expiresAt", "ringingExpiresAt", "ringExpiresAt").all { field ->
            !call.has(field) || call.isNull(field) || parseDeadline(call.str(field))?.let { deadline -> deadline > now } == true
        }
    }

    companion object {
        const val MAX_HINT_LIFETIME_MS = 2 * 60_000L
        /**
         * Ids start with a letter or digit and run 8 to 160 characters.
         */
        private val opaqueId = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,159}")

        fun validId(id: String): Boolean = opaqueId.matches(id)

        fun parse(data: Map<String, String>, now: Long): IncomingCallHint? {
            if (data["type"] != "incoming_call") return null
            val deadline = parseDeadline(data["expiresAt"].orEmpty()) ?: return null
            return IncomingCallHint(data["callId"].orEmpty(), deadline)
                .takeIf { it.validAt(now) }
        }

        // Accepts epoch milliseconds or an ISO-8601 instant.
        fun parseDeadline(value: String): Long? = value.toLongOrNull()
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

        fun sessionFingerprint(session: String): String = MessageDigest.getInstance("SHA-256")
            .digest(session.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

        /**
         * A blank session never matches, and the byte comparison goes through
         * MessageDigest.isEqual.
         */
        fun sameSession(fingerprint: String, session: String): Boolean = session.isNotBlank() &&
            MessageDigest.isEqual(
                fingerprint.toByteArray(Charsets.UTF_8),
                sessionFingerprint(session).toByteArray(Charsets.UTF_8)
            )
    }
}
