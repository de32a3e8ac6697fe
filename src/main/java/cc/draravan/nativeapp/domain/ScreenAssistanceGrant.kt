/*
 * Parses a screen-assistance grant from a JSON response and later tells whether a capture is still
 * allowed by expiry and frame count.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class ScreenAssistanceGrant(
    val id: String,
    val capability: String,
    val expiresAtMillis: Long,
    val maxFrames: Int,
    val intervalMillis: Long,
) {
    /**
     * Both bounds are exclusive: with maxFrames 3, frame counts 0, 1 and 2 pass, and a time equal
     * to expiresAtMillis fails.
     */
    fun valid(now: Long, frames: Int) =
        now in 0 until expiresAtMillis && frames in 0 until maxFrames

    companion object {
        fun parse(value: JSONObject, now: Long): ScreenAssistanceGrant {
            val id = value.str("id")
            // The id must equal what UUID.toString gives back, so uppercase spellings fail.
            require(runCatching { UUID.fromString(id).toString() }.getOrNull() == id) { "屏幕授权响应不完整" }
            val token = value.str("token")
            require(Regex("[a-f0-9]{64}").matches(token)) { "屏幕授权响应不完整" }
            val expiry = Instant.parse(value.str("expiresAt")).toEpochMilli()
            // Expiry must lie after now and at most 301000 ms ahead: now+301000 passes, now+301001
            // fails.
            require(expiry > now && expiry <= now + 301_000) { "屏幕授权已过期" }
            // Both numbers must be whole values, not fractions truncated by the conversion
            val framesValue = value.opt("maxFrames") as? Number
            val frames = framesValue?.toInt() ?: -1
            require(framesValue?.toDouble() == frames.toDouble() && frames in 1..6) { "屏幕授权次数无效" }
            val intervalValue = value.opt("minimumIntervalSeconds") as? Number
            val interval = intervalValue?.toLong() ?: -1
            require(intervalValue?.toDouble() == interval.toDouble() && interval in 20..300) { "屏幕授权间隔无效" }
            // The token is stored as capability, and the interval is converted to milliseconds, so
            // 20 seconds becomes 20000.
            return ScreenAssistanceGrant(id, value.str("token"), expiry, frames, interval * 1_000)
        }
    }
}
