/*
 * Holds one poll's participation state: an unsent vote, pause and resync flags, revision and
 * error.
 */
package cc.draravan.nativeapp.domain

data class MeetingParticipationState(
    val poll: MeetingPoll? = null,
    val pending: MeetingPendingVote? = null,
    val paused: Boolean = false,
    val revision: Long = -1,
    val error: String = "",
    val needsResync: Boolean = false,
)
