/*
 * Records a vote choice with the revisions it was based on.
 */
package cc.draravan.nativeapp.domain

data class MeetingPendingVote(
    val eventId: String,
    val pollId: String,
    val optionId: String,
    val baseRevision: Long,
    val baseStateRevision: Long,
)
