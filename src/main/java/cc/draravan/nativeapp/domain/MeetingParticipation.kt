/*
 * Keeps one participant's view of a host-run poll, builds outgoing sync and vote requests, and
 * applies host messages to that view. receive checks the sender, size, version and room, then acts
 * on the message kind: a full snapshot replaces the state, a counts message updates tallies, a
 * receipt confirms the pending vote and a rejection drops it. At most one vote is pending at a
 * time; voteRequest sets it, and fail, interrupted, a receipt, a rejection or a matching snapshot
 * clear it. Revisions from the host are compared so that older messages are ignored.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

class MeetingParticipation(private val roomId: String, private val ownerIdentity: String) {
  /**
   * Replaced as a whole on each change rather than mutated, so callers should read it again after
   * every call.
   */
  var state = MeetingParticipationState()
    private set
  fun syncRequest(now: Long = System.currentTimeMillis()) = request("participant_engagement_sync_request", now)
  /**
   * Every request carries a fresh eventId, which later receipts, rejections and failures are
   * matched against.
   */
  private fun request(kind: String, now: Long) = obj("kind" to kind, "version" to 1, "roomId" to roomId, "eventId" to uuid(), "sentAt" to now)

  fun voteRequest(optionId: String, now: Long = System.currentTimeMillis()): JSONObject? {
    val poll = state.poll ?: return null
    // Returns null, so nothing is sent, while another vote is pending, activity is paused, the
    // poll is not open, its time has run out or the option is unknown.
    if (state.pending != null || state.paused || poll.status != "open" || poll.remainingSeconds(now) == 0 || poll.options.none { it.id == optionId }) return null
    val wire = request("participant_poll_vote", now).put("pollId", poll.id).put("optionId", optionId)
    // Records both the poll revision and the state revision at send time; a receipt is accepted
    // only if it is at least as new as both.
    state = state.copy(pending = MeetingPendingVote(str(wire, "eventId"), poll.id, optionId, poll.revision, state.revision), error = "")
    return wire
  }

  /**
   * Failures for any event other than the pending one are ignored, so a late error cannot cancel a
   * newer vote.
   */
  fun fail(eventId: String, error: String) { if (state.pending?.eventId == eventId) state = state.copy(pending = null, error = error) }

  fun interrupted() {
    // The earlier error is kept when nothing was pending.
    state = state.copy(pending = null, error = if (state.pending != null) "投票确认中断，请重新同步" else state.error)
  }

  fun receive(data: ByteArray, senderIdentity: String?, now: Long = System.currentTimeMillis()): Boolean {
    // Only messages from the owner identity are accepted, and a blank owner rejects everything.
    if (ownerIdentity.isBlank() || senderIdentity != ownerIdentity || data.size > MAX_BYTES) return false
    val wire = runCatching { JSONObject(data.decodeToString()) }.getOrNull() ?: return false
    if (wire.optInt("version") != 1 || str(wire, "roomId") != roomId) return false
    when (str(wire, "kind") ?: return false) {
      "host_engagement_state" -> {
        val snapshotWire = wire.optJSONObject("state") ?: return false
        val snapshotRevision = revision(snapshotWire, "revision") ?: return false
        val hostNow = wire.optDouble("hostNow", Double.NaN)
        // A snapshot with an equal revision is still applied; only older ones are dropped.
        if (snapshotWire.optInt("version") != 1 || snapshotRevision < state.revision || !hostNow.isFinite() || hostNow < 0) return false
        // An explicit null poll clears the poll, but a poll that is present and fails validation
        // rejects the whole message.
        val wirePoll = if (snapshotWire.isNull("poll")) null else parsePoll(snapshotWire.optJSONObject("poll") ?: return false, hostNow, now) ?: return false
        val current = state.poll
        // Keeps the newer local poll for the same id, and otherwise copies the local myVote into a
        // snapshot that lacks one, so a confirmed vote is not erased.
        val preserved = when {
          wirePoll == null || current?.id != wirePoll.id -> {
            // At an unchanged revision, a snapshot whose poll differs from an existing local poll
            // is treated as conflicting and dropped.
            if (snapshotRevision == state.revision && current != null) return false
            wirePoll
          }
          current.revision > wirePoll.revision -> current
          wirePoll.myVote.isNotBlank() -> wirePoll
          else -> wirePoll.copy(myVote = current.myVote)
        }
        val pending = state.pending
        val pendingSnapshot = map(snapshotWire, "poll")
        // Reads the raw snapshot poll. Example: base revision 4 and local poll revision 5 need a
        // snapshot revision of at least 5, so 5 confirms the vote and 4 does not.
        val confirmed = pending != null && pending.pollId == preserved?.id && str(pendingSnapshot, "myVote") == pending.optionId &&
          (revision(pendingSnapshot, "revision") ?: -1) >= maxOf(pending.baseRevision, current?.revision ?: 0)
        val stale = pending != null && pending.pollId != preserved?.id
        // needsResync is not passed here, so it takes the constructor default.
        state = MeetingParticipationState(preserved, pending.takeUnless { confirmed || stale }, snapshotWire.optBoolean("activityPaused"), snapshotRevision, when {
          stale -> "主持人已更换投票"
          confirmed -> ""
          else -> state.error
        })
      }
      "host_poll_counts" -> {
        val poll = state.poll ?: return false
        val pollRevision = revision(wire, "pollRevision") ?: return false
        val engagementRevision = revision(wire, "stateRevision") ?: return false
        val counts = counts(wire.optJSONObject("counts") ?: return false, poll.options) ?: return false
        // Counts must be for the current poll and must not be older than the local poll or state.
        if (str(wire, "pollId") != poll.id || pollRevision < poll.revision || engagementRevision < state.revision) return false
        // A newer state revision means a snapshot was missed, so a resync is flagged instead of
        // adopting that revision.
        state = state.copy(poll = poll.copy(counts = counts, revision = pollRevision), needsResync = engagementRevision > state.revision)
      }
      "host_poll_receipt" -> {
        val poll = state.poll ?: return false
        val pending = state.pending ?: return false
        val pollRevision = revision(wire, "pollRevision") ?: return false
        val engagementRevision = revision(wire, "stateRevision") ?: return false
        if (str(wire, "eventId") != pending.eventId || str(wire, "pollId") != poll.id || pending.pollId != poll.id || str(wire, "optionId") != pending.optionId || pollRevision < pending.baseRevision || engagementRevision < pending.baseStateRevision) return false
        // maxOf keeps the poll revision from moving backwards.
        state = state.copy(poll = poll.copy(myVote = pending.optionId, revision = maxOf(pollRevision, poll.revision)), pending = null, error = "", needsResync = engagementRevision > state.revision)
      }
      "host_engagement_rejected" -> if (str(wire, "eventId") == state.pending?.eventId) state = state.copy(pending = null, error = "主持人未确认本次投票，请同步后重试", needsResync = true) else return false
      else -> return false
    }
    // true means the message was applied, and false means it was ignored.
    return true
  }

  private fun parsePoll(wire: JSONObject, hostNow: Double, now: Long): MeetingPoll? {
    val options = list(wire, "options").map { MeetingPollOption(str(it, "id"), str(it, "label")) }
    val duration = wire.optInt("durationSeconds")
    val status = str(wire, "status")
    val vote = str(wire, "myVote")
    val id = str(wire, "id")
    if (!text(id, 100)) return null
    val question = str(wire, "question")
    if (!text(question, 180)) return null
    // A poll needs 2 to 8 options with distinct ids.
    if (options.size !in 2..8 || options.distinctBy(MeetingPollOption::id).size != options.size) return null
    if (options.any { !text(it.id, 100) || !text(it.label, 80) }) return null
    // myVote must be empty or match one of the options.
    val durationValid = status in setOf("draft", "open", "closed") && duration in setOf(60, 180, 300) && (vote.isEmpty() || options.any { it.id == vote })
    if (!durationValid) return null
    val counts = counts(wire.optJSONObject("counts") ?: return null, options) ?: return null
    // Only open polls need a finite, non-negative deadlineAt.
    val deadlineAt = if (status != "open") null else wire.optDouble("deadlineAt", Double.NaN).takeIf { it.isFinite() && it >= 0 } ?: return null
    val revision = revision(wire, "revision") ?: return null
    // Converts the host deadline to local time using the host's reported clock, clamped to the
    // poll duration. Example: hostNow 10000, deadlineAt 70000 and duration 60 give now + 60000; a
    // deadlineAt of 500000 is also clamped to now + 60000.
    val deadline = if (status != "open" || deadlineAt == null) null else (now + ((deadlineAt - hostNow).coerceIn(0.0, duration * 1_000.0)).toLong())
    return MeetingPoll(id, question, options, status, counts, vote, revision, deadline)
  }

  private fun counts(value: JSONObject, options: List<MeetingPollOption>): Map<String, Int>? {
    // The keys must match the option ids exactly, so an extra or missing key rejects all counts.
    if (value.keys().asSequence().toSet() != options.map { it.id }.toSet()) return null
    // The return inside associate exits counts itself; any count above 1,000,000 rejects the whole
    // map.
    return options.associate { it.id to (revision(value, it.id) ?: return null) }.takeIf { it.values.none { count -> count > 1_000_000 } }?.mapValues { it.value.toInt() }
  }

  // Accepts only non-negative whole numbers within the exactly representable double range.
  private fun revision(value: JSONObject, key: String): Long? {
    val number = value.opt(key)
    if (number !is Number) return null
    val double = number.toDouble()
    val long = number.toLong()
    // Example: 3.0 gives 3, while 3.5 truncates to a long of 3, fails the equality check and gives
    // null.
    return long.takeIf { double.isFinite() && double >= 0 && double <= 9_007_199_254_740_991.0 && double == long.toDouble() }
  }

  // Rejects blank or overlong text and text with control or bidirectional formatting characters.
  private fun text(value: String, limit: Int) = value.isNotBlank() && value.length <= limit && value.none { Character.isISOControl(it) || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 }
  /**
   * receive checks MAX_BYTES before decoding the payload.
   */
  companion object { const val TOPIC = "draravan.meeting.engagement.v1"; const val MAX_BYTES = 14_336 }
}
