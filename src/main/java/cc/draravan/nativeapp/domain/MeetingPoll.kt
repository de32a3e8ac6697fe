/*
 * Describes a poll with options, vote counts, the caller's vote and an optional deadline, and
 * computes seconds left before it closes.
 */
package cc.draravan.nativeapp.domain

import kotlin.math.ceil
import kotlin.math.max

data class MeetingPoll(
    val id: String,
    val question: String,
    val options: List<MeetingPollOption>,
    val status: String,
    val counts: Map<String, Int>,
    val myVote: String,
    val revision: Long,
    val deadline: Long?,
) {
    fun remainingSeconds(now: Long = System.currentTimeMillis()): Int {
        val end = deadline ?: return 0
        // Rounds partial seconds up and clamps past deadlines to zero, so 1500 ms left gives 2;
        // any status other than "open" gives 0.
        return if (status == "open") ceil(max(0L, end - now) / 1000.0).toInt() else 0
    }
}
