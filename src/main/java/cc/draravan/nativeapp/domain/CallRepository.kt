/*
 * Wraps the native-call endpoints for one signed-in token. It lists, fetches, acknowledges and
 * heartbeats calls, moves them between states, and creates a call together with its private audio
 * room and a single-use invite. All state changes go through transition, which sends the call's
 * revision as expectedRevision. Because of that, answer and terminate recover from conflicts by
 * reloading the call and retrying with its fresh revision. The companion decides which states
 * still allow answering or ending a call.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class CallRepository(private val api: DraravanApi, private val token: String) {
 /**
  * A blank token makes construction throw IllegalArgumentException, so every request carries a
  * non-blank token.
  */
 init { require(token.isNotBlank()) { "请先登录后再使用通话" } }
 /**
  * The limit is clamped to 1..200, so 0 becomes 1 and 500 becomes 200.
  */
 suspend fun list(limit: Int = 20): List<JSONObject> = api.request("/api/native-calls?limit=${limit.coerceIn(1, 200)}", token).list("calls")
 suspend fun get(id: String): JSONObject = api.request("/api/native-calls/${id.segment()}", token).map("call")
 suspend fun incoming(hint: IncomingCallHint, now: () -> Long = System::currentTimeMillis): JSONObject? {
  // When the hint is not valid at now(), this returns null without sending a request.
  if (hint.validAt(now()).not()) return null
  // The clock is read again after the fetch, and the call is returned only if the hint still
  // matches it.
  return get(hint.callId).takeIf { hint.matches(it, now()) }
 }
 suspend fun acknowledge(id: String): JSONObject = api.request("/api/native-calls/${id.segment()}/ringing-ack", token, method = "POST").map("call")
 suspend fun heartbeat(id: String): JSONObject = api.request("/api/native-calls/${id.segment()}/heartbeat", token, method = "POST").map("call")
 suspend fun transition(call: JSONObject, action: String): JSONObject {
  // Any other action throws IllegalArgumentException before any request is sent.
  require(action in setOf("answer", "reject", "cancel", "connect", "end"))
  // optInt sends a missing revision as 0, and a call without an id throws through !!.
  return api.request("/api/native-calls/${call.str("id")!!.segment()}/$action", token, method = "POST", body = obj("expectedRevision" to call.optInt("revision")))
 }
 // Retries once after a network error; on a state conflict, reloads the call and answers it if it is still an active incoming call.
 suspend fun answer(call: JSONObject): JSONObject {
  try { return transition(call, "answer") }
  catch (_: IOException) { return transition(call, "answer") }
  catch (failure: ApiFailure) {
   if (failure.code != "native_call_state_conflict") throw failure
   val current = get(call.str("id")!!)
   if (current.str("id") != call.str("id") || current.str("direction") != "incoming" || current.str("state") !in active)
    throw IllegalStateException("来电已结束")
   // Retrying with current sends its newer revision rather than the stale one.
   return transition(current, "answer")
  }
 }
 // On a network error or state conflict, reloads the call and applies whatever termination its current state allows.
 suspend fun terminate(call: JSONObject) {
  // A call whose state allows no termination, such as an ended call, sends nothing.
  val action = terminationAction(call) ?: return
  try { transition(call, action) } catch (error: Exception) {
   // Any other failure propagates, and only network errors and state conflicts lead to a reload.
   if (error !is IOException && !(error is ApiFailure && error.code == "native_call_state_conflict")) throw error
   val current = get(call.str("id")!!)
   if (current.str("id") != call.str("id")) throw IllegalStateException("通话响应不匹配")
   terminationAction(current)?.let { transition(current, it) }
  }
 }
 suspend fun create(uid: String, credentials: MeetingCredentials, inviteToken: String?, requestId: String): JSONObject {
  // A malformed requestId throws IllegalArgumentException before sending, and the same id forms
  // the idempotency key.
  UUID.fromString(requestId)
  return api.request("/api/native-calls", token, method = "POST", body = obj(
   "calleeUid" to uid, "mediaType" to "audio", "clientCallId" to requestId,
   "meetingId" to credentials.meetingId, "inviteToken" to inviteToken,
  ), idempotency = "native-call-$requestId")
 }
 /**
  * participantLimit is 6 only when create is true and is null otherwise.
  */
 suspend fun room(credentials: MeetingCredentials, inviteToken: String?, name: String, create: Boolean): JSONObject =
  api.request("/api/accounts/meetings/token", token, method = "POST", body = obj(
   "roomId" to credentials.roomId, "mode" to "audio", "title" to "一对一语音通话",
   "meetingScope" to "private", "participantLimit" to if (create) 6 else null,
   "name" to name, "clientType" to "mobile", "inviteToken" to inviteToken,
   "waitingRoomEnabled" to false, "assistantEnabled" to false, "joinLeaveAnnouncements" to false,
  ))
 suspend fun invite(credentials: MeetingCredentials, access: JSONObject): String {
  // The revision comes from the access response's privateControls, and the invite allows one use
  // within 300 seconds.
  val invite = api.request("/api/meetings/invites", token, method = "POST", body = obj(
   "roomId" to credentials.roomId, "expectedRevision" to access.map("privateControls").optInt("revision"),
   "expiresInSeconds" to 300, "maxUses" to 1,
  ))
  // A missing token throws through !!, while a blank one throws IllegalStateException.
  return invite.str("token")!!.also { check(it.isNotBlank()) { "无法建立安全通话邀请" } }
 }

 companion object {
  val active = setOf("ringing", "accepted", "connected")
  /**
   * For example, incoming ringing gives reject, outgoing ringing gives cancel, and connected gives
   * end. Any other state or direction gives null.
   */
  fun terminationAction(call: JSONObject): String? = when (call.str("state")) {
   "ringing" -> if (call.str("direction") == "incoming") "reject" else if (call.str("direction") == "outgoing") "cancel" else null
   "accepted", "connected" -> "end"
   else -> null
  }
 }
}
