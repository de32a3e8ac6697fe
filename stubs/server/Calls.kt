/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): native
 * one-to-one calls, a state machine with revisions (ringing, accepted, connected and the ends), kept
 * in memory. The media goes through a meeting room (Meetings.kt); a call only carries its access.
 */
package cc.draravan.stub

import java.time.Instant
import org.json.JSONObject

/**
 * Keeps one-to-one audio calls in a list that calls() captures, and registers routes that list,
 * read, create and move them through states. A call starts as ringing. Answer makes it accepted
 * and connect makes it connected, while reject, cancel or end finish it; each change raises
 * revision, which the transition routes require back as expectedRevision. Expiry happens only when
 * find, view or the create route runs expire: ringing past 45 s becomes missed, and a connected
 * call with no heartbeat or connect for 45 s becomes ended. On the callee side, only the session
 * token that answered may connect. The meeting id and invite token are stored as sent and returned
 * on create and answer.
 */
private class NativeCall(val id: String, val caller: Account, val callee: Account, val clientCallId: String, val meetingId: String, val inviteToken: String) {
    var state = "ringing"
    var disposition = ""
    var revision = 1
    val createdAt: Instant = Instant.now()
    val ringingExpiresAt: Instant = createdAt.plusSeconds(45)
    var acknowledgedAt: Instant? = null
    var connectedAt: Instant? = null
    var endedAt: Instant? = null
    var answeredBy = "" // session token of the answering device
    val heartbeats = mutableMapOf<String, Instant>() // account id -> last heartbeat
}

internal fun calls(server: BackendServer) {
    val calls = mutableListOf<NativeCall>()
    val active = setOf("ringing", "accepted", "connected")

    fun finish(call: NativeCall, state: String, disposition: String) {
        call.state = state
        call.disposition = disposition
        call.endedAt = Instant.now()
        call.revision += 1
    }

    // Ringing runs out after 45 s; a connected call whose heartbeats stopped for 45 s is over.
    fun expire(call: NativeCall) {
        val now = Instant.now()
        if (call.state == "ringing" && now.isAfter(call.ringingExpiresAt)) finish(call, "missed", "no_answer")
        val beat = (call.heartbeats.values + listOfNotNull(call.connectedAt)).maxOrNull()
        if (call.state == "connected" && beat != null && now.isAfter(beat.plusSeconds(45))) finish(call, "ended", "connection_lost")
    }

    fun party(account: Account) = obj("uid" to account.uid, "displayName" to account.nickname, "avatarDataUrl" to account.avatarDataUrl)

    fun view(call: NativeCall, viewer: Account): JSONObject {
        expire(call)
        val incoming = call.callee.id == viewer.id
        val disposition = if (incoming && call.disposition in setOf("no_answer", "cancelled")) "missed" else call.disposition
        return obj(
            "id" to call.id, "direction" to if (incoming) "incoming" else "outgoing", "state" to call.state,
            "disposition" to disposition, "revision" to call.revision, "clientCallId" to if (incoming) "" else call.clientCallId,
            "mediaType" to "audio", "caller" to party(call.caller), "callee" to party(call.callee),
            "createdAt" to call.createdAt.toString(), "connectedAt" to call.connectedAt?.toString(), "endedAt" to call.endedAt?.toString(),
            "ringingExpiresAt" to if (call.state == "ringing") call.ringingExpiresAt.toString() else null,
        )
    }

    fun find(request: Request): Pair<NativeCall, Account> {
        val account = request.account()
        val call = calls.firstOrNull { it.id == request.params["id"] && (it.caller.id == account.id || it.callee.id == account.id) }
            ?: throw Failure(404, "native_call_not_found", "通话不存在")
        expire(call)
        return call to account
    }

    fun conflict(): Nothing = throw Failure(409, "native_call_state_conflict", "通话状态已变化")

    server.route("GET", "/api/native-calls") { request ->
        val account = request.account()
        val limit = (request.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
        obj("calls" to array(calls.filter { it.caller.id == account.id || it.callee.id == account.id }.reversed().take(limit).map { view(it, account) }))
    }

    server.route("GET", "/api/native-calls/{id}") { request ->
        val (call, account) = find(request)
        obj("call" to view(call, account))
    }

    server.route("POST", "/api/native-calls") { request ->
        val account = request.account()
        val body = request.json
        val callee = server.account(body.text("calleeUid")) ?: throw Failure(404, "account_not_found", "未找到该用户")
        if (callee.id == account.id) throw Failure(400, "cannot_call_self", "不能呼叫自己")
        if (callee.blocked.containsKey(account.id) || account.blocked.containsKey(callee.id)) throw Failure(403, "call_blocked", "无法呼叫该用户")
        if (body.text("mediaType") != "audio" || body.text("meetingId").isBlank() || body.text("inviteToken").isBlank()) throw Failure(400, "invalid_call", "通话请求无效")
        calls.forEach(::expire)
        if (calls.any { it.state in active && (it.callee.id == callee.id || it.caller.id == callee.id) }) throw Failure(409, "callee_busy", "对方正在通话中")
        val call = NativeCall(uuid(), account, callee, body.text("clientCallId"), body.text("meetingId"), body.text("inviteToken"))
        calls += call
        obj("call" to view(call, account), "access" to obj("meetingId" to call.meetingId, "inviteToken" to call.inviteToken))
    }

    server.route("POST", "/api/native-calls/{id}/ringing-ack") { request ->
        val (call, account) = find(request)
        if (call.callee.id == account.id && call.state == "ringing" && call.acknowledgedAt == null) call.acknowledgedAt = Instant.now()
        obj("call" to view(call, account))
    }

    server.route("POST", "/api/native-calls/{id}/heartbeat") { request ->
        val (call, account) = find(request)
        if (call.state !in setOf("accepted", "connected")) conflict()
        call.heartbeats[account.id] = Instant.now()
        obj("call" to view(call, account))
    }

    fun transition(action: String) = { request: Request ->
        val (call, account) = find(request)
        if (request.json.optInt("expectedRevision", -1) != call.revision) conflict()
        val incoming = call.callee.id == account.id
        when (action) {
            "answer" -> {
                if (!incoming || call.state != "ringing") conflict()
                call.state = "accepted"
                call.answeredBy = request.token
                call.revision += 1
            }
            "reject" -> if (!incoming || call.state != "ringing") conflict() else finish(call, "rejected", "declined")
            "cancel" -> if (incoming || call.state != "ringing") conflict() else finish(call, "cancelled", "cancelled")
            "connect" -> {
                if (call.state !in setOf("accepted", "connected") || (incoming && call.answeredBy != request.token)) conflict()
                if (call.state == "accepted") {
                    call.state = "connected"
                    call.connectedAt = Instant.now()
                    call.revision += 1
                }
                call.heartbeats[account.id] = Instant.now()
            }
            "end" -> if (call.state !in setOf("accepted", "connected")) conflict() else finish(call, "ended", "completed")
        }
        val reply = obj("call" to view(call, account))
        if (action == "answer") reply.put("access", obj("meetingId" to call.meetingId, "inviteToken" to call.inviteToken))
        reply
    }
    for (action in listOf("answer", "reject", "cancel", "connect", "end")) server.route("POST", "/api/native-calls/{id}/$action", transition(action))
}
